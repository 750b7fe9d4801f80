/*
 * Bridges calls from Unity to the account provider and the backup service, and reports results
 * back to a named Unity object through UnitySendMessage. All static entry points go through one
 * lazily created instance. initializeFromUnity must run first: until the initialized flag is set,
 * the other operations return false or null, or do nothing. Sign-in starts LoginStepActivity,
 * which calls requestLogin and forwards its activity result to the provider, and the login
 * callbacks become sign-in messages. Uploads, restores and restore-completion notices each build a
 * fresh Backup and need a signed-in account; their outcomes arrive later as Unity messages.
 */
package com.garnevo.skewer.unity.platformwrapper;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.garnevo.skewer.account.XflagAccount;
import com.garnevo.skewer.account.XflagAccountProvider;
import com.garnevo.skewer.backup.Backup;
import com.garnevo.skewer.backup.DownloadCallback;
import com.garnevo.skewer.backup.NotifyCompletedCallback;
import com.garnevo.skewer.backup.UploadCallback;
import com.garnevo.skewer.exception.XflagException;
import com.garnevo.skewer.net.Environment;
import com.garnevo.skewer.token.XflagTokenException;

import java.util.Locale;

public final class XFlagControl {
    /**
     * The single shared instance, created on the first getInstance call and never replaced.
     */
    private static XFlagControl instance;

    /**
     * Set only at the end of initialize, after the provider is ready; every operation checks it
     * first.
     */
    private boolean initialized;  // SDKが初期化済みか判定
    /**
     * Taken from XflagAccountProvider.getInstance right after init; null until initialize
     * completes.
     */
    private XflagAccountProvider accountProvider;  // account provider

    // SDK設定
    private int appId;
    /**
     * Kept from initialize. Backup has no app id or version setting, so each Backup built here
     * takes its default storage timeouts.
     */
    private int backupVersion;

    // イベントをUnity側に流す=メッセージを送る先のオブジェクト名
    private String unityObjectName;

    private XFlagControl() {

    }

    /**
     * Unityへのイベント(メッセージ)通知用の列挙型
     */
    private enum UnityMessage {
        /**
         * Each constant's string is the method name that Unity invokes on the receiving object.
         */
        SIGNIN_SUCCESS("OnSignInSuccess"),
        SIGNIN_CANCEL("OnSignInCancel"),
        SIGNIN_FAILED("OnSignInFailed"),
        UPLOAD_SUCCESS("OnUploadSuccess"),
        UPLOAD_FAILED("OnUploadFailed"),
        RESTORE_SUCCESS("OnRestoreSuccess"),
        RESTORE_FAILED("OnRestoreFailed");

        private final String messageName;

        UnityMessage(final String messageName) {
            this.messageName = messageName;
        }

        public String getMessageName() {
            return messageName;
        }
    }

    /**
     * 環境種別の定義
     */
    private enum EnvironmentType {
        PRODUCTION(0),
        STAGING(1),
        SANDBOX(2);
        private final int code;
        EnvironmentType(int code) {
            this.code = code;
        }
        /**
         * Searches the constants one by one; an unknown code such as 3 throws
         * IllegalArgumentException instead of falling back to a default.
         */
        public static EnvironmentType fromCode(int code) {
            for (EnvironmentType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown type: " + code);
        }
    }

    /**
     * 接続先の設定
     * @param backupAppId the appId
     * @param backupVersion バージョン管理
     */
    private void initialize(String objectName, String clientId, String appKey, byte[] appToken, int accountProviderEnv, int backupAppId, int backupVersion) {
        // Initialization happens only once; later calls are ignored even when they pass different
        // settings.
        if (initialized) {
            return;
        }

        // Stored before the endpoint is chosen. If toEndpoint throws for an unknown code, this
        // name is already set, initialized stays false, and a later call runs the whole setup
        // again.
        this.unityObjectName = objectName;

        this.appId = backupAppId;
        this.backupVersion = backupVersion;

        // The int from Unity maps as 0 to production, 1 to staging and 2 to sandbox.
        Environment.setEndpoint(toEndpoint(accountProviderEnv));

        // Uses the application context of the current Unity activity, so initialize needs
        // UnityPlayer.currentActivity to be set.
        XflagAccountProvider.init(UnityPlayer.currentActivity.getApplicationContext(), appKey, new XflagAccountProvider.ClientInfo(clientId, appToken), false);
        accountProvider = XflagAccountProvider.getInstance();
        initialized = true;
    }

    private Environment.Endpoint toEndpoint(int envType) {
        switch (EnvironmentType.fromCode(envType)) {
            case SANDBOX:
                return Environment.Endpoint.SANDBOX;
            case STAGING:
                return Environment.Endpoint.STAGING;
            case PRODUCTION:
                return Environment.Endpoint.PRODUCTION;
            default:
                Log.e("XFlagControl", "type is not found from XFGEnvironment");
                return Environment.Endpoint.STAGING;
        }
    }

