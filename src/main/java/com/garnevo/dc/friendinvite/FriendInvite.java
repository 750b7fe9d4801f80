/*
 * Static entry points that open FriendInviteActivity in contacts, mail or SMS mode. Each public
 * method ignores a null activity and delegates to launchActivity, which packs mode, recipient,
 * title and message into the extras that FriendInviteActivity reads back. If READ_CONTACTS is not
 * granted, no activity starts for any of the three modes, and the Unity object FriendInviteList
 * receives ShowErrorDialog with the NO_PERMISSION id.
 */
package com.garnevo.dc.friendinvite;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class FriendInvite {
	public static void launchActivityForContacts(Activity activity) {
		if(activity != null) {
			// Contacts mode needs no recipient or text, so empty strings fill those extras.
			launchActivity(activity, FriendInviteDefine.FLAG_CONTACTS,"","","");
		}
	}
	public static void launchActivityForMail(Activity activity,String value,String title,String mes) {
		if(activity != null) {
			launchActivity(activity, FriendInviteDefine.FLAG_MAIL,value,title,mes);
		}
	}
	public static void launchActivityForSMS(Activity activity,String value,String mes) {
		if(activity != null) {
			// SMS has no subject, so the title extra is empty.
			launchActivity(activity, FriendInviteDefine.FLAG_SMS,value,"",mes);
		}
	}

	private static void launchActivity(Activity activity,int mode,String value,String title,String mes) {
        int hasWriteContactsPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
        if (hasWriteContactsPermission == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent();
    		// The target is named by a string, so FRIEND_INVITE_ACTIVITY must match
    		// FriendInviteActivity's fully qualified class name.
    		intent.setClassName(activity, FriendInviteDefine.FRIEND_INVITE_ACTIVITY);
    		intent.setAction(Intent.ACTION_MAIN);
    		intent.putExtra(FriendInviteDefine.INVITE_MODE_KEY, mode);
    		intent.putExtra(FriendInviteDefine.INVITE_TITLE_KEY, title);
    		intent.putExtra(FriendInviteDefine.INVITE_MES_KEY, mes);
    		intent.putExtra(FriendInviteDefine.INVITE_VALUE_KEY, value);
    		activity.startActivity(intent);
        }
        else {
			UnityPlayer.UnitySendMessage("FriendInviteList", "ShowErrorDialog", String.valueOf(FriendInviteDefine.FriendInviteErrorDialogType.NO_PERMISSION.getId()));
        }
	}
}
