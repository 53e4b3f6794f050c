/*
 * Stand-in for Realm's RealmObjectProxy (part of the in-memory io.realm stand-in, because realm's
 * native library can't load on the JVM): the mark of a managed proxy, whose superclass is its model.
 */
package io.realm.internal;

import io.realm.RealmModel;

public interface RealmObjectProxy extends RealmModel {

    /** A detached copy made at the given depth. */
    class CacheData<E extends RealmModel> {
        public int minDepth;
        public final E object;

        public CacheData(int minDepth, E object) {
            this.minDepth = minDepth;
            this.object = object;
        }
    }
}
