/*
 * Stand-in for Realm's RealmChangeListener (part of the in-memory io.realm stand-in, because realm's
 * native library can't load on the JVM).
 */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
