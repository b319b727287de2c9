package syritec.tree;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map that keeps its entries in the order they were added.  Entries can be
 * reached by key and by position, and the map iterates over its live entries.
 */
public class OrderedHashMap< K , V > extends AbstractMap< K , V >
        implements Iterable< Map.Entry< K , V > >, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Entry of the map.  Setting its value writes through to the map.
     */
    public static class Entry< K , V > implements Map.Entry< K , V >, Serializable {

        private static final long serialVersionUID = 1L;

        private final K key;
        private V value;
        private final OrderedHashMap< K , V > map;

        /**
         * @param _key   The key of the entry.
         * @param _value The value of the entry.
         * @param _map   The map holding the entry.  Can be null.
         */
        public Entry(K _key, V _value, OrderedHashMap< K , V > _map) {
            key   = _key;
            value = _value;
            map   = _map;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V _value) {
            V retVal = value;
            value = _value;
            if(map != null) {
                map.modified(false);
            }
            return retVal;
        }

        /**
         * @return The map holding the entry, or null.
         */
        public OrderedHashMap< K , V > getMap() {
            return map;
        }

        @Override
        public boolean equals(Object o) {
            if(!(o instanceof Map.Entry)) {
                return false;
            }
            Map.Entry< ? , ? > entry = (Map.Entry< ? , ? >)o;
            return (key == null ? entry.getKey() == null : key.equals(entry.getKey()))
                    && (value == null ? entry.getValue() == null : value.equals(entry.getValue()));
        }

        @Override
        public int hashCode() {
            return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    private final HashMap< K , Entry< K , V > > table;
    private final List< Entry< K , V > > order;

    /**
     * @param initialCapacity The starting size of the map.
     */
    public OrderedHashMap(int initialCapacity) {
        table = new HashMap< K , Entry< K , V > >(initialCapacity);
        order = new ArrayList< Entry< K , V > >(initialCapacity);
    }

    /**
     * Makes the entry that the map stores for a new key.
     */
    protected Map.Entry< K , V > newEntry(K _key, V _value) {
        return new Entry< K , V >(_key, _value, this);
    }

    /**
     * Called after each change of the map.
     * @param structural True if an entry was added or removed, false if a
     *                   value was replaced.
     */
    protected void modified(boolean structural) {
    }

    @Override
    public int size() {
        return order.size();
    }

    @Override
    public boolean containsKey(Object key) {
        return table.containsKey(key);
    }

    @Override
    public V get(Object key) {
        Entry< K , V > entry = table.get(key);
        return entry == null ? null : entry.value;
    }

    @Override
    public V put(K key, V value) {
        Entry< K , V > entry = table.get(key);
        if(entry != null) {
            V retVal = entry.value;
            entry.value = value;
            modified(false);
            return retVal;
        }
        entry = (Entry< K , V >)newEntry(key, value);
        table.put(key, entry);
        order.add(entry);
        modified(true);
        return null;
    }

    @Override
    public V remove(Object key) {
        Entry< K , V > entry = table.remove(key);
        if(entry == null) {
            return null;
        }
        order.remove(entry);
        modified(true);
        return entry.value;
    }

    @Override
    public void clear() {
        table.clear();
        order.clear();
        modified(true);
    }

    /**
     * @return The live entry at a position.
     */
    public Map.Entry< K , V > get(int index) {
        return order.get(index);
    }

    public Map.Entry< K , V > firstElement() {
        return order.isEmpty() ? null : order.get(0);
    }

    public Map.Entry< K , V > lastElement() {
        return order.isEmpty() ? null : order.get(order.size() - 1);
    }

    /**
     * @return The position of a key, or null if it isn't in the map.
     */
    public Integer getIndex(K key) {
        Entry< K , V > entry = table.get(key);
        return entry == null ? null : order.indexOf(entry);
    }

    @Override
    public Iterator< Map.Entry< K , V > > iterator() {
        return new Iterator< Map.Entry< K , V > >() {
            private final Iterator< Entry< K , V > > iter = order.iterator();
            private Entry< K , V > last = null;

            @Override
            public boolean hasNext() {
                return iter.hasNext();
            }

            @Override
            public Map.Entry< K , V > next() {
                last = iter.next();
                return last;
            }

            @Override
            public void remove() {
                iter.remove();
                table.remove(last.key);
                modified(true);
            }
        };
    }

    @Override
    public Set< Map.Entry< K , V > > entrySet() {
        return new AbstractSet< Map.Entry< K , V > >() {
            @Override
            public Iterator< Map.Entry< K , V > > iterator() {
                return OrderedHashMap.this.iterator();
            }

            @Override
            public int size() {
                return order.size();
            }
        };
    }
}
