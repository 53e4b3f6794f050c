/*
 * Stand-in for Realm's RealmList (part of the in-memory io.realm stand-in, because realm's native
 * library can't load on the JVM): a list field of a model; the store keeps its own managed copy.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> implements OrderedRealmCollection<E> {

    transient boolean managed;

    public RealmList() {
    }

    /** Throws IndexOutOfBoundsException when the list is empty. */
    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return get(0);
    }

    @Override
    public boolean isManaged() {
        return managed;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
