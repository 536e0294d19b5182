/*
 * Builds a one-argument Kotlin function that takes a Throwable and discards it, returning null for
 * any non-null value. Both kinds run the same steps. Two shared instances are kept, so callers can
 * use those instead of creating new ones.
 */
package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ThrowableIgnoringFunction extends Lambda implements Function1 {
    public static final ThrowableIgnoringFunction zeroInstance = new ThrowableIgnoringFunction(0);
    public static final ThrowableIgnoringFunction oneInstance = new ThrowableIgnoringFunction(1);
    public final int kind;

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // A non-Throwable argument fails this cast with ClassCastException before the null
                // test is reached.
                if (((Throwable) obj) != null) {
                    return null;
                }
                // A null argument fails the "it" parameter check, then throws.
                Intrinsics.checkNotNullParameter(obj, "it");
                throw null;
            case 1:
                if (((Throwable) obj) != null) {
                    return null;
                }
                Intrinsics.checkNotNullParameter(obj, "it");
                throw null;
            default:
                throw null;
        }
    }

    public ThrowableIgnoringFunction(int kind) {
        // Arity 1 matches the single parameter of Function1's invoke.
        super(1);
        this.kind = kind;
    }
}
