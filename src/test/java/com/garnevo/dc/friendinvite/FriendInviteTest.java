/*
 * Drives the friend-invite flow under Robolectric. The game activity calls a FriendInvite
 * launcher, and the intent it starts is used to build a FriendInviteActivity; the test then checks
 * what that activity starts or sends to Unity. A fake provider, registered under the contacts
 * authority, answers every contacts query. Recorded Unity messages are cleared before each test,
 * so the list assertions see only that test's sends. The contacts permission is granted only
 * inside invite, so a test that skips that helper sees the refusal path.
 */
package com.garnevo.dc.friendinvite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.garnevo.dc.DcUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FriendInviteTest {
    /** The contacts provider of the run: one contact (id 7) with a phone row and an email row. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Routing is by URI path, and the checks run in order: "/contacts/7" is tested before
         * "/contacts" because the second is a prefix of the first. Any other contact id gets a
         * cursor with no rows. A path containing "phones" gets a name holding a quote and a
         * backslash, so the escaping can be checked. Every other path, such as the email lookup,
         * gets the single email row.
         */
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            String path = uri.getPath();
            if (path.startsWith("/contacts/7")) return rows(new String[]{ContactsContract.Contacts._ID}, "7");
            if (path.startsWith("/contacts")) return rows(new String[]{ContactsContract.Contacts._ID});
            if (path.contains("phones")) return rows(new String[]{"display_name", "data1"}, "Ann \"A\" \\ B", "0901234");
            return rows(new String[]{"data1"}, "ann@example.com");
        }
        /**
         * With no row values the cursor has its columns but zero rows, which is how an unknown
         * contact shows up as an empty result.
         */
        private static Cursor rows(String[] columns, Object... row) {
            MatrixCursor cursor = new MatrixCursor(columns);
            if (row.length > 0) cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Activity game;

    @Before
    public void setUp() {
        UnityPlayer.clearMessages();
        // This set-up activity is the one every launcher is handed, and the one whose started
        // intents are read back.
        game = Robolectric.buildActivity(DcUnityPlayerActivity.class).setup().get();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /**
     * Grants READ_CONTACTS first and then runs the launcher. It takes the intent the game started
     * and only creates a FriendInviteActivity from it. Tests then read the next activity that this
     * invite activity started.
     */
    private FriendInviteActivity invite(Runnable launch) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        launch.run();
        Intent started = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(FriendInviteActivity.class, started).create().get();
    }

    @Test
    public void withoutContactsPermissionNothingStarts() {
        // The permission was never granted here, so the launcher reports error 1 to Unity and
        // starts nothing.
        FriendInvite.launchActivityForMail(game, "a@b.c", "t", "m");
        assertEquals(Arrays.asList("FriendInviteList.ShowErrorDialog(1)"), UnityPlayer.sentMessages());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void pickedContactGoesToUnityAsEscapedJson() {
        FriendInviteActivity activity = invite(() -> FriendInvite.launchActivityForContacts(game));
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        activity.onActivityResult(FriendInviteDefine.FRIEND_INVITE_PICK_CONTACT, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // The name Ann "A" \ B arrives with its quote escaped as \" and its backslash as \\. The
        // phone and email come from the provider's rows for contact 7, in the order friend_name,
        // phone_number, email.
        assertEquals(Arrays.asList("FriendInviteList.AddFriendCallBack({ \"friend_name\" : \"Ann \\\"A\\\" \\\\ B\" ,"
                + " \"phone_number\" : \"0901234\" , \"email\" : \"ann@example.com\"})"), UnityPlayer.sentMessages());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickThatFindsNoRowSendsError4() {
        FriendInviteActivity activity = invite(() -> FriendInvite.launchActivityForContacts(game));
        // Id 8 matches "/contacts" but not "/contacts/7", so the cursor is empty and the activity
        // reports error 4.
        activity.onActivityResult(FriendInviteDefine.FRIEND_INVITE_PICK_CONTACT, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "8")));
        assertEquals(Arrays.asList("FriendInviteList.ShowErrorDialog(4)"), UnityPlayer.sentMessages());
    }

    @Test
    public void mailOpensAChooserOverMailto() {
        FriendInviteActivity activity = invite(() -> FriendInvite.launchActivityForMail(game, "ann@example.com", "Join", "Play"));
        // The started intent is a chooser, and the actual mail intent travels inside it as
        // EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("ann@example.com", mail.getData().getSchemeSpecificPart());
        assertEquals("Join", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void smsOpensAChooserOverSmsAndAnEmptyAddressSendsError5() {
        FriendInviteActivity activity = invite(() -> FriendInvite.launchActivityForSMS(game, "0901234", "Play"));
        Intent sms = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The number becomes the scheme-specific part of an sms: URI, and the text goes in the
        // "sms_body" extra.
        assertEquals("sms:0901234", sms.getData().toString());
        assertEquals("Play", sms.getStringExtra("sms_body"));
        FriendInviteActivity empty = invite(() -> FriendInvite.launchActivityForSMS(game, "", "Play"));
        // The whole list holds only error 5, which shows the first, valid SMS invite sent nothing
        // to Unity.
        assertEquals(Arrays.asList("FriendInviteList.ShowErrorDialog(5)"), UnityPlayer.sentMessages());
        assertTrue(empty.isFinishing());
    }
}
