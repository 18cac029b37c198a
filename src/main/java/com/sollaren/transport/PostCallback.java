/*
 * Receives a callback post's reply with its content type, or its error text.
 */
package com.sollaren.transport;

import java.io.InputStream;

public interface PostCallback
{
    void onResponse(String contentType, InputStream data);

    void onError(String message);
}
