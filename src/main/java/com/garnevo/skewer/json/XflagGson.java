/*
 * Builds two shared Gson instances that differ in how they encode Date. TOKEN_GSON writes dates as
 * whole epoch seconds and writes SignatureAlgorithm values by their short name. API_GSON writes
 * dates as ISO 8601 text with a numeric zone offset and backs the Retrofit converter factory. Both
 * also register the static_gson type adapter factory alongside their per-type adapters.
 */
package com.garnevo.skewer.json;

import android.support.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.garnevo.skewer.token.SignatureAlgorithm;
import com.github.gfx.static_gson.StaticGsonTypeAdapterFactory;

import java.lang.reflect.Type;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.converter.gson.GsonConverterFactory;

public class XflagGson {

    /**
     * Dates here go through EpochMilliAdapter, so they appear on the wire as whole seconds, not
     * milliseconds.
     */
    public final static Gson TOKEN_GSON = new GsonBuilder()
            .registerTypeAdapterFactory(StaticGsonTypeAdapterFactory.newInstance())
            .registerTypeAdapter(Date.class, new EpochMilliAdapter())
            .registerTypeAdapter(SignatureAlgorithm.class, new SignatureAlgorithmAdapter())
            .create();

    @Keep
    public final static Gson API_GSON = new GsonBuilder()
            .registerTypeAdapterFactory(StaticGsonTypeAdapterFactory.newInstance())
            .registerTypeAdapter(Date.class, new Iso8601Adapter())
            .create();

    /**
     * Each call wraps the same API_GSON instance, so every Retrofit service built from it shares
     * the ISO 8601 date handling.
     */
    public static GsonConverterFactory getConverterFactory() {
        return GsonConverterFactory.create(API_GSON);
    }

    static class SignatureAlgorithmAdapter implements JsonDeserializer<SignatureAlgorithm>,
            JsonSerializer<SignatureAlgorithm> {

        @Override
        public SignatureAlgorithm deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return deserializeAlgorithm(json, typeOfT, context);
        }

        @Override
        public JsonElement serialize(SignatureAlgorithm src, Type typeOfSrc, JsonSerializationContext context) {
            return serializeAlgorithm(src, typeOfSrc, context);
        }

        public JsonElement serializeAlgorithm(SignatureAlgorithm src, Type typeOfSrc,
                                       JsonSerializationContext context) {
            return src == null ? null : new JsonPrimitive(src.getShortName());
        }

        /**
         * Reads the element as a string and maps it back with fromShortName. An unknown name
         * raises NoSuchAlgorithmException, which is rethrown as JsonParseException so Gson aborts
         * the whole parse.
         */
        public SignatureAlgorithm deserializeAlgorithm(JsonElement json, Type typeOfT,
                                                       JsonDeserializationContext context)
                throws JsonParseException {
            try {
                return json == null ? null : SignatureAlgorithm.fromShortName
                        (json.getAsString());
            } catch (NoSuchAlgorithmException e) {
                throw new JsonParseException(e);
            }
        }
    }

    public static class Iso8601Adapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            // The Z in the pattern writes a numeric offset without a colon. A new SimpleDateFormat
            // is built on each call because that class is not thread-safe.
            return src == null ? null : new JsonPrimitive(new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(src));
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Text that does not match the pattern yields a null Date instead of an exception, so
            // a malformed field becomes null and parsing continues.
            try {
                return json == null ? null : new SimpleDateFormat(
                        "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(json.getAsString());
            } catch (ParseException e) {
                return null;
            }
        }
    }

    public static class EpochMilliAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

        @Override
        public JsonElement serialize(Date src, Type typeOfSrc,
                                       JsonSerializationContext context) {
            // Truncates to whole seconds. A Date at 1,500 ms is written as 1, and reading 1 back
            // gives 1,000 ms, so sub-second precision is lost on a round trip.
            return src == null ? null
                    : new JsonPrimitive(TimeUnit.MILLISECONDS.toSeconds(src.getTime()));
        }

        @Override
        public Date deserialize(JsonElement json, Type typeOfT,
                                JsonDeserializationContext context)
                throws JsonParseException {
            // The JSON value is taken as seconds and scaled to milliseconds. A non-numeric value
            // makes getAsLong throw.
            return json == null ? null : new Date(TimeUnit.SECONDS.toMillis(json.getAsLong()));
        }
    }
}
