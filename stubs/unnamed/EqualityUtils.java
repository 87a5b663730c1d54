// Stand-in for the outside null-safe equality helper that RafeeqWidget calls; hands on to java.util.Objects.
package unnamed;

import java.util.Objects;

public final class EqualityUtils {
    private EqualityUtils() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
