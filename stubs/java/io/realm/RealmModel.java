/*
 * Stand-in for Realm's RealmModel (part of the in-memory io.realm stand-in, because realm's native
 * library can't load on the JVM): the mark of a model class.
 */
package io.realm;

public interface RealmModel {
}
