/*
 * Exercises the Connect jobs (create a session, connect, disconnect, find connected games) against
 * a SignedInPlatform server that each test builds and closes. Every job answers through a
 * callback, so one Result class implementing all four callback interfaces stores whichever answer
 * arrives, and await polls until it is set. The helpers chain the jobs: connect first gets a
 * session code, turns it into an id token through ConnectRoutes, then connects with that token;
 * find and games read the list back. Failures arrive as XflagException values, and the tests
 * compare their numeric codes.
 */
package com.garnevo.skewer.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garnevo.platform.ConnectRoutes;
import com.garnevo.skewer.backup.SignedInPlatform;
import com.garnevo.skewer.connect.entity.ConnectedGame;
import com.garnevo.skewer.exception.XflagException;
import com.garnevo.skewer.unity.platformwrapper.XFlagControl;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest {
    private SignedInPlatform platform;
    /**
     * All helpers of a test share this one Connect, and JUnit builds a new test instance for each
     * test method, so every test starts with a fresh one.
     */
    private final Connect connect = new Connect();

    @Before
    public void setUp() throws Exception {
        platform = new SignedInPlatform();
        // Initialize has to run before any job so that the server and the signed-in user exist;
        // tearDown closes this same server.
        platform.initialize();
    }

    @After
    public void tearDown() {
        platform.server.close();
    }

    /** Takes whichever callback the call answers through. */
    static class Result implements CreateSessionCallback, ConnectCallback, DisconnectCallback, FindConnectedGamesCallback {
        /**
         * Volatile because the callback can run on another thread than the one polling in await;
         * null means "no answer yet".
         */
        volatile Object value;

        @Override
        public void onSuccess(String code) {
            value = code;
        }

        @Override
        public void onSuccess(String gameId, String gameUserId) {
            // Joins both ids so a test can compare a single string: game-1 and gu-7 give
            // "game-1/gu-7".
            value = gameId + "/" + gameUserId;
        }

        @Override
        public void onSuccess(ConnectedGame[] games) {
            value = games;
        }

        @Override
        public void onFail(XflagException e) {
            value = e;
        }

        Object await() throws InterruptedException {
            // Waits until some callback has stored a value; callers cast the result, so a failure
            // where a success was expected shows up as a ClassCastException.
            SignedInPlatform.await(() -> value != null);
            return value;
        }
    }

    private String session(String gameId) throws InterruptedException {
        Result session = new Result();
        connect.createSession(gameId, session);
        return (String) session.await();
    }

    private Object connect(String gameId, String gameUserId, long seconds, boolean force) throws Exception {
        Result connected = new Result();
        // Each connect uses a new session code; seconds sets the id token's lifetime, so -60 gives
        // a token that has already expired.
        connect.connect(ConnectRoutes.gameIdToken(platform.server, session(gameId), gameUserId, seconds), force, connected);
        return connected.await();
    }

    private Object find() throws InterruptedException {
        Result games = new Result();
        connect.findConnectedGames(games);
        return games.await();
    }

    private ConnectedGame[] games() throws InterruptedException {
        // Only for finds that are expected to succeed, because the cast fails on an
        // XflagException.
        return (ConnectedGame[]) find();
    }

    private static int code(Object failure) {
        // Only for answers that are failures; a success value makes the cast throw.
        return ((XflagException) failure).getCode();
    }

    @Test
    public void createSessionGivesACode() throws Exception {
        // A session code here is eight characters long.
        assertEquals(8, session("game-1").length());
    }

    @Test
    public void connectKeepsTheConnection() throws Exception {
        assertEquals("game-1/gu-7", connect("game-1", "gu-7", 60, false));
        // The connection stays: the list read afterwards holds the same game user id.
        assertEquals("gu-7", games()[0].getGameUserId());
    }

    @Test
    public void disconnectDropsTheConnection() throws Exception {
        connect("game-1", "gu-7", 60, false);
        Result disconnected = new Result();
        connect.disconnect("game-1", disconnected);
        // Disconnect answers through the one-string onSuccess with the game id alone, and the list
        // is empty afterwards.
        assertEquals("game-1", disconnected.await());
        assertEquals(0, games().length);
    }

    @Test
    public void findConnectedGamesListsTheKeptConnections() throws Exception {
        connect("game-1", "gu-7", 60, false);
        connect("game-2", "gu-8", 60, false);
        ConnectedGame[] games = games();
        assertEquals(2, games.length);
        for (ConnectedGame game : games) {
            // The order of the list is not assumed; each entry's user id is checked against the
            // game it belongs to.
            assertEquals(game.getGameId().equals("game-1") ? "gu-7" : "gu-8", game.getGameUserId());
            assertNotNull(game.getConnectedAt());
        }
    }

    @Test
    public void errorsOfTheApiReachTheCallerAsCodes() throws Exception {
        Result disconnected = new Result();
        connect.disconnect("game-1", disconnected);
        // Disconnecting a game that was never connected gives 301; a connect with an already
        // expired id token gives 303.
        assertEquals(301, code(disconnected.await()));
        assertEquals(303, code(connect("game-1", "gu-7", -60, false)));
        String code = session("game-1");
        Result first = new Result();
        // The same session code is used twice: the first connect succeeds and the second gets 302,
        // so a code works only once.
        connect.connect(ConnectRoutes.gameIdToken(platform.server, code, "gu-7", 60), false, first);
        assertEquals("game-1/gu-7", first.await());
        Result reused = new Result();
        connect.connect(ConnectRoutes.gameIdToken(platform.server, code, "gu-7", 60), false, reused);
        assertEquals(302, code(reused.await()));

        // As another user, connecting a game user id that is already held gives 304; the same call
        // with force set to true succeeds.
        platform.signIn("user-2");
        assertEquals(304, code(connect("game-1", "gu-7", 60, false)));
        assertEquals("game-1/gu-7", connect("game-1", "gu-7", 60, true));

        // When the server refuses the user, find fails with 104, and the sign-in state is cleared
        // as a side effect.
        ConnectRoutes.forbiddenUser = true;
        assertEquals(104, code(find()));
        assertFalse(XFlagControl.checkSignInFromUnity());
    }

    @Test
    public void connectExceptionMapsErrorBodiesAndStatuses() {
        // Each error name in the body has its own code; an unknown name falls to 305, and a body
        // with no error field gives 3.
        String[][] cases = {{"not_connected", "301"}, {"session_expired", "302"}, {"id_token_expired", "303"},
                {"duplicate_game_user_id", "304"}, {"other", "305"}};
        for (String[] c : cases) {
            assertEquals(c[1], String.valueOf(XflagConnectException.fromErrorResponse(body("{\"error\":\"" + c[0] + "\"}")).getCode()));
        }
        assertEquals(3, XflagConnectException.fromErrorResponse(body("{}")).getCode());

        final List<Integer> codes = new ArrayList<>();
        // Records every failure code in call order, so the list at the end follows the four calls
        // below.
        ConnectApiCallback<Object> callback = new ConnectApiCallback<Object>(e -> codes.add(e.getCode())) {
            @Override
            public void onSuccess(retrofit2.Call<Object> call, Response<Object> response) {
            }
        };
        // A 500 with not_connected gives 305, while a 400 with the same body gives 301, so the
        // error name is only read for some statuses.
        callback.onResponse(null, Response.error(500, body("{\"error\":\"not_connected\"}")));
        callback.onResponse(null, Response.error(400, body("{\"error\":\"not_connected\"}")));
        // A transport failure gives 2 and leaves the signed-in state as it was.
        callback.onFailure(null, new IOException());
        assertTrue(XFlagControl.checkSignInFromUnity());
        // A 403 with invalid_user gives 104 and also signs the user out, which is why the next
        // check is false.
        callback.onResponse(null, Response.error(403, body("{\"error\":\"invalid_user\"}")));
        assertFalse(XFlagControl.checkSignInFromUnity());
        assertEquals("[305, 301, 2, 104]", codes.toString());
    }

    private static ResponseBody body(String json) {
        // Wraps JSON text as an application/json body for fromErrorResponse and Response.error.
        return ResponseBody.create(MediaType.parse("application/json"), json);
    }
}
