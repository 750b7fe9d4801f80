/*
 * Drives backup and restore. Each operation first calls the backup API asynchronously, and on
 * success moves the bytes through CloudStorage using the returned pre-signed URL. Upload sends the
 * game user ID and the content's Base64 MD5 to the API, while download takes no arguments. The
 * notify calls report completion by message ID and pass the returned user ID to the caller. API
 * failures reach the caller's onFail through BackupApiCallback, and storage failures reach it
 * through the catch blocks here.
 */
package com.garnevo.skewer.backup;

import okhttp3.OkHttpClient;

import android.support.annotation.Keep;

import okio.ByteString;

import retrofit2.Call;
import retrofit2.Response;

import com.garnevo.skewer.net.HttpClientProvider;

import java.util.concurrent.TimeUnit;

/**
 * Uploads backup data to and downloads it from cloud storage through request
 * URLs obtained from the backup API, and notifies the backup API when a backup
 * or a restore has been completed.
 */
@Keep
public class Backup {

    /**
     * Sent as the message_id query parameter to the notify endpoint, telling the server whether a
     * backup or a restore finished.
     */
    private static final int MESSAGE_ID_BACKUP_COMPLETE = 1;
    private static final int MESSAGE_ID_RESTORE_COMPLETE = 2;
    private static final int DEFAULT_READ_TIMEOUT_SECONDS = 10;
    private static final int DEFAULT_WRITE_TIMEOUT_SECONDS = 30;

    private final OkHttpClient cloudStorageClient;

    public Backup() {
        this(DEFAULT_READ_TIMEOUT_SECONDS, DEFAULT_WRITE_TIMEOUT_SECONDS);
    }

    /**
     * Specifies the timeouts used for download / upload requests to cloud storage.
     */
    public Backup(int readTimeoutSeconds, int writeTimeoutSeconds) {
        // Derived from the shared client with newBuilder, so it keeps that client's setup and
        // connection pool but applies its own timeouts to storage transfers only.
        cloudStorageClient =
                HttpClientProvider.getSharedHttpClient().newBuilder()
                        .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                        .writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS)
                        .build();
    }

    /**
     * A new Retrofit-backed API client is built for every operation.
     */
    private BackupApi buildApiClient() {
        return new BackupApi.Builder(HttpClientProvider.getSharedHttpClient()).build();
    }

    public void download(final DownloadCallback callback) {
        buildApiClient().getDownloadURL()
                .enqueue(new BackupApiCallback<BackupUrl>(callback) {
                    @Override
                    public void onSuccess(Call<BackupUrl> call, Response<BackupUrl> response) {
                        CloudStorage storage = new CloudStorage(cloudStorageClient);
                        try {
                            // CloudStorage already retries retryable failures, so an exception
                            // caught here is final and goes straight to the caller.
                            byte[] data = storage.download(response.body().getRequestUrl());
                            callback.onSuccess(data);
                        } catch (XflagBackupException e) {
                            callback.onFail(e);
                        }
                    }
                });
    }

    public void upload(final byte[] content, final String gameUserId, final UploadCallback callback) {
        // Checked before any request is sent; a null ID throws NullPointerException here instead.
        if (gameUserId.isEmpty()) {
            throw new IllegalArgumentException("gameUserId must not be empty");
        }

        // CloudStorage sends the same Base64 MD5 as Content-MD5 on the upload, so the API and the
        // storage PUT describe the same bytes.
        buildApiClient().getUploadURL(gameUserId, ByteString.of(content).md5().base64())
                .enqueue(new BackupApiCallback<BackupUrl>(callback) {
                    @Override
                    public void onSuccess(Call<BackupUrl> call, Response<BackupUrl> response) {
                        CloudStorage storage = new CloudStorage(cloudStorageClient);
                        try {
                            storage.upload(response.body().getRequestUrl(), content);
                            callback.onSuccess();
                        } catch (XflagBackupException e) {
                            callback.onFail(e);
                        }
                    }
                });
    }

    public void notifyBackupCompleted(String gameUserId, NotifyCompletedCallback callback) {
        notifyCompleted(MESSAGE_ID_BACKUP_COMPLETE, gameUserId, callback);
    }

    public void notifyRestoreCompleted(String gameUserId, NotifyCompletedCallback callback) {
        notifyCompleted(MESSAGE_ID_RESTORE_COMPLETE, gameUserId, callback);
    }

    /**
     * Shared by both notify methods: it rejects an empty ID before posting, and on success hands
     * the user ID from the response body to the callback.
     */
    private void notifyCompleted(int messageId, String gameUserId, final NotifyCompletedCallback callback) {
        if (gameUserId.isEmpty()) {
            throw new IllegalArgumentException("gameUserId must not be empty");
        }

        buildApiClient().postNotify(gameUserId, messageId)
                .enqueue(new BackupApiCallback<BackupNotifyResponse>(callback) {
                    @Override
                    public void onSuccess(Call<BackupNotifyResponse> call, Response<BackupNotifyResponse> response) {
                        callback.onSuccess(response.body().getUserId());
                    }
                });
    }
}
