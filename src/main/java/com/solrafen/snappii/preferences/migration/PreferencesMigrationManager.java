/*
 * Builds a migration object for a preferences object by reflection, loading a class named after
 * the preferences class from the migration package. Returns null when that class is missing or
 * can't be built, logging why.
 */
package com.solrafen.snappii.preferences.migration;

import android.content.Context;

import com.solrafen.snappii.preferences.VersionedPrefs;

import java.util.Locale;

import timber.log.Timber;

public class PreferencesMigrationManager {

    public static <T extends VersionedPrefs> PreferencesMigration<T> create(Context context, T prefs) {
        PreferencesMigration<T> migration = null;
        // The name is derived, not configured. For example, a preferences class named FooPrefs
        // maps to "<PreferencesMigration's package>.FooPrefsMigration".
        String migrationClassName = getMigrationClassName(prefs.getClass());
        ClassLoader classLoader = context.getClassLoader();

        try {
            // asSubclass throws ClassCastException if the loaded class doesn't extend
            // PreferencesMigration, which the second catch handles.
            Class<? extends PreferencesMigration> migrationClass = classLoader.loadClass(migrationClassName).asSubclass(PreferencesMigration.class);
            if (migrationClass != null) {
                // Needs a public no-argument constructor.
                migration = migrationClass.getConstructor().newInstance();
            }
        } catch (ClassNotFoundException e) {
            Timber.w("Migration class for" + migrationClassName + " not found");
        } catch (ClassCastException e) {
            Timber.e("Migration class " + migrationClassName + " has wrong type");
        } catch (NoSuchMethodException e) {
            Timber.e("Migration class " + migrationClassName + " doesn't have default constructor");
        } catch (IllegalAccessException e) {
            Timber.e("Constructor of migration class " + migrationClassName + " has wrong access modifier");
        } catch (Exception e) {
            Timber.e("Can not instantiate migration class " + migrationClassName);
        }

        return migration;
    }

    private static String getMigrationClassName(Class<?> prefsClass) {
        String packageName = PreferencesMigration.class.getPackage().getName();
        return String.format(Locale.US, "%s.%s%s", packageName, prefsClass.getSimpleName(), "Migration");
    }
}
