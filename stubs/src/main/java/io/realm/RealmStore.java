// Part of the in-memory stand-in for Realm Java (whose native core cannot load on the JVM): the
// data of one Realm file, kept for the life of the process. Stored objects are the managed
// instances themselves; their persisted fields (every non-static, non-transient field of the model
// class not marked @Ignore) are read and written by reflection.
package io.realm;

import android.os.Handler;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.UnaryOperator;

final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    /** Held by the thread whose Realm is in a write transaction. */
    final ReentrantLock writeLock = new ReentrantLock();
    /** Moves on every insert, delete and commit, so live results know to query again. */
    volatile long version;
    private final Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    static synchronized RealmStore forName(String name) {
        RealmStore store = STORES.get(name);
        if (store == null) {
            store = new RealmStore();
            STORES.put(name, store);
        }
        return store;
    }

    void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    // ---- rows

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> rows(Class<E> clazz) {
        List<RealmObject> table = tables.get(clazz);
        return table == null ? new ArrayList<E>() : new ArrayList<>((List<E>) table);
    }

    synchronized void insert(RealmObject object) {
        List<RealmObject> table = tables.get(object.getClass());
        if (table == null) {
            table = new ArrayList<>();
            tables.put(object.getClass(), table);
        }
        table.add(object);
        object.realm$store = this;
        version++;
    }

    /** Removes the objects and, as Realm does, clears every link and list entry that pointed at them. */
    synchronized void delete(Collection<?> objects) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        gone.addAll(objects);
        for (List<RealmObject> table : tables.values()) {
            table.removeIf(gone::contains);
        }
        for (Object object : gone) {
            ((RealmObject) object).realm$removed = true;
        }
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject object : table) {
                for (Field field : fields(object.getClass())) {
                    Object value = get(field, object);
                    if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(gone::contains);
                    } else if (gone.contains(value)) {
                        set(field, object, null);
                    }
                }
            }
        }
        version++;
    }

    synchronized List<RealmObject> all() {
        List<RealmObject> all = new ArrayList<>();
        for (List<RealmObject> table : tables.values()) {
            all.addAll(table);
        }
        return all;
    }

    // ---- copying in and out

    /**
     * Stores a copy of an unmanaged object and of the unmanaged objects it links to; objects already
     * in this store are linked as they are. An object whose primary key is taken updates the stored
     * one in place when update is true, and is refused otherwise.
     */
    RealmObject copyIn(RealmObject source, boolean update, Map<Object, RealmObject> copies) {
        if (source.realm$store == this && !source.realm$removed) {
            return source;
        }
        RealmObject done = copies.get(source);
        if (done != null) {
            return done;
        }
        Class<? extends RealmObject> clazz = source.getClass();
        Field key = primaryKey(clazz);
        RealmObject target = null;
        if (key != null) {
            target = findByPrimaryKey(clazz, key, get(key, source));
            if (target != null && !update) {
                throw new IllegalArgumentException("Primary key value already exists: " + get(key, source));
            }
        }
        boolean isNew = target == null;
        if (isNew) {
            target = newInstance(clazz);
        }
        copies.put(source, target);
        copyFields(source, target, linked -> copyIn(linked, update, copies));
        if (isNew) {
            insert(target);
        }
        return target;
    }

    /** A detached deep copy, the same copy for an object reached twice. */
    static RealmObject copyOut(RealmObject source, Map<Object, RealmObject> copies) {
        RealmObject done = copies.get(source);
        if (done != null) {
            return done;
        }
        RealmObject target = newInstance(source.getClass());
        copies.put(source, target);
        copyFields(source, target, linked -> copyOut(linked, copies));
        return target;
    }

    /** Copies every field, each linked object (alone or in a list) through copyLink. */
    private static void copyFields(RealmObject source, RealmObject target, UnaryOperator<RealmObject> copyLink) {
        for (Field field : fields(source.getClass())) {
            Object value = get(field, source);
            if (value instanceof RealmObject) {
                value = copyLink.apply((RealmObject) value);
            } else if (value instanceof RealmList) {
                RealmList<RealmObject> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    // Each list element is cast to RealmObject, so a RealmList of strings or
                    // numbers makes this throw ClassCastException. Realm itself also allows lists
                    // of such primitive values.
                    list.add(copyLink.apply((RealmObject) element));
                }
                value = list;
            }
            set(field, target, value);
        }
    }

    private synchronized RealmObject findByPrimaryKey(Class<?> clazz, Field key, Object value) {
        List<RealmObject> table = tables.get(clazz);
        if (table != null) {
            for (RealmObject object : table) {
                if (Objects.equals(get(key, object), value)) {
                    return object;
                }
            }
        }
        return null;
    }

    // ---- change listeners

    private static final class Listener {
        final Object owner;
        final Realm realm;
        final RealmChangeListener<Object> callback;
        final Handler handler;
        Object state;

        Listener(Object owner, Realm realm, RealmChangeListener<Object> callback, Handler handler) {
            this.owner = owner;
            this.realm = realm;
            this.callback = callback;
            this.handler = handler;
            this.state = stateOf(owner);
        }
    }

    @SuppressWarnings("unchecked")
    synchronized void addListener(Object owner, Realm realm, RealmChangeListener<?> callback, Handler handler) {
        listeners.add(new Listener(owner, realm, (RealmChangeListener<Object>) callback, handler));
    }

    /** Removes the listeners of this owner, or with owner null, those registered through realm. */
    synchronized void removeListeners(Object owner, Realm realm) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            Listener listener = listeners.get(i);
            if (owner != null ? listener.owner == owner : listener.realm == realm) {
                listeners.remove(i);
            }
        }
    }

    /**
     * After a commit each listener is called on its own thread's looper: a Realm's always, a
     * RealmResults' or a RealmObject's only when its contents changed.
     */
    synchronized void notifyListeners() {
        for (final Listener listener : listeners) {
            listener.handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (RealmStore.this) {
                        if (!listeners.contains(listener)) {
                            return;
                        }
                    }
                    if (!(listener.owner instanceof Realm)) {
                        Object state = stateOf(listener.owner);
                        if (state.equals(listener.state)) {
                            return;
                        }
                        listener.state = state;
                    }
                    listener.callback.onChange(listener.owner);
                }
            });
        }
    }

    /** What a listener compares: each object's identity and field values, links by identity. */
    private static Object stateOf(Object owner) {
        if (owner instanceof Realm) {
            return Collections.emptyList();
        }
        if (owner instanceof RealmObject) {
            return objectState((RealmObject) owner);
        }
        List<Object> state = new ArrayList<>();
        for (Object object : (RealmResults<?>) owner) {
            state.add(objectState((RealmObject) object));
        }
        return state;
    }

    private static Object objectState(RealmObject object) {
        List<Object> state = new ArrayList<>();
        state.add(new Identity(object));
        state.add(object.realm$removed);
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value instanceof RealmList) {
                List<Object> ids = new ArrayList<>();
                for (Object element : (RealmList<?>) value) {
                    ids.add(new Identity(element));
                }
                value = ids;
            } else if (value instanceof RealmObject) {
                // A link is compared by identity alone, so changing a linked object's fields does
                // not count as a change to the object or results that hold the link. Realm's own
                // change notifications also report changes in linked objects.
                value = new Identity(value);
            }
            state.add(value);
        }
        return state;
    }

    private static final class Identity {
        final Object object;

        Identity(Object object) {
            this.object = object;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Identity && ((Identity) other).object == object;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(object);
        }
    }

    // ---- reflection

    static synchronized List<Field> fields(Class<?> clazz) {
        List<Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                            || field.isAnnotationPresent(Ignore.class) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <E> E newInstance(Class<E> clazz) {
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create " + clazz.getName(), e);
        }
    }
}
