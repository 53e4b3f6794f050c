/*
 * In-memory stand-in for Realm (io.realm), not the real library: realm's native library can't load
 * on the JVM that runs Robolectric. Written from the calls in this project. Each configuration
 * name has one store of rows kept in memory for the life of the process; every thread gets its own
 * reference-counted instance of it, and listeners hear of each commit on their instance's looper.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;

public class Realm extends BaseRealm {

    public interface Transaction {
        void execute(Realm realm);
    }

    /** The rows of one configuration name, shared by its instances on every thread. */
    static final class Store {
        final Map<Class<?>, List<Object>> tables = new HashMap<>();
        final Set<Object> managed = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        final List<Realm> instances = new CopyOnWriteArrayList<>();
        final ReentrantLock writeLock = new ReentrantLock();
        final RealmSchema schema;
        volatile long version;

        Store(RealmConfiguration configuration) {
            schema = new RealmSchema(configuration.mediator);
        }

        List<Object> table(Class<?> type) {
            List<Object> rows = tables.get(type);
            if (rows == null) {
                rows = new ArrayList<>();
                tables.put(type, rows);
            }
            return rows;
        }
    }

    private static final Map<String, Store> STORES = new HashMap<>();
    private static final ThreadLocal<Map<String, Realm>> THREAD_INSTANCES =
            new ThreadLocal<Map<String, Realm>>() {
                @Override
                protected Map<String, Realm> initialValue() {
                    return new HashMap<>();
                }
            };
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "realm-async");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static boolean initialized;
    private static RealmConfiguration defaultConfiguration;

    final RealmConfiguration configuration;
    final Store store;
    private final Looper looper = Looper.myLooper();
    private final List<RealmChangeListener<Realm>> listeners = new CopyOnWriteArrayList<>();
    private final Set<RealmResults<?>> observedResults =
            Collections.newSetFromMap(new IdentityHashMap<RealmResults<?>, Boolean>());
    private int references;
    private boolean inTransaction;
    private long notifiedVersion;

    private Realm(RealmConfiguration configuration, Store store) {
        this.configuration = configuration;
        this.store = store;
    }

    /** The first call sets the default configuration ("default.realm"); later calls change nothing. */
    public static synchronized void init(android.content.Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        if (!initialized) {
            initialized = true;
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

    /** This thread's open instance of the configuration's store, or a new one; counts a reference. */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        Map<String, Realm> open = THREAD_INSTANCES.get();
        Realm realm = open.get(configuration.name);
        if (realm == null) {
            Store store;
            synchronized (STORES) {
                store = STORES.get(configuration.name);
                if (store == null) {
                    store = new Store(configuration);
                    STORES.put(configuration.name, store);
                }
            }
            realm = new Realm(configuration, store);
            open.put(configuration.name, realm);
            store.instances.add(realm);
        }
        realm.references++;
        return realm;
    }

    /** Drops one reference; the last one closes the instance, its results and its listeners. */
    @Override
    public void close() {
        if (references == 0) {
            return;
        }
        if (--references == 0) {
            if (inTransaction) {
                endTransaction();
            }
            Map<String, Realm> open = THREAD_INSTANCES.get();
            if (open.get(configuration.name) == this) {
                open.remove(configuration.name);
            }
            store.instances.remove(this);
            listeners.clear();
            observedResults.clear();
        }
    }

    public boolean isClosed() {
        return references == 0;
    }

    public RealmSchema getSchema() {
        return store.schema;
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.writeLock.lock();
        inTransaction = true;
    }

    /** Ends the write and tells every open instance of the store on its own looper. */
    public void commitTransaction() {
        checkInTransaction();
        store.version++;
        endTransaction();
        for (final Realm realm : store.instances) {
            if (realm.looper != null) {
                new Handler(realm.looper).post(new Runnable() {
                    @Override
                    public void run() {
                        realm.notifyListeners();
                    }
                });
            }
        }
    }

    /** A failing transaction is given up (without rollback) and its exception rethrown. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            // Rows written before the failure stay in the store and are never announced to
            // listeners, whereas Realm's cancelTransaction discards them.
            if (inTransaction) {
                endTransaction();
            }
            throw e;
        }
        commitTransaction();
    }

    /** Runs the transaction on a background thread with its own instance of this configuration. */
    public void executeTransactionAsync(final Transaction transaction) {
        // Runs from any thread, with or without a Looper, and returns nothing to cancel; Realm
        // rejects this call on a thread without a Looper and returns a RealmAsyncTask.
        checkOpen();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        final RealmConfiguration config = configuration;
        ASYNC.execute(new Runnable() {
            @Override
            public void run() {
                Realm realm = Realm.getInstance(config);
                try {
                    realm.executeTransaction(transaction);
                } catch (RuntimeException e) {
                    Log.e("Realm", "executeTransactionAsync failed", e);
                } finally {
                    realm.close();
                }
            }
        });
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        checkInSchema(clazz);
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Inserts the object, or overwrites the stored one with the same @PrimaryKey, with linked
     * objects and lists copied too; returns the managed object. A configuration built with a module
     * goes through that module's mediator and its proxies.
     */
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        Class<?> type = modelClass(object);
        checkInSchema(type);
        if (primaryKey(type) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + type);
        }
        return copyLink(object, new IdentityHashMap<RealmModel, RealmModel>());
    }

    /** A detached copy, links included, that stays readable after the instance is closed. */
    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        checkOpen();
        if (!isManaged(realmObject)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache = new HashMap<>();
        RealmProxyMediator mediator = configuration.mediator;
        return mediator != null ? mediator.createDetachedCopy(realmObject, Integer.MAX_VALUE, cache)
                : detachedCopy(realmObject, 0, Integer.MAX_VALUE, cache);
    }

    /**
     * On a thread without a Looper the listener is added but never called, since commitTransaction
     * posts only to instances that have a looper; Realm throws IllegalStateException there
     * instead.
     */
    public void addChangeListener(RealmChangeListener<Realm> listener) {
        checkOpen();
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (listeners.isEmpty()) {
            notifiedVersion = store.version;
        }
        listeners.add(listener);
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        checkOpen();
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        listeners.remove(listener);
    }

    public void removeAllChangeListeners() {
        checkOpen();
        listeners.clear();
    }

    // ---- package-private work shared with RealmQuery, RealmResults and the proxies ----

    void checkOpen() {
        // Only the reference count is checked, so an instance works from any thread here, while
        // Realm throws IllegalStateException when an instance is used from a thread other than the
        // one that opened it.
        if (references == 0) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    private void endTransaction() {
        inTransaction = false;
        store.writeLock.unlock();
    }

    private void checkInSchema(Class<?> type) {
        RealmProxyMediator mediator = configuration.mediator;
        if (mediator != null && !mediator.getModelClasses().contains(type)) {
            throw new IllegalArgumentException(type.getSimpleName() + " is not part of the schema for this Realm.");
        }
    }

    /** Listeners hear once of all the commits made since they last heard. */
    private void notifyListeners() {
        if (isClosed()) {
            return;
        }
        long version = store.version;
        if (version != notifiedVersion) {
            notifiedVersion = version;
            for (RealmChangeListener<Realm> listener : listeners) {
                listener.onChange(this);
            }
        }
        for (RealmResults<?> results : new ArrayList<>(observedResults)) {
            results.notifyListeners(version);
        }
    }

    void observe(RealmResults<?> results, boolean on) {
        if (on) {
            observedResults.add(results);
        } else {
            observedResults.remove(results);
        }
    }

    boolean isManaged(Object object) {
        synchronized (store) {
            return store.managed.contains(object);
        }
    }

    List<Object> rows(Class<?> type) {
        synchronized (store) {
            return new ArrayList<>(store.table(type));
        }
    }

    boolean delete(List<?> rows) {
        checkInTransaction();
        synchronized (store) {
            for (Object row : rows) {
                store.managed.remove(row);
                store.table(modelClass(row)).remove(row);
            }
        }
        store.version++;
        return !rows.isEmpty();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private <E extends RealmModel> E copyLink(E object, Map cache) {
        Object done = cache.get(object);
        if (done != null) {
            return (E) done;
        }
        RealmProxyMediator mediator = configuration.mediator;
        return mediator != null ? mediator.copyOrUpdate(this, object, true,
                (Map<RealmModel, RealmObjectProxy>) cache, EnumSet.noneOf(ImportFlag.class))
                : storeCopy(object, cache);
    }

    /** The store's upsert by primary key (no key: a new row), used directly or by the proxies. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    <E extends RealmModel> E storeCopy(E object, Map cache) {
        Class<?> type = modelClass(object);
        E target = object;
        synchronized (store) {
            if (!store.managed.contains(object)) {
                Field key = primaryKey(type);
                target = null;
                if (key != null) {
                    Object id = read(key, object);
                    for (Object row : store.table(type)) {
                        if (Objects.equals(read(key, row), id)) {
                            target = (E) row;
                            break;
                        }
                    }
                }
                if (target == null) {
                    target = (E) newObject(type);
                    store.table(type).add(target);
                    store.managed.add(target);
                }
            }
        }
        cache.put(object, target);
        for (Field field : fields(type)) {
            Object value = read(field, object);
            if (value instanceof RealmModel) {
                value = copyLink((RealmModel) value, cache);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object item : (RealmList<?>) value) {
                    list.add(item instanceof RealmModel ? copyLink((RealmModel) item, cache) : item);
                }
                list.managed = true;
                value = list;
            }
            write(field, target, value);
        }
        store.version++;
        return target;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object newObject(Class<?> type) {
        RealmProxyMediator mediator = configuration.mediator;
        if (mediator == null) {
            return instantiate(type);
        }
        return mediator.newInstance((Class) type, this, null, store.schema.getColumnInfo((Class) type),
                false, Collections.<String>emptyList());
    }

    @SuppressWarnings("unchecked")
    static <E extends RealmModel> E detachedCopy(E object, int depth, int maxDepth,
                                                 Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        if (object == null || depth > maxDepth) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> done = cache.get(object);
        if (done != null) {
            return (E) done.object;
        }
        Class<?> type = modelClass(object);
        E copy = (E) instantiate(type);
        cache.put(object, new RealmObjectProxy.CacheData<RealmModel>(depth, copy));
        for (Field field : fields(type)) {
            Object value = read(field, object);
            if (value instanceof RealmModel) {
                value = detachedCopy((RealmModel) value, depth + 1, maxDepth, cache);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object item : (RealmList<?>) value) {
                    list.add(item instanceof RealmModel
                            ? detachedCopy((RealmModel) item, depth + 1, maxDepth, cache) : item);
                }
                value = list;
            }
            write(field, copy, value);
        }
        return copy;
    }

    static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("Not used by this app: the in-memory Realm stand-in has no bulk insert or JSON import.");
    }

    // ---- reflection over the model classes ----

    static Class<?> modelClass(Object object) {
        return object instanceof RealmObjectProxy ? object.getClass().getSuperclass() : object.getClass();
    }

    /** The persisted fields: every non-static, non-transient field up to RealmObject. */
    static List<Field> fields(Class<?> type) {
        List<Field> fields = FIELDS.get(type);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            FIELDS.put(type, fields);
        }
        return fields;
    }

    static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + type.getSimpleName());
    }

    private static Field primaryKey(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object instantiate(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }
}
