/*
 * Stand-in for Realm's OrderedRealmCollection (part of the in-memory io.realm stand-in, because
 * realm's native library can't load on the JVM).
 */
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {

    boolean isManaged();

    boolean isValid();
}
