// Stand-in for the outside empty-iterable singleton that RafeeqWidget uses.
package unnamed;

import java.util.Collections;
import java.util.Iterator;

public enum EmptyIterable implements Iterable<Object> {
    INSTANCE;

    @Override
    public Iterator<Object> iterator() {
        return Collections.emptyIterator();
    }
}