    private void sendUnityMessage(UnityMessage msg, String param) {
        // Before initialize no target object is known, so the event is logged and dropped.
        if (unityObjectName == null) {
            Log.e("XFlagControl", "sendObjectName is none");
            return;
        }
        UnityPlayer.UnitySendMessage(unityObjectName, msg.getMessageName(), param);
    }

    /**
     * Start sign in page.
     *
     * @return true if account sign in page is generated
     */
    private boolean signInWithLocale(String language, String country) {
        if (!initialized) {
            return false;
        }

        // The locale is set before the activity starts, so it is already in place when
        // LoginStepActivity calls requestLogin.
        accountProvider.setLocale(new Locale(language, country));
        // LoginStepActivityの生成＆開始
        LoginStepActivity.createActivity(UnityPlayer.currentActivity);
        // True means only that the login activity was started; whether sign-in succeeded arrives
        // later as a sign-in message.
        return true;
    }

    private void notifySignInSuccess(XflagAccount xflagAccount) {
    	// Unity receives the signed-in user id as the message parameter.
    	sendUnityMessage(UnityMessage.SIGNIN_SUCCESS, xflagAccount.getUserId());
    }

    private void notifySignInFailed(XflagException e) {
        // The error code is sent as decimal text; for example, code 5 becomes "5".
        sendUnityMessage(UnityMessage.SIGNIN_FAILED, String.valueOf(e.getCode()));
    }

    private void notifySignInCancel() {
    	sendUnityMessage(UnityMessage.SIGNIN_CANCEL, "cancel");
    }

    /**
     * LoginStepActivity calls this from onCreate with itself as host. Its onActivityResult hands
     * the result, with this request code of 100, back to the provider.
     */
    public void requestLogin(Activity activity) {
        if (!initialized) {
        	return;
        }
        if (accountProvider == null) {
        	return;
        }
        accountProvider.login(activity, 100,
            new XflagAccountProvider.AuthenticatorCallback() {
				@Override
				public void onSuccess(XflagAccount xflagAccount) {
					notifySignInSuccess(xflagAccount);
				}
				
				@Override
				public void onFail(XflagTokenException e) {
					// The token exception is passed as an XflagException, so its code goes out as
					// decimal text like the other failures.
					notifySignInFailed(e);
				}
				
				@Override
				public void onCancel() {
					notifySignInCancel();
				}
            }
        );
    }

    private boolean isSignedIn() {
        if (!initialized) {
        	return false;
        }
        if (accountProvider == null) {
        	return false;
        }
        // Signed in means that the provider currently holds a logged-in account.
        return accountProvider.getLogindAccount() != null;
    }

    private boolean signOut() {
        if (!initialized) {
            return false;
        }
        // Returns true as soon as logout is requested; no Unity message is sent for sign-out.
        accountProvider.logout();
        return true;
    }

    private boolean uploadBackup(final String key, String filePath, final boolean shouldNotify) {
        if (!initialized) {
        	return false;
        }
        if (!isSignedIn())  {
        	return false;
        }
        // An empty or null key or data returns false right away and sends no Unity message.
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        final Backup backup = new Backup();

        // getBytes uses the platform default charset, UTF-8 on Android. This matches the new
        // String(data) in notifyRestoreSuccess, so text survives the round trip.
        byte[] bytes;

        // 引数のfilePathはUnity側でのPlayerPrefsのデータ。実質的にデータそのもの。
        // Android側ではファイルとして意味が無いのでそのままバイト配列にする
        bytes = filePath.getBytes();    // データをバイト配列にする(AndroidはUnityからデータを受け取る処理)

        // The method returns true once the upload is requested; UPLOAD_SUCCESS or UPLOAD_FAILED
        // follows from this callback.
        backup.upload(bytes, key, new UploadCallback() {
            @Override
            public void onSuccess() {
                // アップロード完了通知を送信するフラグが立っていたら通知する
                if (shouldNotify) {
                    // The completion notice is fire-and-forget: its result is discarded, and
                    // UPLOAD_SUCCESS goes out without waiting for it.
                    backup.notifyBackupCompleted(key, new EmptyNotifyCallback());
                }
                notifyUploadSuccess();
            }

            @Override
            public void onFail(XflagException err) {
            	notifyUploadFailed(err);
            }
        });

        return true;
    }

    /**
     * Discards both outcomes; used wherever a completion notice needs no response.
     */
    class EmptyNotifyCallback implements NotifyCompletedCallback {
        @Override
        public void onSuccess(String key) {}
        @Override
        public void onFail(XflagException err) {}
    }

    private void notifyUploadSuccess() {
    	// Success always carries the fixed parameter "0".
    	sendUnityMessage(UnityMessage.UPLOAD_SUCCESS, "0");
    }

    private void notifyUploadFailed(XflagException e) {
    	sendUnityMessage(UnityMessage.UPLOAD_FAILED, String.valueOf(e.getCode()));
    }

