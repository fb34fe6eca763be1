/*
 * Gives Gson a serializer chosen by the requested raw type, checking each supported type in turn.
 * Because isAssignableFrom is used, subclasses match too. Returning null tells Gson this factory
 * does not handle the type, so other factories are tried. Only the data source adapter receives
 * the Gson instance, which it needs to send nested parts through the same registrations.
 */
package com.solrafen.snappii.json.adapters.database;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceBindingSettings;
import com.solrafen.snappii.database.DataSourceCommonSettings;
import com.solrafen.snappii.database.DataSourceExternalDbSettings;
import com.solrafen.snappii.database.DataSourceWebServiceSettings;
import com.solrafen.snappii.database.relationship.Relationship;

public class DataSourceTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> clazz = type.getRawType();

        // If a class matches more than one listed type, the first matching check wins, so
        // reordering these branches can change which adapter is used.
        if (DataSource.class.isAssignableFrom(clazz)) {
            return (TypeAdapter<T>) new DataSourceTypeAdapter(gson);
        } else if (DataField.class.isAssignableFrom(clazz)) {
            return (TypeAdapter<T>) new DataFieldTypeAdapter();
        } else if (DataSourceCommonSettings.class.isAssignableFrom(clazz)) {
            return (TypeAdapter<T>) new CommonSettingsTypeAdapter();
        } else if (Relationship.class.isAssignableFrom(clazz)) {
            return (TypeAdapter<T>) new RelationshipTypeAdapter();
        } else if (DataSourceBindingSettings.class.isAssignableFrom(clazz)) {
            return (TypeAdapter<T>) new BindingSettingsTypeAdapter();
        } else if (DataSourceWebServiceSettings.class.isAssignableFrom(clazz)) {
            return (TypeAdapter<T>) new WebServiceSettingsTypeAdapter();
        } else if (DataSourceExternalDbSettings.class.isAssignableFrom(clazz)) {
            return (TypeAdapter<T>) new ExternalDbSettingsTypeAdapter();
        }

        return null;
    }
}
