/*
 * Stand-in for Realm's OsObjectSchemaInfo (part of the in-memory io.realm stand-in, because realm's
 * native library can't load on the JVM): the stored name of one model class.
 */
package io.realm.internal;

public class OsObjectSchemaInfo {

    private final String className;

    public OsObjectSchemaInfo(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
