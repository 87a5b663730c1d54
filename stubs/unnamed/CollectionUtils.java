// Stand-in for the outside collection helpers that RafeeqWidget calls; does the work with java.util.
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    // Joins the items' text. Each bit set in `defaults` gives its argument the default value:
    // bit 0 the separator (", "), bit 1 the prefix and bit 2 the postfix (""), bit 5 the
    // transform (String.valueOf).
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix,
                                      CharSequence postfix, Function<Object, CharSequence> transform, int defaults) {
        StringBuilder builder = new StringBuilder((defaults & 2) != 0 ? "" : prefix);
        String between = "";
        for (Object item : items) {
            builder.append(between).append((defaults & 32) != 0 ? String.valueOf(item) : transform.apply(item));
            between = (defaults & 1) != 0 ? ", " : separator.toString();
        }
        return builder.append((defaults & 4) != 0 ? "" : postfix).toString();
    }

    // A new list holding the items in order.
    public static <T> List<T> toList(Iterable<? extends T> items) {
        List<T> list = new ArrayList<>();
        items.forEach(list::add);
        return list;
    }
}
