/*
 * Receives the downloaded backup bytes on success, or an XflagException on failure.
 */
package com.garnevo.skewer.backup;

import com.garnevo.skewer.exception.XflagException;
import com.garnevo.skewer.util.XflagExceptionCallback;

public interface DownloadCallback extends XflagExceptionCallback {
    void onSuccess(byte[] data);

    @Override
    void onFail(XflagException e);
}
