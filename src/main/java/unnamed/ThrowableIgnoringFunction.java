package unnamed;

import p.p.b.l_2;
import p.p.c.i;
import p.p.c.j_2;

public final class ThrowableIgnoringFunction extends j_2 implements l_2 {
    /**
     * Shared instances hold only kind, so they can be reused.
     */
    public static final ThrowableIgnoringFunction zeroInstance = new ThrowableIgnoringFunction(0);
    public static final ThrowableIgnoringFunction oneInstance = new ThrowableIgnoringFunction(1);
    public final int kind;

    @Override
    public final Object e(Object obj) {
        // Both kinds act alike.
        switch (this.kind) {
            case 0:
                // A non-null Throwable is ignored and null is returned.
                if (((Throwable) obj) != null) {
                    return null;
                }
                // A null argument goes to i.f with "it", then throws.
                i.f("it");
                throw null;
            case 1:
                if (((Throwable) obj) != null) {
                    return null;
                }
                i.f("it");
                throw null;
            default:
                throw null;
        }
    }

    public ThrowableIgnoringFunction(int kind) {
        super(1);
        this.kind = kind;
    }
}
