/*
 * Stand-in for Realm's RealmObject (part of the in-memory io.realm stand-in, because realm's native
 * library can't load on the JVM): the base of the model classes. It holds no fields, so Gson and the
 * store see only the model's own.
 */
package io.realm;

public abstract class RealmObject implements RealmModel {
}
