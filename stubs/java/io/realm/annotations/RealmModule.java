/*
 * Stand-in for Realm's @RealmModule (part of the in-memory io.realm stand-in, because realm's native
 * library can't load on the JVM): RealmConfiguration.Builder.modules accepts only classes that carry it.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {
    boolean library() default false;

    boolean allClasses() default false;
}
