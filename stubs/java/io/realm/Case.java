/*
 * Stand-in for Realm's Case (part of the in-memory io.realm stand-in, because realm's native library
 * can't load on the JVM).
 */
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
