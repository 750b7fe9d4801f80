/*
 * Shared constants that tie FriendInvite to FriendInviteActivity: mode flags, intent extra keys,
 * request codes for the started activities, and the numeric error ids sent to Unity's
 * ShowErrorDialog.
 */
package com.garnevo.dc.friendinvite;

public class FriendInviteDefine {
	public static final int FLAG_CONTACTS 			 = 1;
	public static final int FLAG_MAIL 				 = 2;
	public static final int FLAG_SMS 				 = 3;
	
	public static final String TAG_FRIEND_INVITE_ACTIVITY = "FriendInviteActivity";
	/**
	 * FriendInvite starts the activity by this string, so it must equal FriendInviteActivity's
	 * fully qualified name.
	 */
	public static final String FRIEND_INVITE_ACTIVITY = "com.garnevo.dc.friendinvite.FriendInviteActivity";

	public static final String INVITE_MODE_KEY     = "friend_invite_mode_key";
	public static final String INVITE_TITLE_KEY    = "friend_invite_title_key";
	public static final String INVITE_MES_KEY 	   = "friend_invite_mes_key";
	public static final String INVITE_VALUE_KEY    = "friend_invite_value_key";
	
	public static final int    FRIEND_INVITE_PICK_CONTACT = 1001;
	public static final int    FRIEND_INVITE_EMAIL        = 2001;
	public static final int    FRIEND_INVITE_SMS          = 3001;
	
	/**
	 * Unity receives getId() as text, so NO_ADDR_PICK arrives as "4".
	 */
	public enum FriendInviteErrorDialogType {
		NO_PERMISSION(1),
		NO_SEND_MAIL(2),
		NO_SEND_SMS(3),
		NO_ADDR_PICK(4),
		NO_ERR_ADDRESS(5);
		
		private FriendInviteErrorDialogType(int id) {
			_id = id;
		}
		public int getId() {
			return _id;
		}
		
		private final int _id;
	}
}
