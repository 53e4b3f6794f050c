/*
 * Stand-in for Realm's ColumnInfo (part of the in-memory io.realm stand-in, because realm's native
 * library can't load on the JVM): the schema entry of one model class.
 */
package io.realm.internal;

public abstract class ColumnInfo {

    protected ColumnInfo(OsObjectSchemaInfo objectSchemaInfo) {
        if (objectSchemaInfo == null) {
            throw new IllegalArgumentException("The class is missing from the schema");
        }
    }
}
