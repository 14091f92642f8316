/*
 * Server session contract: it exposes a session ID, lets callers mark the session active, and
 * writes a response body with a MIME type and extra headers.
 */
package com.brivorio.meson.gl.remote;

import java.io.DataOutputStream;
import java.io.IOException;

public interface MesonGLServerInt {
    long SESSION_TIMEOUT = 1000 * 10;

    long getSessionID();
    void setActive();

    void writeResponse(DataOutputStream data, byte[] bytes, String mimeType, String additionalHeaders) throws IOException;

}
