/*
 * Stand-in for the proxy of User that Realm's annotation processor would generate (part of the in-memory
 * io.realm stand-in, because realm's native library can't load on the JVM). It is not generated
 * code: DataBaseManagerMediator builds it for each stored User and it hands the work to the store.
 */
package io.realm;

import android.util.JsonReader;

import com.ralvonor.mensajero.models.User;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

public class com_ralvonor_mensajero_models_UserRealmProxy extends User implements RealmObjectProxy {

    static final class UserColumnInfo extends ColumnInfo {
        UserColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo("User"));
        }
    }

    com_ralvonor_mensajero_models_UserRealmProxy() {
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return new OsObjectSchemaInfo("User");
    }

    public static UserColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new UserColumnInfo(schemaInfo);
    }

    public static User copyOrUpdate(Realm realm, UserColumnInfo columnInfo, User object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return realm.storeCopy(object, cache);
    }

    public static User createDetachedCopy(User realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return Realm.detachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    public static long insert(Realm realm, User object, Map<RealmModel, Long> cache) {
        throw Realm.unsupported();
    }

    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        throw Realm.unsupported();
    }

    public static long insertOrUpdate(Realm realm, User object, Map<RealmModel, Long> cache) {
        throw Realm.unsupported();
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        throw Realm.unsupported();
    }

    public static User createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) {
        throw Realm.unsupported();
    }

    public static User createUsingJsonStream(Realm realm, JsonReader reader) {
        throw Realm.unsupported();
    }
}
