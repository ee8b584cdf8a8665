// Stand-in for Realm's RealmQuery over the in-memory store: conditions on fields or on paths
// through links ("conversation.ID"), joined by AND, then an optional sort. A path through an empty
// link matches no comparison, as in Realm.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmModel> {
    private interface Condition {
        boolean matches(Object value);
    }

    /** The value of a path that runs through an empty link. */
    private static final Object NO_LINK = new Object();

    final Realm realm;
    final Class<E> clazz;
    private final RealmResults<E> parent;
    private final List<Field[]> paths = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();
    private final List<Field[]> sortPaths = new ArrayList<>();
    private final List<Sort> sortOrders = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz, RealmResults<E> parent) {
        this.realm = realm;
        this.clazz = clazz;
        this.parent = parent;
    }

    private RealmQuery<E> add(String path, Condition condition) {
        paths.add(resolvePath(clazz, path));
        conditions.add(condition);
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, final String value) {
        return equalToObject(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, final Boolean value) {
        return equalToObject(fieldName, value);
    }

    private RealmQuery<E> equalToObject(String fieldName, final Object value) {
        return add(fieldName, v -> v != NO_LINK && Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, final Integer value) {
        return add(fieldName, v -> v != NO_LINK && compare(v, value) == 0);
    }

    public RealmQuery<E> notEqualTo(String fieldName, final Integer value) {
        return add(fieldName, v -> v != NO_LINK && compare(v, value) != 0);
    }

    /**
     * A value that is not a Number simply fails to match here. Realm rejects greaterThan on a
     * non-numeric field with IllegalArgumentException when the query is built.
     */
    public RealmQuery<E> greaterThan(String fieldName, final long value) {
        return add(fieldName, v -> v instanceof Number && ((Number) v).longValue() > value);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, v -> v != NO_LINK && v != null);
    }

    public RealmQuery<E> contains(String fieldName, final String value) {
        return add(fieldName, v -> v instanceof String && ((String) v).contains(value));
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        sortPaths.add(resolvePath(clazz, fieldName));
        sortOrders.add(sortOrder);
        return this;
    }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        return sort(fieldName1, sortOrder1).sort(fieldName2, sortOrder2);
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, this);
    }

    public E findFirst() {
        realm.checkOpen();
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        realm.checkOpen();
        return evaluate().size();
    }

    /** Runs the query against the store (or the parent results) as they are now. */
    List<E> evaluate() {
        List<E> rows = parent != null ? new ArrayList<>(parent.rows()) : realm.store.rows(clazz);
        if (!conditions.isEmpty()) {
            List<E> matching = new ArrayList<>();
            for (E row : rows) {
                boolean match = true;
                for (int i = 0; i < conditions.size() && match; i++) {
                    match = conditions.get(i).matches(valueOf(row, paths.get(i)));
                }
                if (match) {
                    matching.add(row);
                }
            }
            rows = matching;
        }
        if (!sortPaths.isEmpty()) {
            Collections.sort(rows, new Comparator<E>() {
                @Override
                public int compare(E a, E b) {
                    for (int i = 0; i < sortPaths.size(); i++) {
                        int c = RealmQuery.compare(valueOf(a, sortPaths.get(i)), valueOf(b, sortPaths.get(i)));
                        if (c != 0) {
                            return sortOrders.get(i) == Sort.DESCENDING ? -c : c;
                        }
                    }
                    return 0;
                }
            });
        }
        return rows;
    }

    /** The fields a path runs through, looked up once when the query is built. */
    private static Field[] resolvePath(Class<?> clazz, String path) {
        String[] names = path.split("\\.");
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = RealmStore.field(clazz, names[i]);
            // Each next name is looked up on the declared type of the field just found. So after a
            // RealmList field it is looked up on RealmList itself, not on the element class. Realm
            // follows such a path through the list's elements.
            clazz = fields[i].getType();
        }
        return fields;
    }

    private static Object valueOf(Object object, Field[] path) {
        for (Field field : path) {
            if (object == null) {
                return NO_LINK;
            }
            object = RealmStore.get(field, object);
        }
        return object;
    }

    /** Nulls (and empty links) first, then numbers by value, booleans false first, strings by text. */
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == NO_LINK) a = null;
        if (b == NO_LINK) b = null;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }
}
