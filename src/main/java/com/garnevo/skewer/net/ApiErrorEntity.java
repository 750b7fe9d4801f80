/*
 * Turns an HTTP error response body into an immutable error record. ResponseBody2Entity first
 * copies the body into a fresh ResponseBody, then parses the copy as JSON into a Builder whose
 * fields become the final ApiErrorEntity. Failures become codes instead of exceptions: 2 when
 * reading fails and 3 when the text is not JSON, with the exception kept as cause.
 */
package com.garnevo.skewer.net;

import okhttp3.ResponseBody;

import android.support.annotation.Keep;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class ApiErrorEntity {

    private static final String TAG = "ApiErrorEntity";

    public final int code;
    public final String error;
    public final String description;
    public final Throwable cause;
    public final String clientId;
    public final String userId;
    public final String tokenId;
    public final String userMessage;

    /**
     * True only when reading or parsing failed, since cause is set only in the IOException and
     * JSONException paths.
     */
    public boolean isHandleError() {
        return cause != null;
    }

    ApiErrorEntity(Builder builder) {
        this.code = builder.code;
        this.error = builder.error;
        this.description = builder.description;
        this.cause = builder.cause;
        this.clientId = builder.clientId;
        this.userId = builder.userId;
        this.tokenId = builder.tokenId;
        this.userMessage = builder.userMessage;
    }

    @Deprecated
    public static ApiErrorEntity fromResponse(ResponseBody responseBody, Message2Code
            message2Code) {
        return new ResponseBody2Entity().fromResponse(responseBody, message2Code);
    }

    /**
     * Parsing reads from the copy, so the original source keeps its buffered bytes for any later
     * reader.
     */
    private static ResponseBody cloneErrorBody
            (ResponseBody responseBody) throws IOException {
        // Reads the whole body into the buffer first; the clone copies only what is buffered.
        responseBody.source().request(Long.MAX_VALUE);
        return ResponseBody.create(responseBody.contentType(), responseBody.source
                ().buffer().clone().readByteString());
    }

    static class Builder {

        int code;
        String error;
        String description;
        Throwable cause;
        String clientId;
        String userId;
        String tokenId;
        String userMessage;

        ApiErrorEntity build() {
            return new ApiErrorEntity(this);
        }
    }

    public interface Message2Code {

        int fromString(String message);
    }

    public static class ResponseBody2Entity {

        /**
         * An IOException while buffering the body produces code 2 with every other field left
         * unset.
         */
        public ApiErrorEntity fromResponse(ResponseBody
                                                   responseBody,
                                           Message2Code message2Code) {
            try {
                return parseErrorBody(cloneErrorBody(responseBody), message2Code);
            } catch (IOException e) {
                Builder builder = new Builder();
                builder.code = 2;
                builder.cause = e;
                return builder.build();
            }
        }

        ApiErrorEntity parseErrorBody(ResponseBody responseBody, Message2Code
                message2Code) {
            Builder builder = new Builder();
            try {
                String errorString = responseBody.string();
                JSONObject errorJson = new JSONObject(errorString);
                // optString with a null fallback leaves keys that are absent from the JSON as null
                // rather than empty strings.
                builder.clientId = errorJson.optString("client_id", null);
                builder.userId = errorJson.optString("user_id", null);
                builder.tokenId = errorJson.optString("token_id", null);
                String error = errorJson.optString("error", null);
                builder.error = error;
                builder.description = errorJson.optString("error_description", null
                );
                builder.userMessage = errorJson.optString("user_message", null);
                // fromString receives null when the error key is absent. Its result becomes the
                // code unchanged, so on this path the mapping alone decides the code.
                builder.code = message2Code.fromString(error);
            } catch (IOException e) {
                builder.code = 2;
                builder.cause = e;
            } catch (JSONException e) {
                builder.code = 3;
                builder.cause = e;
            }
            return builder.build();
        }
    }
}
