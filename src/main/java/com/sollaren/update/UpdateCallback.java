/*
 * Callback for one update request's result code and, on failure, its message.
 */
package com.sollaren.update;

/**
 * Receives the outcome of one update request: 0 = ok, -1 = server error, parse error or update
 * disabled, -2 = transport error. message is null on success.
 */
public interface UpdateCallback {

	void onResult(int code, String message);
}
