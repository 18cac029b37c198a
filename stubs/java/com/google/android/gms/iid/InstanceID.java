// Stand-in for Google Play services' push token source (com.google.android.gms.iid.InstanceID,
// not on Maven Central). Only the members PushManager calls. It hands out one token per sender
// and scope, kept in this app's preferences until deleteInstanceID().
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private final SharedPreferences preferences;

	private InstanceID(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences("instance_id_stand_in", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
		String key = authorizedEntity + "|" + scope;
		String token = preferences.getString(key, null);
		if (token == null) {
			// The token is made locally from a random UUID with no network call; Play services
			// obtains it from the server.
			token = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(key, token).apply();
		}
		return token;
	}

	public synchronized void deleteInstanceID() throws IOException {
		preferences.edit().clear().apply();
	}
}
