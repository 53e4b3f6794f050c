/*
 * Stand-in for Realm's ImportFlag (part of the in-memory io.realm stand-in, because realm's native
 * library can't load on the JVM): only the type, which the module mediator passes on.
 */
package io.realm;

public enum ImportFlag {
}
