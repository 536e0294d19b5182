/*
 * Stateless conversion that gamma-decodes each channel, maps it to XYZ relative to the white
 * point, then applies the Lab curve and rounds to integers.
 */
package app.api;

public final class ColorConverter {
    // Converts sRGB to CIE L*a*b* (D50 white point); L is scaled to 0..255.
    public static final int[] rgbToLab(int red, int green, int blue) {
        float r = red / 255.0f;
        float g = green / 255.0f;
        float b = blue / 255.0f;
        // sRGB decoding uses a linear segment near black and a 2.4 power curve above 0.04045.
        if (r <= 0.04045d) {
            r = r / 12.92f;
        } else {
            r = (float) Math.pow((r + 0.055d) / 1.055d, 2.4d);
        }
        if (g <= 0.04045d) {
            g = g / 12.92f;
        } else {
            g = (float) Math.pow((g + 0.055d) / 1.055d, 2.4d);
        }
        if (b <= 0.04045d) {
            b = b / 12.92f;
        } else {
            b = (float) Math.pow((b + 0.055d) / 1.055d, 2.4d);
        }
        float x = ((0.14308742f * b) + ((0.3850816f * g) + (0.43605202f * r))) / 0.964221f;
        float y = ((0.060621485f * b) + ((0.71688604f * g) + (0.22249159f * r))) / 1.0f;
        float z = ((b * 0.7141855f) + ((g * 0.097097f) + (r * 0.013929122f))) / 0.825211f;
        // Small values use the linear part of the Lab curve, so the result stays continuous at
        // 0.008856 instead of following the steep cube root near zero.
        if (x > 0.008856452f) {
            x = (float) Math.pow(x, 0.3333333333333333d);
        } else {
            x = (float) ((x * 903.2963f + 16.0d) / 116.0d);
        }
        if (y > 0.008856452f) {
            y = (float) Math.pow(y, 0.3333333333333333d);
        } else {
            y = (float) ((y * 903.2963f + 16.0d) / 116.0d);
        }
        double fz;
        if (z > 0.008856452f) {
            fz = Math.pow(z, 0.3333333333333333d);
        } else {
            fz = (z * 903.2963f + 16.0d) / 116.0d;
        }
        float labL = (y * 116.0f) - 16.0f;
        float labA = 500.0f * (x - y);
        float labB = 200.0f * (y - ((float) fz));
        // White (255,255,255) gives x, y and z of about 1, so L = 100 and a = b = 0, returned as
        // {255, 0, 0}. Black gives y = 16/116, so L = 0.
        return new int[]{(int) ((labL * 2.55d) + 0.5d), (int) (labA + 0.5d), (int) (labB + 0.5d)};
    }
}
