/*
 * Gets a push token from the Instance ID library and reports it to the server with the user id.
 * register and refreshRegistration both go through start, which runs registerNow on its own
 * thread. registerNow stores the token, uses force_new_gcm_id and user_id to decide whether a post
 * is due, waits for the poster service and posts. The PostCallback records the server's answer and
 * is the only code here that clears force_new_gcm_id.
 */
package com.sollaren.mcomet.push;

import android.content.Context;

import app.store.SetupSettings;

import com.google.android.gms.iid.InstanceID;
import com.sollaren.mcomet.MainApp;
import com.sollaren.mcomet2.R;
import com.sollaren.transport.HttpPosterService;
import com.sollaren.transport.PostCallback;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;
import com.sollaren.util.XmlBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Gets the push token and registers it with the server (<reg>). The token is kept in
 * c2dm_registration_id and the server's answer in c2dm_response_code / c2dm_error_message.
 * force_new_gcm_id stays 1 until the server has taken a token, so registration is tried again on
 * the next start.
 */
public class PushManager {

	private static final String SCOPE = "GCM";

	public void register() {
		start(false);
	}

	/**
	 * Drops the old token and registers a new one.
	 */
	public void refreshRegistration() {
		start(true);
	}

	private void start(final boolean renew) {
		// Getting a token blocks, so it runs off the main thread.
		new Thread(new Runnable() {
			public void run() {
				registerNow(renew);
			}
		}, "PUSH REG").start();
	}

	/**
	 * Every call runs on a new thread, so synchronized makes overlapping calls on one PushManager
	 * take turns instead of deleting and fetching tokens at the same time.
	 */
	private synchronized void registerNow(boolean renew) {
		SetupSettings settings = SetupSettings.getInstance();
		Context context = MainApp.getAppContext();
		String token;
		try {
			InstanceID instanceId = InstanceID.getInstance(context);
			// Deleting the instance id first makes getToken return a new token instead of the one
			// already held.
			if (renew) instanceId.deleteInstanceID();
			token = instanceId.getToken(context.getString(R.string.push_sender_id), SCOPE);
		} catch (Exception e) {
			Logger.debug("PUSH:Token error " + e);
			// After a failure the stored token and force_new_gcm_id stay as they were, so a later
			// run tries again.
			settings.updateString("c2dm_error_message", String.valueOf(e.getMessage()));
			return;
		}
		// A token that differs from the stored one sets force_new_gcm_id back to 1, even if an
		// earlier token was accepted.
		boolean changed = !token.equals(settings.getString("c2dm_registration_id"));
		settings.updateString("c2dm_registration_id", token);
		if (changed) settings.updateInt("force_new_gcm_id", 1);

		int userId = settings.getInt("user_id");
		// Without a user id above 0 nothing is posted, but the flag stays 1, so a later run posts
		// once the user exists.
		if (settings.getInt("force_new_gcm_id") != 1 || userId <= 0) return;

		// A null poster after the wait skips the post, and the flag still asks for it.
		HttpPosterService poster = waitForPoster();
		if (poster == null) return;
		StringBuffer data = new StringBuffer(XmlBuilder.HEADER);
		XmlBuilder.openTag(data, "reg");
		XmlBuilder.addUserId(data, userId);
		XmlBuilder.addString(data, "rid", token);
		XmlBuilder.closeTag(data, "reg");
		poster.postWithCallback(MainApp.getServerUrl(), data.toString(), false, new PostCallback() {
			public void onResponse(String contentType, InputStream response) {
				String text = readText(response);
				SetupSettings settings = SetupSettings.getInstance();
				// The reply is upper-cased before the search, so a reply of "ok" also counts as
				// accepted.
				if (text.toUpperCase().indexOf("OK") != -1) {
					settings.updateInt("c2dm_response_code", 200);
					settings.updateString("c2dm_error_message", "");
					settings.updateInt("force_new_gcm_id", 0);
				} else {
					settings.updateInt("c2dm_response_code", -1);
					settings.updateString("c2dm_error_message", text);
				}
			}

			public void onError(String message) {
				SetupSettings settings = SetupSettings.getInstance();
				settings.updateInt("c2dm_response_code", -2);
				settings.updateString("c2dm_error_message", String.valueOf(message));
			}
		});
	}

	/**
	 * At process start the poster service is still being bound.
	 */
	private static HttpPosterService waitForPoster() {
		// Checks up to 30 times, sleeping one second between checks, so the wait ends after about
		// 30 seconds.
		for (int i = 0; i < 30 && MainApp.getHttpPosterService() == null; i++) {
			Utils.sleepQuietly(1000);
		}
		return MainApp.getHttpPosterService();
	}

	private static String readText(InputStream in) {
		StringBuilder sb = new StringBuilder();
		try {
			// Lines are joined without separators, and a read error returns whatever was read
			// before it.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) sb.append(line);
		} catch (Exception e) {
		}
		return sb.toString();
	}
}
