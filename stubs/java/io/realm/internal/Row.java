/*
 * Stand-in for Realm's Row (part of the in-memory io.realm stand-in, because realm's native library
 * can't load on the JVM): only the type; the store keeps objects, not rows.
 */
package io.realm.internal;

public interface Row {
}
