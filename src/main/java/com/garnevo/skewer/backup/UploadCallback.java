/*
 * Callback for a backup upload: onSuccess carries nothing, and failures arrive through onFail.
 */
package com.garnevo.skewer.backup;

import com.garnevo.skewer.util.XflagExceptionCallback;

public interface UploadCallback extends XflagExceptionCallback {
    void onSuccess();
}
