/*
 * Stand-in for Realm's BaseRealm (part of the in-memory io.realm stand-in, because realm's native
 * library can't load on the JVM): only the per-thread object context that the module mediator
 * fills while it builds a proxy.
 */
package io.realm;

import java.io.Closeable;
import java.util.List;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Row;

public abstract class BaseRealm implements Closeable {

    static final ThreadLocal<RealmObjectContext> objectContext = new ThreadLocal<RealmObjectContext>() {
        @Override
        protected RealmObjectContext initialValue() {
            return new RealmObjectContext();
        }
    };

    /** The realm and column info of the object being built on this thread. */
    public static final class RealmObjectContext {
        private BaseRealm realm;
        private ColumnInfo columnInfo;

        public void set(BaseRealm realm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue,
                        List<String> excludeFields) {
            this.realm = realm;
            this.columnInfo = columnInfo;
        }

        public void clear() {
            realm = null;
            columnInfo = null;
        }
    }
}
