/*
 * Converts a raw error response body into an XflagException subtype.
 */
package com.garnevo.skewer.net;

import okhttp3.ResponseBody;

import com.garnevo.skewer.exception.XflagException;

public interface Response2XflagException<T extends XflagException> {

    T fromResponse(ResponseBody response);
}