    private boolean downloadBackup() {
        // Returns false with no message when not ready; otherwise returns true, and
        // RESTORE_SUCCESS or RESTORE_FAILED arrives later.
        if (!initialized || !isSignedIn()) {
        	return false;
        }
        final Backup backup = new Backup();
        backup.download(new DownloadCallback() {
			@Override
			public void onSuccess(byte[] bytes) {
				notifyRestoreSuccess(bytes);
			}
			
			@Override
			public void onFail(XflagException err) {
				notifyRestoreFailed(err);
			}
        });
        return true;
    }

    private void notifyRestoreSuccess(byte[] data) {
    	// The downloaded bytes are decoded with the default charset and sent as text, the reverse
    	// of the upload's getBytes.
    	sendUnityMessage(UnityMessage.RESTORE_SUCCESS, new String(data));
    }

    private void notifyRestoreFailed(XflagException e) {
    	sendUnityMessage(UnityMessage.RESTORE_FAILED, String.valueOf(e.getCode()));
    }

    private void notifyRestoreCompleted(String key) {
        // Fails silently when not ready, since this path returns nothing and its callback discards
        // results anyway.
        if (!initialized || !isSignedIn()) {
        	return;
        }
        Backup backup = new Backup();
        backup.notifyRestoreCompleted(key, new EmptyNotifyCallback());    // こちらはレスポンスはいらない
    }

    private String getUserId() {
        // isSignedIn also covers the uninitialized case, so null is returned before the provider
        // is touched.
        if (!isSignedIn())  {
        	return null;
        }
        return accountProvider.getLogindAccount().getUserId();
    }

    private String getLoginEmail() {
        if (!isSignedIn())  {
        	return null;
        }
        return accountProvider.getLogindAccount().getLoginEmail();
    }

    public static XFlagControl getInstance() {
        if (instance == null) {
            instance = new XFlagControl();
        }
        return instance;
    }

    public static void initializeFromUnity(String objectName, String appId, String appKey, byte[] appToken, int accountProviderEnv, int appIdForBackup, int backupVersion) {
        Log.d("XFlagControl", "initializeFromUnity");
        // The appId argument becomes the provider's client id, and appIdForBackup is stored as
        // appId.
        XFlagControl.getInstance().initialize(objectName, appId, appKey, appToken, accountProviderEnv, appIdForBackup, backupVersion);
    }

    /**
     * 初期化の完了状況をチェック
     *
     * @return 初期化が済んでいるか否か
     */
    public static boolean checkInitializeFromUnity() {
        Log.d("XFlagControl", "checkInitializeFromUnity");
        // Reads the flag directly; it is true only after initialize has run to the end.
        return XFlagControl.getInstance().initialized;
    }

	/**
	 * アカウント連携画面を開く
	 *
	 * @return 画面を開けたかどうか
	 */
    public static boolean requestSignInFromUnity(String language, String country) {
        // Before initialize, this returns false and starts no activity.
        return XFlagControl.getInstance().signInWithLocale(language, country);
    }

    /**
     * アカウント連携済みかチェック
     *
     * @return 連携済みか否か
     */
    public static boolean checkSignInFromUnity() {
        Log.d("XFlagControl", "checkSignInFromUnity");
        return XFlagControl.getInstance().isSignedIn();
    }

    /**
     * アカウントのログアウトを要求する
     *
     * @return アカウントのログアウトを要求できたかどうか
     */
    public static boolean requestSignOutFromUnity() {
        Log.d("XFlagControl", "requestSignOutFromUnity");
        return XFlagControl.getInstance().signOut();
    }

    /**
     * バックアップデータアップロードの要求
     *
     * @param key アップロードキー
     * @param data アップロードデータ
     * @param shouldNotify アップロード完了通知を送信するか否か
     *
     * @return アップロードを要求できたかどうか
     */
    public static boolean requestUploadFromUnity(String key, String data, boolean shouldNotify) {
        Log.d("XFlagControl", "requestUploadFromUnity");
        return XFlagControl.getInstance().uploadBackup(key, data, shouldNotify);
    }

    /**
     * バックアップデータダウンロードの要求
     *
     * @return ダウンロードを要求できたかどうか
     */
    public static boolean requestRestoreFromUnity() {
        Log.d("XFlagControl", "requestRestoreFromUnity");
        return XFlagControl.getInstance().downloadBackup();
    }

    /**
     * 復元完了通知の送信
     *
     * @param key アップロードキー
     */
    public static void requestRestoreCompleteNotifyFromUnity(String key) {
        Log.d("XFlagControl", "requestRestoreCompleteNotifyFromUnity");
        XFlagControl.getInstance().notifyRestoreCompleted(key);
    }

    /**
     * ユーザIDを取得
     *
     * @return ユーザID
     */
    public static String requestGetUserIdFromUnity() {
        Log.d("XFlagControl", "requestGetUserIdFromUnity");
        return XFlagControl.getInstance().getUserId();
    }

    /**
     * 連携アカウントのログインメールアドレスを取得
     *
     * @return ログインメールアドレス
     */
    public static String requestGetAccountIdFromUnity() {
        Log.d("XFlagControl", "requestGetAccountIdFromUnity");
        return XFlagControl.getInstance().getLoginEmail();
    }
}
