/*
 * Picks a serializer for form value objects, handing each one the UniversalForm given at
 * construction and some of them the Gson instance too. create consults a per-factory cache keyed
 * by raw class before walking getTypeAdapter's chain, and caches only non-null results. Because
 * the form is fixed per factory, values meant to be written against a different form need a
 * different factory and Gson instance.
 */
package com.solrafen.snappii.json.factories;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.json.adapters.values.SBooleanValueSerializer;
import com.solrafen.snappii.json.adapters.values.SCodeValueSerializer;
import com.solrafen.snappii.json.adapters.values.SFileValueSerializer;
import com.solrafen.snappii.json.adapters.values.SFormValueSerializer;
import com.solrafen.snappii.json.adapters.values.SLocationValueSerializer;
import com.solrafen.snappii.json.adapters.values.SPhotoSetValueSerializer;
import com.solrafen.snappii.json.adapters.values.STableInputValueSerializer;
import com.solrafen.snappii.json.adapters.values.STableSelectionValueSerializer;
import com.solrafen.snappii.json.adapters.values.SValueSerializer;
import com.solrafen.snappii.json.adapters.values.SVideoValueSerializer;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SPhotoSetValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableSelectionValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SVideoValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter factory for SValue serialization.
 */
public class SValueToJsonFactory implements TypeAdapterFactory {

    /**
     * Entries are never removed, so a class's serializer, along with the form and Gson it
     * captured, is reused for the life of this factory.
     */
    private Map<Class<?>, TypeAdapter<?>> serializersCache = new HashMap<>();
    /**
     * Shared by every serializer this factory creates, so all of them are built against the same
     * form.
     */
    private final UniversalForm formControl;

    public SValueToJsonFactory(UniversalForm formControl) {
        this.formControl = formControl;
    }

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
        // First match wins: each test uses isAssignableFrom, so a subclass of SCodeValue is
        // handled by SCodeValueSerializer, and the order of these tests decides which serializer a
        // class gets when it is assignable to more than one of the listed classes.
        if (SCodeValue.class.isAssignableFrom(rawType)) {
            return (TypeAdapter<T>) new SCodeValueSerializer(formControl);
        } else
            if (SLocationValue.class.isAssignableFrom(rawType)) {
                return (TypeAdapter<T>) new SLocationValueSerializer(formControl);
            } else
                if (SVideoValue.class.isAssignableFrom(rawType)) {
                    return (TypeAdapter<T>) new SVideoValueSerializer(formControl);
                } else
                    if (STableInputValue.class.isAssignableFrom(rawType)) {
                        // Only the table input, table selection and form serializers also receive
                        // the Gson instance; the rest get just the form.
                        return (TypeAdapter<T>) new STableInputValueSerializer(formControl, gson);
                    } else
                        if (STableSelectionValue.class.isAssignableFrom(rawType)) {
                            return (TypeAdapter<T>) new STableSelectionValueSerializer(formControl, gson);
                        } else
                            if (SBooleanValue.class.isAssignableFrom(rawType)) {
                                return (TypeAdapter<T>) new SBooleanValueSerializer(formControl);
                            } else
                                if (SFileValue.class.isAssignableFrom(rawType)) {
                                    return (TypeAdapter<T>) new SFileValueSerializer(formControl);
                                } else
                                    if (SFormValue.class.isAssignableFrom(rawType)) {
                                        return (TypeAdapter<T>) new SFormValueSerializer(formControl, gson);
                                    } else
                                        if (SPhotoSetValue.class.isAssignableFrom(rawType)) {
                                            return (TypeAdapter<T>) new SPhotoSetValueSerializer(formControl);
                                        } else
                                            if (SValue.class.isAssignableFrom(rawType)) {
                                                return (TypeAdapter<T>) new SValueSerializer(formControl);
                                            } else {
                                                // Any other class yields null, which Gson reads as
                                                // this factory declining; such classes are not
                                                // cached and are rechecked on each lookup.
                                                return null;
                                            }
    }

}
