/*
 * Checks the two shared Gson instances in XflagGson. TOKEN_GSON writes dates as whole epoch
 * seconds and accepts only HS256 in a token header. API_GSON writes dates as ISO 8601 text with a
 * numeric zone offset. The second test loads each entity class by name and checks three things:
 * that the adapter in use is the generated one named after the class, that unknown keys are
 * skipped when reading, and that fields which were never set are left out when writing.
 */
package com.garnevo.skewer.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garnevo.skewer.token.XflagTokenHeader;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class XflagGsonTest {

    @Test
    public void tokenDatesAreEpochSecondsAndAlgorithmShortNameApiDatesAreIso8601() throws Exception {
        // Milliseconds are dropped, not rounded: 1700000000999 ms is written as 1700000000, and
        // reading it back gives 1700000000000.
        assertEquals("1700000000", XflagGson.TOKEN_GSON.toJson(new Date(1700000000999L)));
        assertEquals(1700000000000L, XflagGson.TOKEN_GSON.fromJson("1700000000", Date.class).getTime());
        assertEquals("HS256", XflagGson.TOKEN_GSON.fromJson("{\"alg\":\"HS256\"}", XflagTokenHeader.class)
                .getAlgorithmName());
        // Any algorithm other than HS256 is refused while reading, so an unsupported header never
        // becomes an XflagTokenHeader.
        try {
            XflagGson.TOKEN_GSON.fromJson("{\"alg\":\"RS256\"}", XflagTokenHeader.class);
            fail("an unknown algorithm was read");
        } catch (JsonParseException expected) {
            // only HS256 is known
        }

        Date date = new Date(1700000000000L);
        // The expected text is formatted in the JVM's default zone, so the check holds in any
        // zone; Z in the pattern writes an offset such as +0000.
        String iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(date);
        assertEquals("\"" + iso + "\"", XflagGson.API_GSON.toJson(date));
        // Reading honours the offset: 22:13:20 at +0000 on that day is 1700000000000 ms.
        assertEquals(date, XflagGson.API_GSON.fromJson("\"2023-11-14T22:13:20+0000\"", Date.class));
    }

    @Test
    public void eachStaticAdapterRoundTripsItsKeys() throws Exception {
        String[][] cases = {
                {"com.garnevo.skewer.token.ApiTokenClaim", "{\"iss\":\"a\",\"sub\":\"b\",\"aud\":\"c\",\"iat\":1700000000,"
                        + "\"exp\":1700000900,\"request_hash\":\"h\",\"token_id\":\"t\",\"origin_client_id\":\"o\"}"},
                {"com.garnevo.skewer.token.entity.EvToken", "{\"ev_token\":\"e\"}"},
                {"com.garnevo.account.shared.jwt.XflagAccountClaim", "{\"iss\":\"a\",\"sub\":\"b\",\"aud\":\"c\","
                        + "\"iat\":1700000000,\"exp\":1700000900,\"code_verifier\":\"v\",\"jti\":\"j\"}"},
                {"com.garnevo.skewer.account.XflagAccount", "{\"iss\":\"a\",\"sub\":\"b\",\"aud\":\"c\",\"iat\":1700000000,"
                        + "\"exp\":1700000900,\"scopes\":[\"s1\",\"s2\"],\"token_id\":\"t\",\"token_secret\":\"k\","
                        + "\"login_email\":\"m\",\"login_phone_number\":\"p\",\"origin_client_id\":\"o\",\"jti\":\"j\"}"},
                {"com.garnevo.skewer.account.internal.jwt.ExchangeTokenResponse", "{\"token_type\":\"Bearer\",\"id_token\":\"x.y.z\"}"},
                {"com.garnevo.skewer.backup.BackupUrl", "{\"request_url\":\"http://127.0.0.1/u\",\"user_id\":\"u\"}"},
                {"com.garnevo.skewer.backup.BackupNotifyResponse", "{\"user_id\":\"u\"}"},
                {"com.garnevo.skewer.connect.entity.Session", "{\"code\":\"c\"}"},
                {"com.garnevo.skewer.connect.entity.DisconnectGame", "{\"game_id\":\"g\"}"},
                {"com.garnevo.skewer.connect.entity.ConnectedGame", "{\"game_id\":\"g\",\"game_user_id\":\"u\",\"connected_at\":\"t\"}"},
                {"com.garnevo.skewer.connect.entity.ConnectedGameList", "{\"games\":[{\"game_id\":\"g\"},{\"game_user_id\":\"u\"}]}"},
        };
        // In the ConnectedGameList sample, each list entry lacks one key, which checks that absent
        // fields are also left out inside nested objects.
        for (String[] c : cases) {
            Class<?> type = Class.forName(c[0]);
            // Samples that carry iat are token claims and use TOKEN_GSON, which matches their
            // numeric iat and exp; all other samples use API_GSON.
            Gson gson = c[1].contains("\"iat\"") ? XflagGson.TOKEN_GSON : XflagGson.API_GSON;
            // The class name is passed as the message, so a failure names the class it came from.
            assertEquals(c[0], type.getSimpleName() + "_StaticGsonTypeAdapter",
                    gson.getAdapter(type).getClass().getSimpleName());
            // an unknown key is skipped, and absent keys stay out of the output
            String input = "{\"unknown\":{\"n\":[1]}," + c[1].substring(1, c[1].length() - 1) + "}";
            // The unknown key holds a nested object and array, so skipping it has to consume a
            // whole value; the output must equal the sample exactly, including its key order.
            assertEquals(c[0], c[1], gson.toJson(gson.fromJson(input, type)));
            assertEquals(c[0], "{}", gson.toJson(gson.fromJson("{}", type)));
        }
    }
}
