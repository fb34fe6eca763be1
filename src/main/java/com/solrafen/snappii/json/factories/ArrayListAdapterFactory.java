/*
 * Supplies Gson with an adapter for any parameterized List type by looking up the adapter for its
 * element type and wrapping it in an ArrayListTypeAdapter.
 */
package com.solrafen.snappii.json.factories;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.solrafen.snappii.json.adapters.primitives.ArrayListTypeAdapter;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Factory to create list adapter.
 */
public class ArrayListAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> typeToken) {
        Class<? super T> rawType = typeToken.getRawType();
        Type type = typeToken.getType();
        if (List.class.isAssignableFrom(rawType) && (type instanceof ParameterizedType)) {
            // For List<String> the first type argument is String, so the String adapter is
            // fetched; a raw List fails the check above and gets null, leaving the type to Gson's
            // other factories.
            TypeAdapter<?> valueAdapter = gson.getAdapter(TypeToken.get(((ParameterizedType) type).getActualTypeArguments()[0]));
            return (TypeAdapter<T>) new ArrayListTypeAdapter(valueAdapter);
        }
        return null;
    }
}
