/*
 * Stand-in for Realm's RealmQuery (part of the in-memory io.realm stand-in, because realm's native
 * library can't load on the JVM): filters and sorts the rows of one class of the store.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class RealmQuery<E extends RealmModel> {

    private interface Condition {
        boolean matches(Object value);
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Condition> conditions = new ArrayList<>();
    private Field sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalTo(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String fieldName, final String value, final Case casing) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object field) {
                if (value == null || field == null) {
                    return value == field;
                }
                return casing == Case.INSENSITIVE ? value.equalsIgnoreCase(field.toString()) : value.equals(field);
            }
        });
    }

    /**
     * A field that is not a number never matches here, and equalTo with a String or contains
     * likewise just fails on a field of another type, while Realm rejects a query whose value does
     * not fit the field's type with IllegalArgumentException.
     */
    public RealmQuery<E> equalTo(String fieldName, final Long value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object field) {
                if (value == null || field == null) {
                    return value == field;
                }
                return field instanceof Number && ((Number) field).longValue() == value;
            }
        });
    }

    public RealmQuery<E> lessThan(String fieldName, final long value) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object field) {
                return field instanceof Number && ((Number) field).longValue() < value;
            }
        });
    }

    public RealmQuery<E> contains(String fieldName, final String value, final Case casing) {
        return add(fieldName, new Condition() {
            @Override
            public boolean matches(Object field) {
                if (!(field instanceof String) || value == null) {
                    return false;
                }
                return casing == Case.INSENSITIVE
                        ? ((String) field).toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                        : ((String) field).contains(value);
            }
        });
    }

    /** Nulls sort first in ascending order, last in descending order. */
    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        this.sortField = Realm.field(clazz, fieldName);
        this.sortOrder = sortOrder;
        return this;
    }

    /** Live results: they run this query again after each change of the store. */
    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, this);
    }

    /** The first match, or null when nothing matches. */
    public E findFirst() {
        List<E> rows = find();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private RealmQuery<E> add(String fieldName, Condition condition) {
        fields.add(Realm.field(clazz, fieldName));
        conditions.add(condition);
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    List<E> find() {
        realm.checkOpen();
        List<E> found = new ArrayList<>();
        rows:
        for (Object row : realm.rows(clazz)) {
            for (int i = 0; i < conditions.size(); i++) {
                if (!conditions.get(i).matches(Realm.read(fields.get(i), row))) {
                    continue rows;
                }
            }
            found.add((E) row);
        }
        if (sortField != null) {
            Collections.sort(found, new Comparator<E>() {
                @Override
                public int compare(E a, E b) {
                    Comparable x = (Comparable) Realm.read(sortField, a);
                    Comparable y = (Comparable) Realm.read(sortField, b);
                    int order = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                    return sortOrder == Sort.DESCENDING ? -order : order;
                }
            });
        }
        return found;
    }
}
