// Stand-in for Realm Java's Realm, whose native core cannot load on the JVM: an in-memory store per
// configuration name kept for the life of the process, with write transactions (one writer at a
// time; writes outside a transaction throw IllegalStateException as Realm does), primary keys,
// queries and change listeners delivered on the listening thread's looper after a commit. As in
// Realm, getInstance gives each thread one instance per configuration, counted by close().
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Map<String, Realm>> INSTANCES = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() {
            return new HashMap<>();
        }
    };

    final RealmStore store;
    private final String name;
    private final Thread thread = Thread.currentThread();
    private final Handler handler;
    private int openCount;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration) {
        name = configuration.name;
        store = RealmStore.forName(name);
        handler = threadHandler();
    }

    /** A handler on this thread's looper, else on the main looper, for change notifications. */
    static Handler threadHandler() {
        // A thread without a looper falls back to the main looper here, so its listeners run on
        // the main thread. Realm instead refuses to add a change listener on a thread without a
        // looper and throws IllegalStateException.
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * The context is ignored, so a null one passes here. Realm throws IllegalArgumentException for
     * a null context.
     */
    public static synchronized void init(Context context) {
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        Map<String, Realm> instances = INSTANCES.get();
        Realm realm = instances.get(configuration.name);
        if (realm == null) {
            realm = new Realm(configuration);
            instances.put(configuration.name, realm);
        }
        realm.openCount++;
        return realm;
    }

    public void close() {
        if (openCount <= 0) {
            return;
        }
        checkOpen();
        if (--openCount > 0) {
            return;
        }
        if (inTransaction) {
            // Realm drops an unfinished transaction when the last instance closes.
            inTransaction = false;
            store.writeLock.unlock();
        }
        store.removeListeners(null, this);
        INSTANCES.get().remove(name);
    }

    void checkOpen() {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Realm access from incorrect thread. Realm objects can only be accessed on the thread they were created.");
        }
        if (openCount <= 0) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    // ---- transactions

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + name);
        }
        store.writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
        inTransaction = false;
        store.version++;
        store.writeLock.unlock();
        store.notifyListeners();
    }

    /** The store is always at its latest version, so there is nothing to advance. */
    public void refresh() {
        checkOpen();
    }

    // ---- writing

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealm(E object) {
        checkOpen();
        store.checkInTransaction();
        return (E) store.copyIn(managedType(object), false, new IdentityHashMap<Object, RealmObject>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkOpen();
        store.checkInTransaction();
        if (RealmStore.primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return (E) store.copyIn(managedType(object), true, new IdentityHashMap<Object, RealmObject>());
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkOpen();
        store.checkInTransaction();
        if (RealmStore.primaryKey(clazz) != null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        E object = RealmStore.newInstance(clazz);
        store.insert(managedType(object));
        return object;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkOpen();
        store.checkInTransaction();
        store.delete(store.rows(clazz));
    }

    public void deleteAll() {
        checkOpen();
        store.checkInTransaction();
        store.delete(store.all());
    }

    // ---- reading

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz, null);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        return (E) RealmStore.copyOut(managed(object), new IdentityHashMap<Object, RealmObject>());
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        Map<Object, RealmObject> copies = new IdentityHashMap<>();
        List<E> list = new ArrayList<>();
        for (E object : objects) {
            list.add((E) RealmStore.copyOut(managed(object), copies));
        }
        return list;
    }

    private RealmObject managed(RealmModel object) {
        RealmObject realmObject = managedType(object);
        if (realmObject.realm$store != store || realmObject.realm$removed) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return realmObject;
    }

    private static RealmObject managedType(RealmModel object) {
        // Only RealmObject subclasses get through; anything else throws IllegalArgumentException.
        // Realm also stores classes that implement RealmModel with @RealmClass, and those are
        // rejected here.
        if (!(object instanceof RealmObject)) {
            throw new IllegalArgumentException("Only RealmObject subclasses are stored: " + object.getClass());
        }
        return (RealmObject) object;
    }

    // ---- change listeners

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        addListener(this, listener);
    }

    public void removeAllChangeListeners() {
        checkOpen();
        store.removeListeners(this, this);
    }

    void addListener(Object owner, RealmChangeListener<?> listener) {
        checkOpen();
        store.addListener(owner, this, listener, handler);
    }
}
