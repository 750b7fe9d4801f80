/*
 * Keeps one terminal id per device: the value cached in memory, else the id read from an
 * AES256-encrypted JSON file on external storage, else a new random id that is written there.
 * getTerminalId is the entry point and holds a lock while it checks the cache and loads. Reading
 * falls back to SharedPreferences when the file exists but cannot be opened, and writing falls
 * back to SharedPreferences when the file cannot be opened for writing. Every method shares the
 * static terminalId cache, which stays null until an id is read or written successfully.
 */
package com.linecorp.common.android.growthy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.linecorp.common.android.growthy.util.AES256;
import com.linecorp.common.android.growthy.util.GLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class TerminalIdStore {
    private static final String TAG = "w";
    /**
     * Once set to a non-null id, it is returned on every later call without touching the file or
     * preferences again.
     */
    private static String terminalId = null;
    private static final Object lock = new Object();

    private TerminalIdStore() {
    }

    /**
     * Runs only when the cache is empty and returns null only when both reading and writing fail,
     * so a later call tries again.
     */
    private synchronized static String loadTerminalId(Context context) {
        if(terminalId != null) {
            return terminalId;
        }

        terminalId = readFromKeychain(context);
        GLog.d(TAG, "loadFromSharedKeyChain uuid:" + terminalId);
        if(terminalId == null){
            // A file that is missing, unreadable or holds no id leads here and is overwritten with
            // a fresh id.
            terminalId = generateAndSave(context);
        }

        return terminalId;
    }

    public static String getTerminalId(Context context) {
        // The cache check and the load happen together under this lock, so two threads that both
        // find the cache empty do not each create and write an id.
        synchronized (lock) {
            if (terminalId == null) {
                return loadTerminalId(context);

            } else {
                return terminalId;

            }
        }
    }

    /**
     * Returns the stored id, or null when nothing could be stored; the cache gets the same value,
     * so on failure it stays null.
     */
    private static String generateAndSave(Context context) {

        String uuid;
        // When called from loadTerminalId the cache is null, so a new id is made: the 36-character
        // UUID minus its four hyphens gives 32 hex characters.
        if (terminalId == null) {
            uuid = UUID.randomUUID().toString();
            uuid = uuid.replaceAll("-", "");
        } else{
            uuid = terminalId;
        }

        GLog.d(TAG, "makeAndSave uuid:" + uuid);

        String _uuid = writeToKeychain(context, uuid);

        if(TextUtils.isEmpty(_uuid)){
            _uuid = null;
        }

        // The value returned by the write is cached, not the generated one, because the
        // preferences fallback stores the id with a "G_" prefix.
        terminalId = TextUtils.isEmpty(_uuid) ? null : _uuid;

        return _uuid;
    }

    /**
     * Returns null when the file does not exist, decryption returns null, or the JSON or I/O
     * fails.
     */
    private static String readFromKeychain(Context context) {
        File f = new File(getSharedDirectory(), "com.linecorp.trident.keychain");
        if (!f.exists()) {
            return null;
        }

        // The whole file is read as one block, sized by the file length.
        byte[] data = new byte[(int) f.length()];

        RandomAccessFile raf = null;
        String uuid = null;
        try {
            raf = new RandomAccessFile(f, "r");
            raf.readFully(data);

            byte[] _data = AES256.getInstance().decrypt(data);
            if (_data != null) {
                JSONTokener jsonTokener = new JSONTokener(new String(_data));
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();

                uuid = jsonObject.getString("com.linecorp.trident.uuid");
            }

        } catch (JSONException je) {
            GLog.e(TAG, "Failed to parse json data. " + je);

        } catch (FileNotFoundException fe) {
            GLog.e(TAG, "File not found exception. " + fe);
            GLog.e(TAG, "File Access error, change load location.");
            // A file that exists but cannot be opened (for example, without permission) is treated
            // as a sign that the id was saved to preferences instead.
            uuid = context.getSharedPreferences("GROWTHY_Terminal_ID", Context.MODE_PRIVATE).getString("GROWTHY_Key_Terminal_ID", null);

        } catch (IOException ie) {
            GLog.e(TAG, "Failed to read file. " + ie);

        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ie) {
                    // ignore
                }
            }
        }

        return uuid;
    }

    /**
     * Returns the id as stored, which may carry the "G_" prefix, or "" on any failure;
     * generateAndSave treats "" as no id.
     */
    private static String writeToKeychain(Context context, String uuid) {

        File f = new File(getSharedDirectory(), "com.linecorp.trident.keychain");
        // The folder on external storage may not exist yet; opening the file in "rw" mode creates
        // the file but not its folders.
        f.getParentFile().mkdirs();
        boolean isOk = false;
        RandomAccessFile raf = null;
        FileLock flock = null;

        try {
            raf = new RandomAccessFile(f, "rw");

            JSONObject jsonObject = (new JSONObject()).put("com.linecorp.trident.uuid", uuid);
            byte[] data = AES256.getInstance().encrypt(jsonObject.toString().getBytes());

            // Tries the exclusive file lock up to 5 times and sleeps 100 ms after each failure, so
            // it waits about 500 ms at most before giving up.
            int retry = 5;
            int waitTimeMSec = 100;
            for (int i = 0; i < retry; i++) {
                flock = raf.getChannel().tryLock();
                if (flock != null) {
                    break;
                }

                Thread.sleep(waitTimeMSec);
            }

            if (flock == null || data == null) {
                isOk = false;
                uuid = "";

            } else {
                // The file pointer is still at 0, so this overwrites the file from its start.
                raf.write(data);
                // Drops what is left of a longer old file, which would spoil the next read.
                raf.setLength(data.length);
                isOk = true;
            }

        } catch (FileNotFoundException fe) {
            GLog.e(TAG, "File not found exception. " + fe);
            GLog.e(TAG, "File Access error, change save location.");

            // The prefix marks ids stored in preferences; readFromKeychain returns that prefixed
            // value unchanged.
            uuid = "G_" + uuid;

            SharedPreferences pref = context.getSharedPreferences("GROWTHY_Terminal_ID", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("GROWTHY_Key_Terminal_ID", uuid);
            isOk = edit.commit();

            if (!isOk) {
                uuid = "";
            }

        } catch (IOException ie) {
            uuid = "";
            GLog.e(TAG, "Failed to write file. " + ie);

        } catch (JSONException je) {
            uuid = "";
            GLog.e(TAG, "Failed to create json data. " + je);

        } catch (InterruptedException ie) {
            uuid = "";
            GLog.e(TAG, "Sleep interrupted. " + ie);

        } finally {
            try {
                // The lock is released before the file is closed, and close errors are ignored so
                // the id already decided is still returned.
                if (flock != null && flock.isValid()) {
                    flock.release();
                }

                if (raf != null) {
                    raf.close();
                }

            } catch (IOException ie) {
                // ignore
            }
        }

        return uuid;
    }

    /**
     * Builds the path from the external storage root and a fixed folder name, so the file is kept
     * outside the app's private storage.
     */
    private static String getSharedDirectory() {
        File targetFile = Environment.getExternalStorageDirectory();
        return (targetFile.getAbsolutePath() + "/ZW4U99SQQ3.com.linecorp.trident.shared");
    }
}
