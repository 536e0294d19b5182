package app.api;

public final class ColorConverter {
    // Converts sRGB to CIE L*a*b* (D50 white point); L is scaled to 0..255.
    public static final int[] rgbToLab(int i, int i2, int i3) {
        float f = i / 255.0f;
        float f2 = i2 / 255.0f;
        float f3 = i3 / 255.0f;
        double d = f;
        if (d <= 0.04045d) {
            f = f / 12.92f;
        } else {
            f = (float) Math.pow((d + 0.055d) / 1.055d, 2.4d);
        }
        double d2 = f2;
        if (d2 <= 0.04045d) {
            f2 = f2 / 12.92f;
        } else {
            f2 = (float) Math.pow((d2 + 0.055d) / 1.055d, 2.4d);
        }
        double d3 = f3;
        if (d3 <= 0.04045d) {
            f3 = f3 / 12.92f;
        } else {
            f3 = (float) Math.pow((d3 + 0.055d) / 1.055d, 2.4d);
        }
        float f4 = ((0.14308742f * f3) + ((0.3850816f * f2) + (0.43605202f * f))) / 0.964221f;
        float f5 = ((0.060621485f * f3) + ((0.71688604f * f2) + (0.22249159f * f))) / 1.0f;
        float f6 = ((f3 * 0.7141855f) + ((f2 * 0.097097f) + (f * 0.013929122f))) / 0.825211f;
        if (f4 > 0.008856452f) {
            f4 = (float) Math.pow(f4, 0.3333333333333333d);
        } else {
            double d7 = f4 * 903.2963f;
            f4 = (float) ((d7 + 16.0d) / 116.0d);
        }
        if (f5 > 0.008856452f) {
            f5 = (float) Math.pow(f5, 0.3333333333333333d);
        } else {
            double d8 = f5 * 903.2963f;
            f5 = (float) ((d8 + 16.0d) / 116.0d);
        }
        double d9;
        if (f6 > 0.008856452f) {
            d9 = Math.pow(f6, 0.3333333333333333d);
        } else {
            double d10 = f6 * 903.2963f;
            d9 = (d10 + 16.0d) / 116.0d;
        }
        float f7 = (f5 * 116.0f) - 16.0f;
        float f8 = 500.0f * (f4 - f5);
        float f9 = 200.0f * (f5 - ((float) d9));
        int[] iArr = {(int) ((((double) f7) * 2.55d) + 0.5d), (int) (((double) f8) + 0.5d), (int) (((double) f9) + 0.5d)};
        return iArr;
    }
}
