/*
 * Maps a fixed set of config classes to custom Gson adapters and memoizes the result per raw
 * class. create first checks the cache, then runs getTypeAdapter's chain of isAssignableFrom tests
 * and stores any non-null adapter so later lookups of that class skip the chain. Types that match
 * nothing return null, which Gson treats as this factory declining, and they are not cached.
 */
package com.solrafen.snappii.json.factories;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.config.NavigationSettings;
import com.solrafen.snappii.config.controls.AdvancedLabel;
import com.solrafen.snappii.config.controls.MultiTabControl;
import com.solrafen.snappii.config.controls.MultiplePhotoInput;
import com.solrafen.snappii.config.themes.NavigationTheme;
import com.solrafen.snappii.config.themes.common.Color;
import com.solrafen.snappii.json.adapters.common.NavigationSettingsTypeAdapter;
import com.solrafen.snappii.json.adapters.controls.AdvancedLabelTypeAdapter;
import com.solrafen.snappii.json.adapters.controls.MultiTabTypeAdapter;
import com.solrafen.snappii.json.adapters.controls.MultiplePhotoInputTypeAdapter;
import com.solrafen.snappii.json.adapters.primitives.BooleanAdapter;
import com.solrafen.snappii.json.adapters.themes.ColorTypeAdapter;
import com.solrafen.snappii.json.adapters.themes.NavigationThemeTypeAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter factory for config serialization and deserialization.
 */
public class ConfigAdapterFactory implements TypeAdapterFactory {

    /**
     * Keyed by raw class only, so all generic forms of one class share an entry; entries live as
     * long as this factory, so adapters built with the first Gson are reused for any later Gson
     * that uses the same factory.
     */
    private Map<Class<?>, TypeAdapter<?>> serializersCache = new HashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        if (serializersCache.containsKey(rawType)) {
            return (TypeAdapter<T>) serializersCache.get(rawType);
        }
        TypeAdapter<T> typeAdapter = getTypeAdapter(gson, rawType);
        if (typeAdapter != null) {
            serializersCache.put(rawType, typeAdapter);
        }
        return typeAdapter;
    }

    @SuppressWarnings("unchecked")
    private <T> TypeAdapter<T> getTypeAdapter(Gson gson, Class<?> rawType) {
        // Checks run top to bottom and the first match wins; because isAssignableFrom is used, a
        // subclass of Color, for example, also receives a ColorTypeAdapter. The boolean test
        // covers both the primitive and its box.
        if (boolean.class.isAssignableFrom(rawType) || Boolean.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new BooleanAdapter();
        } else
            if (Color.class.isAssignableFrom(rawType)) {
                return (TypeAdapter<T>) new ColorTypeAdapter();
            } else
                if (AdvancedLabel.class.isAssignableFrom(rawType)) {
                    return (TypeAdapter<T>) new AdvancedLabelTypeAdapter(gson);
                } else
                    if (MultiTabControl.class.isAssignableFrom(rawType)) {
                        return (TypeAdapter<T>) new MultiTabTypeAdapter(gson);
                    } else
                        if (NavigationSettings.class.isAssignableFrom(rawType)) {
                            return (TypeAdapter<T>) new NavigationSettingsTypeAdapter();
                        } else
                            if (NavigationTheme.class.isAssignableFrom(rawType)) {
                                return (TypeAdapter<T>) new NavigationThemeTypeAdapter(gson);
                            } else
                            if (MultiplePhotoInput.class.isAssignableFrom(rawType)) {
                                return (TypeAdapter<T>) new MultiplePhotoInputTypeAdapter(gson);
                            } else {
                                // create does not store null, so an unmatched class runs this
                                // whole chain again on every lookup.
                                return null;
                            }
    }

}
