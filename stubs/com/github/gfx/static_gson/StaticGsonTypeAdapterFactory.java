package com.github.gfx.static_gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.InvocationTargetException;

/**
 * Stand-in for the StaticGson library's StaticGsonTypeAdapterFactory (not served here). For a type
 * Foo it hands out the project's generated Foo_StaticGsonTypeAdapter(Gson, TypeToken) from Foo's
 * package, and null (Gson goes on to its other adapters) when there is no such class.
 */
public class StaticGsonTypeAdapterFactory implements TypeAdapterFactory {

    public static StaticGsonTypeAdapterFactory newInstance() {
        return new StaticGsonTypeAdapterFactory();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<?> rawType = type.getRawType();
        Class<?> adapterClass;
        try {
            adapterClass = Class.forName(rawType.getName() + "_StaticGsonTypeAdapter", true,
                    rawType.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
            return (TypeAdapter<T>) adapterClass.getConstructor(Gson.class, TypeToken.class)
                    .newInstance(gson, type);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            throw new RuntimeException("cannot create " + adapterClass.getName(), e);
        }
    }
}
