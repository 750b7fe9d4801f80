/*
 * Transfers backup bytes to and from pre-signed URLs with blocking OkHttp calls and checks their
 * integrity. Each single attempt maps the HTTP outcome to an XflagBackupException code. The public
 * upload and download wrap those attempts in a recursive retry that repeats only codes 203 and
 * 206. A download is verified by comparing the MD5 hex of its body with the digest taken from the
 * ETag header, and an upload carries a Content-MD5 header. A mismatch on either side surfaces as
 * code 203.
 */
package com.garnevo.skewer.backup;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.support.annotation.Keep;

import okio.ByteString;

import java.io.IOException;
import java.net.SocketTimeoutException;

@Keep
public class CloudStorage {
    private static final String TAG = "CloudStorage";
    private static final MediaType BLOB_MEDIA_TYPE = MediaType.parse("application/octet-stream");
    /**
     * retryCount runs through 0, 1 and 2 before the limit is passed, so an operation makes at most
     * three attempts; a third retryable failure recurses with 3 and that failure is rethrown.
     */
    private static final int MAX_RETRY = 2;

    private OkHttpClient httpClient;

    public CloudStorage(OkHttpClient httpClient) {
        // The result is a new client with a logging interceptor added; the caller's client is left
        // unchanged.
        this.httpClient = httpClient.newBuilder()
                .addInterceptor(new okhttp3.logging.HttpLoggingInterceptor())
                .build();
    }

    public void upload(String presignedURL, byte[] content) throws XflagBackupException {
        upload(0, new XflagBackupException(1, "uninitialize error"), presignedURL, content);
    }

    // Retries on retryable errors; once the retries are used up the last error is thrown
    private void upload(int retryCount, XflagBackupException ex, String presignedURL, byte[] content) throws XflagBackupException {
        // The exception passed in comes from the previous attempt, so the error thrown is the last
        // real failure.
        if (retryCount > MAX_RETRY) {
            throw ex;
        }

        try {
            this.uploadOnce(presignedURL, content);
        } catch (XflagBackupException e) {
            // Non-retryable codes such as 201, 204 or 205 are rethrown at once.
            if (isRetryException(e)) {
                this.upload(retryCount + 1, e, presignedURL, content);
            } else {
                throw e;
            }
        }
    }


    public byte[] download(String presignedURL) throws XflagBackupException {
        return download(0, new XflagBackupException(1, "uninitialize error"), presignedURL);
    }

    // Retries on retryable errors; once the retries are used up the last error is thrown
    private byte[] download(int retryCount, XflagBackupException ex, String presignedURL) throws XflagBackupException {
        if (retryCount > MAX_RETRY) {
            throw ex;
        }

        try {
            return downloadOnce(presignedURL);
        } catch (XflagBackupException e) {
            if (isRetryException(e)) {
                return this.download(retryCount + 1, e, presignedURL);
            } else {
                throw e;
            }
        }
    }

    public byte[] downloadOnce(String presignedURL) throws XflagBackupException {
        Request request = new Request.Builder().url(presignedURL).get().build();
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                // The whole body is read into memory before the digest check.
                byte[] content = response.body().bytes();

                String md5 = this.extractETagHeader(response);

                if (this.isValidMd5(md5, content)) {
                    return content;
                } else {
                    // Code 203 is retryable, so a body that fails the check is downloaded again.
                    throw new XflagBackupException(203, "download signature validation is failed");
                }
            } else {
                if (response.code() == 500) {
                    throw new XflagBackupException(206, "S3 returns Internal Server Error");
                } else if (response.code() == 404) {
                    throw new XflagBackupException(201, "backup data is not found");
                } else {
                    throw new XflagBackupException(1, "no handleded S3 status: " + response.code());
                }
            }
        } catch (SocketTimeoutException e) {
            throw new XflagBackupException(204, "download timeout. current timeout millis:" + httpClient.readTimeoutMillis());
        } catch (IOException e) {
            throw new XflagBackupException(203, e);
        } finally {
            // Closing in finally releases the response on every path, including the throws above.
            if (response != null) {
                response.close();
            }
        }
    }

    public void uploadOnce(String presignedURL, byte[] content) throws XflagBackupException {
        RequestBody body = RequestBody.create(BLOB_MEDIA_TYPE, content);
        Request request = new Request.Builder().url(presignedURL).put(body)
                .addHeader("Content-MD5", ByteString.of(content).md5().base64())
                .build();
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                return;
            } else {
                // A 400 is given code 203, so it is retried in the same way as a failed download
                // check.
                if (response.code() == 400) {
                    throw new XflagBackupException(203, "upload signature validation is failed");
                } else if (response.code() == 403) {
                    throw new XflagBackupException(205, "forbidden access to S3");
                } else if (response.code() == 500) {
                    throw new XflagBackupException(206, "S3 returns Internal Server Error");
                } else {
                    throw new XflagBackupException(1, "no handled http status: " + response.code());
                }
            }
        } catch (SocketTimeoutException e) {
            throw new XflagBackupException(204, "upload timeout. current timeout millis: " + httpClient.writeTimeoutMillis());
        } catch (IOException e) {
            throw new XflagBackupException(203, e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    // Returns the 32 characters following the opening quote of the ETag, or "" if it is too short
    public String extractETagHeader(Response response) {
        String etag = response.header("ETag", "");
        // For a 34-character ETag made of a quote, 32 hex digits and a quote, substring(1, 33)
        // returns the 32 digits. Anything of 33 characters or fewer gives "", which never equals a
        // 32-digit hex digest, so validation fails with 203.
        if (etag.length() <= 33) {
            return "";
        } else {
            return etag.substring(1, 33);
        }
    }

    public boolean isValidMd5(String strMd5, byte[] content) {
        if (content == null) {
            return false;
        }
        // okio's hex output is lowercase, so the comparison is case-sensitive and an uppercase
        // ETag digest would not match.
        return ByteString.of(content).md5().hex().equals(strMd5);
    }

    private boolean isRetryException(XflagBackupException e) {
        // Only 203, a digest or I/O failure, and 206, a server error, are retried.
        return e.getCode() == 203
                || e.getCode() == 206;
    }
}
