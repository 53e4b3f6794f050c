/*
 * Stand-in for Realm's RealmConfiguration (part of the in-memory io.realm stand-in, because realm's
 * native library can't load on the JVM). A configuration names its store; one built with
 * modules(module) uses the mediator io.realm.<module's simple name>Mediator, as Realm does.
 */
package io.realm;

import java.lang.reflect.Constructor;

import io.realm.annotations.RealmModule;
import io.realm.internal.RealmProxyMediator;

public class RealmConfiguration {

    final String name;
    final RealmProxyMediator mediator;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
        mediator = builder.module == null ? null : mediatorOf(builder.module);
    }

    private static RealmProxyMediator mediatorOf(Object module) {
        Class<?> moduleClass = module.getClass();
        if (!moduleClass.isAnnotationPresent(RealmModule.class)) {
            throw new IllegalArgumentException(moduleClass.getName() + " is not a RealmModule. Add @RealmModule to the class definition.");
        }
        String mediatorName = "io.realm." + moduleClass.getSimpleName() + "Mediator";
        try {
            Constructor<?> constructor = Class.forName(mediatorName).getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            return (RealmProxyMediator) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not find " + mediatorName, e);
        }
    }

    public static class Builder {
        private String name = "default.realm";
        private Object module;

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            name = filename;
            return this;
        }

        /** Kept for the callers; the in-memory store has no schema to migrate. */
        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) {
                throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            }
            return this;
        }

        public Builder modules(Object baseModule) {
            if (baseModule == null) {
                throw new IllegalArgumentException("A non-null module must be provided");
            }
            module = baseModule;
            return this;
        }

        /** Accepted; writes are allowed on every thread here. */
        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
