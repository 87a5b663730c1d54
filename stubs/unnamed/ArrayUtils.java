// Stand-in for the outside array helpers that RafeeqWidget calls; hands on to java.util.Arrays.
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    // A fixed-size list view of the array.
    public static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
