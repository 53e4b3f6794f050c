/*
 * Stand-in for Realm's RealmResults (part of the in-memory io.realm stand-in, because realm's native
 * library can't load on the JVM): live results of a query, valid while their Realm instance is open,
 * whose listeners are told after each commit.
 */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmModel> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private List<E> rows;
    private long version = -1;
    private long notifiedVersion;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
    }

    private List<E> rows() {
        if (!isValid()) {
            throw new IllegalStateException("Access to invalidated Results objects: their Realm instance is closed.");
        }
        long current = realm.store.version;
        if (rows == null || version != current) {
            rows = query.find();
            version = current;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Iterates over the rows as they are now. */
    @Override
    public Iterator<E> iterator() {
        // The iterator runs over a copy, so its remove() drops the row only from that copy and the
        // results stay as they were, unlike Realm, whose results iterator throws
        // UnsupportedOperationException on remove().
        return new ArrayList<>(rows()).iterator();
    }

    /** Throws IndexOutOfBoundsException when there are no results. */
    public E first() {
        List<E> current = rows();
        if (current.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return current.get(0);
    }

    public boolean deleteAllFromRealm() {
        return realm.delete(new ArrayList<>(rows()));
    }

    @Override
    public boolean isManaged() {
        return true;
    }

    @Override
    public boolean isValid() {
        return !realm.isClosed();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        realm.checkOpen();
        if (listeners.isEmpty()) {
            notifiedVersion = realm.store.version;
        }
        listeners.add(listener);
        realm.observe(this, true);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            realm.observe(this, false);
        }
    }

    void notifyListeners(long storeVersion) {
        if (storeVersion != notifiedVersion) {
            notifiedVersion = storeVersion;
            for (RealmChangeListener<RealmResults<E>> listener : listeners) {
                listener.onChange(this);
            }
        }
    }
}
