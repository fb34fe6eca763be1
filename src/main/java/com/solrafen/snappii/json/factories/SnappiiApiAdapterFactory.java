/*
 * Gives Gson the project's BooleanAdapter for both primitive boolean and Boolean in API responses,
 * and declines every other type by returning null so Gson's remaining factories handle it.
 */
package com.solrafen.snappii.json.factories;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.json.adapters.primitives.BooleanAdapter;

/**
 * Adapter factory for API responses.
 */
public class SnappiiApiAdapterFactory implements TypeAdapterFactory {

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        if (boolean.class.isAssignableFrom(rawType) || Boolean.class.isAssignableFrom(rawType)) {
            // Nothing is cached here, so a fresh BooleanAdapter is built on every call.
            return (TypeAdapter<T>) new BooleanAdapter();
        }
        return null;
    }

}
