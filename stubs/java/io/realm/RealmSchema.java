/*
 * Stand-in for Realm's RealmSchema (part of the in-memory io.realm stand-in, because realm's native
 * library can't load on the JVM): the column info the module mediator builds for each of its classes.
 */
package io.realm;

import java.util.HashMap;
import java.util.Map;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmProxyMediator;

public class RealmSchema {

    private final Map<Class<? extends RealmModel>, ColumnInfo> columnInfos = new HashMap<>();

    RealmSchema(RealmProxyMediator mediator) {
        if (mediator != null) {
            OsSchemaInfo schemaInfo = new OsSchemaInfo(mediator.getExpectedObjectSchemaInfoMap().values());
            for (Class<? extends RealmModel> clazz : mediator.getModelClasses()) {
                columnInfos.put(clazz, mediator.createColumnInfo(clazz, schemaInfo));
            }
        }
    }

    ColumnInfo getColumnInfo(Class<? extends RealmModel> clazz) {
        return columnInfos.get(clazz);
    }
}
