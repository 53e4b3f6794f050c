/*
 * Stand-in for the proxy of ChatMessage that Realm's annotation processor would generate (part of the in-memory
 * io.realm stand-in, because realm's native library can't load on the JVM). It is not generated
 * code: DataBaseManagerMediator builds it for each stored ChatMessage and it hands the work to the store.
 */
package io.realm;

import android.util.JsonReader;

import com.ralvonor.mensajero.models.ChatMessage;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;

public class com_ralvonor_mensajero_models_ChatMessageRealmProxy extends ChatMessage implements RealmObjectProxy {

    static final class ChatMessageColumnInfo extends ColumnInfo {
        ChatMessageColumnInfo(OsSchemaInfo schemaInfo) {
            super(schemaInfo.getObjectSchemaInfo("ChatMessage"));
        }
    }

    com_ralvonor_mensajero_models_ChatMessageRealmProxy() {
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return new OsObjectSchemaInfo("ChatMessage");
    }

    public static ChatMessageColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new ChatMessageColumnInfo(schemaInfo);
    }

    public static ChatMessage copyOrUpdate(Realm realm, ChatMessageColumnInfo columnInfo, ChatMessage object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // The update flag, the column info and the import flags are not passed to storeCopy. In
        // Realm's generated proxy they choose between insert and update and set which fields are
        // copied.
        return realm.storeCopy(object, cache);
    }

    public static ChatMessage createDetachedCopy(ChatMessage realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, CacheData<RealmModel>> cache) {
        return Realm.detachedCopy(realmObject, currentDepth, maxDepth, cache);
    }

    /**
     * Unlike Realm's generated proxy, which writes the object straight into its table, each
     * insert, insertOrUpdate and JSON import here throws Realm.unsupported().
     */
    public static long insert(Realm realm, ChatMessage object, Map<RealmModel, Long> cache) {
        throw Realm.unsupported();
    }

    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        throw Realm.unsupported();
    }

    public static long insertOrUpdate(Realm realm, ChatMessage object, Map<RealmModel, Long> cache) {
        throw Realm.unsupported();
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        throw Realm.unsupported();
    }

    public static ChatMessage createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update) {
        throw Realm.unsupported();
    }

    public static ChatMessage createUsingJsonStream(Realm realm, JsonReader reader) {
        throw Realm.unsupported();
    }
}
