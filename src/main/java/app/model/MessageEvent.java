/*
 * Pairs an int code with any payload object, and compares two events by both values.
 */
package app.model;

import java.util.Objects;

public final class MessageEvent {
    public final int what;
    public final Object info;

    public MessageEvent(int what, Object info) {
        this.what = what;
        this.info = info;
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            // Two events are equal only when their what values match and their info values are
            // equal, where Objects.equals treats two nulls as equal.
            if (!(obj instanceof MessageEvent) || what != ((MessageEvent) obj).what || !Objects.equals(info, ((MessageEvent) obj).info)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same two values as equals, so equal events hash alike; for example, what
        // 2 with null info gives 62.
        int result = what * 31;
        return result + (info != null ? info.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "MessageEvent(what=" + what + ", info=" + info + ")";
    }
}
