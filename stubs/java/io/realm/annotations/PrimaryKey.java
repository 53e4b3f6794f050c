/*
 * Stand-in for Realm's @PrimaryKey (part of the in-memory io.realm stand-in, because realm's native
 * library can't load on the JVM): copyToRealmOrUpdate upserts by the field it marks.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
