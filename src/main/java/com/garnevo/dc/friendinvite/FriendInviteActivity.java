/*
 * Short-lived activity that carries out one invite request and reports to the Unity object
 * FriendInviteList. onCreate reads the mode extra and starts the system contact picker, a mail
 * chooser or an SMS chooser, each with its own request code. A missing mail or SMS address sends
 * NO_ERR_ADDRESS and finishes at once, and an unknown or absent mode just finishes.
 * onActivityResult turns a picked contact into a JSON message for AddFriendCallBack and always
 * finishes the activity.
 */
package com.garnevo.dc.friendinvite;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.garnevo.dc.friendinvite.FriendInviteDefine.FriendInviteErrorDialogType;

public class FriendInviteActivity extends Activity {
	/**
	 * Defaults to 0, which matches no FLAG_ value, so a missing mode extra reaches the default
	 * branch.
	 */
	private int    mode = 0;
	private String title = "";
	private String mes = "";
	private String value = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mode = 0;
		title = "";
		mes = "";
		value = "";
		Intent intent = getIntent();
		if(intent != null) {
			mode = intent.getIntExtra(FriendInviteDefine.INVITE_MODE_KEY,0);
			switch(mode) {
			case FriendInviteDefine.FLAG_CONTACTS:
				Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(contactIntent, FriendInviteDefine.FRIEND_INVITE_PICK_CONTACT);
				break;
			case FriendInviteDefine.FLAG_MAIL:
				title = intent.getStringExtra(FriendInviteDefine.INVITE_TITLE_KEY);
				mes = intent.getStringExtra(FriendInviteDefine.INVITE_MES_KEY);
				value = intent.getStringExtra(FriendInviteDefine.INVITE_VALUE_KEY);
				// Example: a mail request whose value extra is "" or absent sends error id 5
				// (NO_ERR_ADDRESS) and finishes without opening a chooser.
				if(value == null||value.length() <= 0) {
					showErrorDialog(FriendInviteErrorDialogType.NO_ERR_ADDRESS);
					finish();
				}
				else {
					Intent mailIntent = new Intent(Intent.ACTION_SENDTO,
							Uri.fromParts("mailto", value, null));
					Intent inent = mailIntent
							.putExtra(Intent.EXTRA_SUBJECT, title)
							.putExtra(Intent.EXTRA_TEXT, mes);
					startActivityForResult(Intent.createChooser(inent, "Pick a MAIL App"), FriendInviteDefine.FRIEND_INVITE_EMAIL);
				}
				break;
			case FriendInviteDefine.FLAG_SMS:
				mes = intent.getStringExtra(FriendInviteDefine.INVITE_MES_KEY);
				value = intent.getStringExtra(FriendInviteDefine.INVITE_VALUE_KEY);
				if(value == null||value.length() <= 0) {
					showErrorDialog(FriendInviteErrorDialogType.NO_ERR_ADDRESS);
					finish();
				}
				else {
					Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
					// The number forms the URI after the sms: prefix, while the body travels in
					// the sms_body extra.
					smsIntent.setData(Uri.parse("sms:"+value));
					smsIntent.putExtra("sms_body", mes);
					startActivityForResult(Intent.createChooser(smsIntent, "Pick a SMS App"), FriendInviteDefine.FRIEND_INVITE_SMS);
				}
				break;
			default:
				finish();
				break;
			}
		}
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		Log.d(FriendInviteDefine.TAG_FRIEND_INVITE_ACTIVITY, "onActivityResult : reqCode["+reqCode + "] : resultCode[" + resultCode + "] : data[" + data + "]");
		
		// Only the contact-pick branch can set isError; mail and SMS results, a cancelled pick and
		// a null data intent finish without any message.
		boolean isError = false;
		if (data != null) {
			switch (reqCode) {
			case FriendInviteDefine.FRIEND_INVITE_PICK_CONTACT:
				if (resultCode == Activity.RESULT_OK) {
					try {
						Uri contactData = data.getData();
						// The picked contact URI is queried; an empty cursor sets isError and
						// leads to the NO_ADDR_PICK dialog.
						Cursor c =  managedQuery(contactData, null, null, null, null);
						ContentResolver cr = getContentResolver();
						if (c.moveToFirst()) {
							// getColumnIndexOrThrow throws IllegalArgumentException when _ID is
							// absent, which the first catch below turns into an error.
							String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
							String name = "";
							String number = "";
							String email = "";
				            // Phone rows are matched by CONTACT_ID and only the first is read, so
				            // a contact with several numbers reports one, and one with none keeps
				            // an empty name and number.
				            Cursor cursorPhone = cr.query(
				            		ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				                    null,
				                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
				                    new String[]{id},
				                    null);
				            if (cursorPhone.moveToFirst()) {
				            	name = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				            	number = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				            }
				            cursorPhone.close();
							Log.d(FriendInviteDefine.TAG_FRIEND_INVITE_ACTIVITY, name+" : "+number+" : "+email);
				      
				            // Email works the same way: the first row's DATA column, or an empty
				            // string when the contact has no email.
				            Cursor cursorEmail = cr.query(
				            		ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				                    null,
				                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
				                    new String[]{id},
				                    null);
				            if (cursorEmail.moveToFirst()) {
				            	email = cursorEmail.getString(cursorEmail.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				            }
				            cursorEmail.close();
							Log.d(FriendInviteDefine.TAG_FRIEND_INVITE_ACTIVITY, name+" : "+number+" : "+email);
				      
							// Each field is escaped first, so a name such as a"b appears as a\"b
							// inside the JSON string.
							UnityPlayer.UnitySendMessage("FriendInviteList", "AddFriendCallBack", "{ \"friend_name\" : \""+escapeJson(name)+"\" , \"phone_number\" : \""+escapeJson(number)+"\" , \"email\" : \""+escapeJson(email)+"\"}");
				        }
						else {
							isError = true;
						}
					}
					catch(IllegalArgumentException e) {
						// An exception aborts the lookup before AddFriendCallBack is sent, so
						// Unity gets only the error dialog.
						e.printStackTrace();
						Log.e(FriendInviteDefine.TAG_FRIEND_INVITE_ACTIVITY, e.toString());
						isError = true;
					}
					catch(Exception e) {
						e.printStackTrace();
						Log.e(FriendInviteDefine.TAG_FRIEND_INVITE_ACTIVITY, e.toString());
						isError = true;
					}
				}
				break;
			}
		}
		if(isError) {
			showErrorDialog(FriendInviteErrorDialogType.NO_ADDR_PICK);
		}
		
		finish();
	}

	// Escapes backslashes and quotes so contact data cannot break the JSON string
	private static String escapeJson(String text) {
		// A null input is returned as null.
		if (text == null) {
			return null;
		}
		// Backslashes are doubled before quotes are escaped so the added backslashes stay single;
		// e.g. a\"b becomes a\\\"b.
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	/**
	 * The enum's numeric id goes as text, the same form FriendInvite uses for NO_PERMISSION.
	 */
	private void showErrorDialog(FriendInviteErrorDialogType type) {
		UnityPlayer.UnitySendMessage("FriendInviteList", "ShowErrorDialog", String.valueOf(type.getId()));
	}
}
