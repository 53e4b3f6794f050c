/*
 * Routes Realm's generic model operations to the per-class proxy code for three model classes:
 * User, LoginToken and ChatMessage. Each override first works out the concrete model class, either
 * from a Class argument, from a class name, or from an object's runtime class. For an object that
 * is a proxy, it takes that class's superclass. It then forwards to the static method of the
 * matching proxy and throws the missing-proxy exception for anything else. Every if/else chain
 * repeats the same three classes as MODEL_CLASSES, so adding a model means extending the set and
 * each chain together.
 */
package io.realm;

import android.util.JsonReader;

import com.ralvonor.mensajero.models.ChatMessage;
import com.ralvonor.mensajero.models.LoginToken;
import com.ralvonor.mensajero.models.User;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@RealmModule
class DataBaseManagerMediator extends RealmProxyMediator {

    /**
     * The fixed set of model classes this mediator handles. It is wrapped unmodifiable before
     * being stored, so code that receives it from getModelClasses cannot add or remove classes
     * through it.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // The initial capacity of 3 matches the three classes added below.
        Set<Class<? extends RealmModel>> tmpSet = new HashSet<>(3);
        tmpSet.add(User.class);
        tmpSet.add(LoginToken.class);
        tmpSet.add(ChatMessage.class);
        MODEL_CLASSES = Collections.unmodifiableSet(tmpSet);
    }

    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // A new map is built on every call, pairing each model class with the schema its proxy
        // expects. A capacity of 3 fits the three entries.
        final Map<Class<? extends RealmModel>, OsObjectSchemaInfo> map = new HashMap<>(3);
        map.put(User.class, com_ralvonor_mensajero_models_UserRealmProxy.getExpectedObjectSchemaInfo());
        map.put(LoginToken.class, com_ralvonor_mensajero_models_LoginTokenRealmProxy.getExpectedObjectSchemaInfo());
        map.put(ChatMessage.class, com_ralvonor_mensajero_models_ChatMessageRealmProxy.getExpectedObjectSchemaInfo());
        return map;
    }

    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // checkClass is called before the branch on the class. Only a class that reaches the final
        // else gets the missing-proxy exception from this method.
        checkClass(clazz);

        if (clazz.equals(User.class)) {
            return com_ralvonor_mensajero_models_UserRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(LoginToken.class)) {
            return com_ralvonor_mensajero_models_LoginTokenRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(ChatMessage.class)) {
            return com_ralvonor_mensajero_models_ChatMessageRealmProxy.createColumnInfo(schemaInfo);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        // Returns the plain class name without its package, for example "ChatMessage" for
        // ChatMessage.class. getClazzImpl below maps these same three strings back to their
        // classes.
        checkClass(clazz);

        if (clazz.equals(User.class)) {
            return "User";
        } else if (clazz.equals(LoginToken.class)) {
            return "LoginToken";
        } else if (clazz.equals(ChatMessage.class)) {
            return "ChatMessage";
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public Class<? extends RealmModel> getClazzImpl(String className) {
        checkClassName(className);

        // Matching uses String.equals, so it is exact and case-sensitive. For example, "user"
        // matches no branch and ends in the missing-proxy exception.
        if (className.equals("User")) {
            return User.class;
        } else if (className.equals("LoginToken")) {
            return LoginToken.class;
        } else if (className.equals("ChatMessage")) {
            return ChatMessage.class;
        } else {
            throw getMissingProxyClassException(className);
        }
    }

    @Override
    public boolean hasPrimaryKeyImpl(Class<? extends RealmModel> clazz) {
        // Uses isAssignableFrom rather than equals, so a subclass of User or ChatMessage also
        // reports true. LoginToken and any other class simply return false here, with no
        // exception, unlike the other dispatch methods.
        return User.class.isAssignableFrom(clazz) ||
                ChatMessage.class.isAssignableFrom(clazz);
    }

    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The context is filled with the realm, row, column info, default-value flag and excluded
        // fields before the proxy is constructed. It is cleared in the finally block, so it is
        // emptied even when checkClass or the else branch throws.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);

            if (clazz.equals(User.class)) {
                return clazz.cast(new com_ralvonor_mensajero_models_UserRealmProxy());
            } else if (clazz.equals(LoginToken.class)) {
                return clazz.cast(new com_ralvonor_mensajero_models_LoginTokenRealmProxy());
            } else if (clazz.equals(ChatMessage.class)) {
                return clazz.cast(new com_ralvonor_mensajero_models_ChatMessageRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            objectContext.clear();
        }
    }

    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        // Returns the same unmodifiable set instance on every call, not a copy.
        return MODEL_CLASSES;
    }

    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (obj instanceof RealmObjectProxy) ? (Class<E>) obj.getClass().getSuperclass() : (Class<E>) obj.getClass();

        if (clazz.equals(User.class)) {
            // Column info is taken from the realm's schema for the same model class and cast to
            // that proxy's column-info type. The update flag, cache and import flags are passed
            // through unchanged.
            return clazz.cast(com_ralvonor_mensajero_models_UserRealmProxy.copyOrUpdate(realm, (com_ralvonor_mensajero_models_UserRealmProxy.UserColumnInfo) realm.getSchema().getColumnInfo(User.class), (User) obj, update, cache, flags));
        } else if (clazz.equals(LoginToken.class)) {
            return clazz.cast(com_ralvonor_mensajero_models_LoginTokenRealmProxy.copyOrUpdate(realm, (com_ralvonor_mensajero_models_LoginTokenRealmProxy.LoginTokenColumnInfo) realm.getSchema().getColumnInfo(LoginToken.class), (LoginToken) obj, update, cache, flags));
        } else if (clazz.equals(ChatMessage.class)) {
            return clazz.cast(com_ralvonor_mensajero_models_ChatMessageRealmProxy.copyOrUpdate(realm, (com_ralvonor_mensajero_models_ChatMessageRealmProxy.ChatMessageColumnInfo) realm.getSchema().getColumnInfo(ChatMessage.class), (ChatMessage) obj, update, cache, flags));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public long insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Resolves the class the same way as copyOrUpdate. The returned long comes straight from
        // the proxy's insert, and the caller's cache is handed on so it can be reused across
        // calls.
        Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        if (clazz.equals(User.class)) {
            return com_ralvonor_mensajero_models_UserRealmProxy.insert(realm, (User) object, cache);
        } else if (clazz.equals(LoginToken.class)) {
            return com_ralvonor_mensajero_models_LoginTokenRealmProxy.insert(realm, (LoginToken) object, cache);
        } else if (clazz.equals(ChatMessage.class)) {
            return com_ralvonor_mensajero_models_ChatMessageRealmProxy.insert(realm, (ChatMessage) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        Class<? extends RealmModel> clazz = null;
        // One cache, sized to the collection's element count, is shared by the insert of the first
        // element and the bulk insert of the rest.
        Map<RealmModel, Long> cache = new HashMap<>(objects.size());
        if (iterator.hasNext()) {
            RealmModel object = iterator.next();
            // Only the first element decides clazz. Every remaining element goes to the same
            // proxy's iterator-based insert, so the whole collection is dispatched by the first
            // element's class.
            clazz = (Class<? extends RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());
           if (clazz.equals(User.class)) {
                com_ralvonor_mensajero_models_UserRealmProxy.insert(realm, (User) object, cache);
            } else if (clazz.equals(LoginToken.class)) {
                com_ralvonor_mensajero_models_LoginTokenRealmProxy.insert(realm, (LoginToken) object, cache);
            } else if (clazz.equals(ChatMessage.class)) {
                com_ralvonor_mensajero_models_ChatMessageRealmProxy.insert(realm, (ChatMessage) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
        }
        // This branch runs only if elements remain after the first. The iterator is already past
        // the first element, so that element is not inserted twice. On an empty collection both
        // checks fail, clazz stays null and nothing is written.
        if (iterator.hasNext()) {
            if (clazz.equals(User.class)) {
                com_ralvonor_mensajero_models_UserRealmProxy.insert(realm, iterator, cache);
            } else if (clazz.equals(LoginToken.class)) {
                com_ralvonor_mensajero_models_LoginTokenRealmProxy.insert(realm, iterator, cache);
            } else if (clazz.equals(ChatMessage.class)) {
                com_ralvonor_mensajero_models_ChatMessageRealmProxy.insert(realm, iterator, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
        }
    }

    @Override
    public long insertOrUpdate(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Same dispatch as the single-object insert, but through each proxy's insertOrUpdate. The
        // returned long is passed back unchanged.
        Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        if (clazz.equals(User.class)) {
            return com_ralvonor_mensajero_models_UserRealmProxy.insertOrUpdate(realm, (User) object, cache);
        } else if (clazz.equals(LoginToken.class)) {
            return com_ralvonor_mensajero_models_LoginTokenRealmProxy.insertOrUpdate(realm, (LoginToken) object, cache);
        } else if (clazz.equals(ChatMessage.class)) {
            return com_ralvonor_mensajero_models_ChatMessageRealmProxy.insertOrUpdate(realm, (ChatMessage) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        Class<? extends RealmModel> clazz = null;
        // Splits the collection the same way as insert: the first element sets clazz and is
        // written alone. The rest then go through the iterator with the same shared cache.
        Map<RealmModel, Long> cache = new HashMap<>(objects.size());
        if (iterator.hasNext()) {
            RealmModel object = iterator.next();
            clazz = (Class<? extends RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());
            if (clazz.equals(User.class)) {
                com_ralvonor_mensajero_models_UserRealmProxy.insertOrUpdate(realm, (User) object, cache);
            } else if (clazz.equals(LoginToken.class)) {
                com_ralvonor_mensajero_models_LoginTokenRealmProxy.insertOrUpdate(realm, (LoginToken) object, cache);
            } else if (clazz.equals(ChatMessage.class)) {
                com_ralvonor_mensajero_models_ChatMessageRealmProxy.insertOrUpdate(realm, (ChatMessage) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
        }
        // If the collection held exactly one element, the iterator is exhausted here and no bulk
        // call is made.
        if (iterator.hasNext()) {

            if (clazz.equals(User.class)) {
                com_ralvonor_mensajero_models_UserRealmProxy.insertOrUpdate(realm, iterator, cache);
            } else if (clazz.equals(LoginToken.class)) {
                com_ralvonor_mensajero_models_LoginTokenRealmProxy.insertOrUpdate(realm, iterator, cache);
            } else if (clazz.equals(ChatMessage.class)) {
                com_ralvonor_mensajero_models_ChatMessageRealmProxy.insertOrUpdate(realm, iterator, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
        }
    }

    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        // The update flag is forwarded to the proxy, and a JSONException raised while reading the
        // object propagates to the caller.
        checkClass(clazz);

        if (clazz.equals(User.class)) {
            return clazz.cast(com_ralvonor_mensajero_models_UserRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(LoginToken.class)) {
            return clazz.cast(com_ralvonor_mensajero_models_LoginTokenRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(ChatMessage.class)) {
            return clazz.cast(com_ralvonor_mensajero_models_ChatMessageRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader) throws IOException {
        // Reads one object from the reader through the matching proxy. There is no update flag on
        // this path, and an IOException propagates to the caller.
        checkClass(clazz);

        if (clazz.equals(User.class)) {
            return clazz.cast(com_ralvonor_mensajero_models_UserRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(LoginToken.class)) {
            return clazz.cast(com_ralvonor_mensajero_models_LoginTokenRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(ChatMessage.class)) {
            return clazz.cast(com_ralvonor_mensajero_models_ChatMessageRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // The superclass is taken unconditionally, so realmObject must be a proxy instance for the
        // class to resolve to User, LoginToken or ChatMessage. Each proxy is called with a
        // starting depth of 0, the caller's maxDepth and the shared cache.
        Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) realmObject.getClass().getSuperclass();
        if (clazz.equals(User.class)) {
            return (E) clazz.cast(com_ralvonor_mensajero_models_UserRealmProxy.createDetachedCopy((User) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(LoginToken.class)) {
            return (E) clazz.cast(com_ralvonor_mensajero_models_LoginTokenRealmProxy.createDetachedCopy((LoginToken) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(ChatMessage.class)) {
            return (E) clazz.cast(com_ralvonor_mensajero_models_ChatMessageRealmProxy.createDetachedCopy((ChatMessage) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> boolean isEmbedded(Class<E> clazz) {
        // None of the three model classes is embedded, so each returns false. A class outside the
        // three throws instead of returning false.
        if (clazz.equals(User.class)) {
            return false;
        } else if (clazz.equals(LoginToken.class)) {
            return false;
        } else if (clazz.equals(ChatMessage.class)) {
            return false;
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public <E extends RealmModel> void updateEmbeddedObject(Realm realm, E unmanagedSrc, E managedDst, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // managedDst's superclass is used, so it must be a proxy instance. Because none of the
        // three models is embedded, every known class ends in the not-embedded exception naming
        // its fully qualified class, and no update is ever performed.
        Class<? extends RealmModel> clazz = (Class<? extends RealmModel>) managedDst.getClass().getSuperclass();

        if (clazz.equals(User.class)) {
            throw getNotEmbeddedClassException("com.ralvonor.mensajero.models.User");
        } else if (clazz.equals(LoginToken.class)) {
            throw getNotEmbeddedClassException("com.ralvonor.mensajero.models.LoginToken");
        } else if (clazz.equals(ChatMessage.class)) {
            throw getNotEmbeddedClassException("com.ralvonor.mensajero.models.ChatMessage");
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    @Override
    public boolean transformerApplied() {
        // Returns a constant true. Nothing in this class changes it.
        return true;
    }
}
