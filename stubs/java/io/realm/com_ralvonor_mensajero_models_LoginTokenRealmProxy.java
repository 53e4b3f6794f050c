/*
 * Stand-in for the proxy of LoginToken that Realm's annotation processor would generate (part of the in-memory
 * io.realm stand-in, because realm's native library can't load on the JVM). It is not generated
 * code: DataBaseManagerMediator builds it for each stored LoginToken and it hands the work to the store.
 */
package io.realm;

import android.util.JsonReader;

import com.ralvonor.mensajero.models.LoginToken;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

public class com_ralvonor_mensajero_models_LoginTokenRealmProxy extends LoginToken implements RealmObjectProxy {

    static final class LoginTokenColumnInfo extends ColumnInfo {
        LoginTokenColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo("LoginToken"));
        }
    }

    com_ralvonor_mensajero_models_LoginTokenRealmProxy() {
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return new OsObjectSchemaInfo("LoginToken");
    }

    public static LoginTokenColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new LoginTokenColumnInfo(schemaInfo);
    }

    public static LoginToken copyOrUpdate(Realm realm, LoginTokenColumnInfo columnInfo, LoginToken object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // The update flag, the column info and the import flags are not passed to storeCopy. In
        // Realm's generated proxy they choose between insert and update and set which fields are
        // copied.
        return realm.storeCopy(object, cache);
    }

    public static LoginToken createDetachedCopy(LoginToken realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return Realm.detachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    /**
     * Unlike Realm's generated proxy, which writes the object straight into its table, each
     * insert, insertOrUpdate and JSON import here throws Realm.unsupported().
     */
    public static long insert(Realm realm, LoginToken object, Map<RealmModel, Long> cache) {
        throw Realm.unsupported();
    }

    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        throw Realm.unsupported();
    }

    public static long insertOrUpdate(Realm realm, LoginToken object, Map<RealmModel, Long> cache) {
        throw Realm.unsupported();
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        throw Realm.unsupported();
    }

    public static LoginToken createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) {
        throw Realm.unsupported();
    }

    public static LoginToken createUsingJsonStream(Realm realm, JsonReader reader) {
        throw Realm.unsupported();
    }
}
