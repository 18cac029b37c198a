/*
 * Base for the updaters that exchange one XML request and reply with the server. start() marks the
 * updater running, gets the request text from the subclass's buildRequest() and posts it with this
 * object as the PostCallback. The reply reaches onResponse(), which either hands the parser to the
 * subclass's parseResponse() or reports the server's err text; transport failures arrive in
 * onError(). The running flag is shared by start(), cancel() and both callbacks, and it is cleared
 * once a result is delivered. The callback receives 0 for success, -1 for a parse, server or
 * disabled error, and -2 for a transport error.
 */
package com.sollaren.update;

import app.store.SetupSettings;
import app.ui.UiHelper;

import com.sollaren.mcomet.MainApp;
import com.sollaren.transport.PostCallback;
import com.sollaren.util.Logger;
import com.sollaren.util.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class BaseUpdater implements PostCallback {

	/**
	 * UpdateService reads this to choose between starting the updater and only swapping its
	 * callback, and its worker loop clears it when start() throws.
	 */
	protected boolean running = false;
	protected UpdateCallback callback;
	protected boolean force;
	/**
	 * Stays -1 until the first post, then holds the id that postWithCallback returned.
	 */
	protected long msgId = -1;
	protected SetupSettings prefs = SetupSettings.getInstance();

	public abstract String buildRequest();
	
	public abstract void parseResponse(XmlPullParser parser, boolean force) throws IOException, XmlPullParserException;

	@Override
    public void onResponse(String contentType, InputStream resp) {
        // Replies that arrive after cancel() or after completion are dropped.
        if (!running) return;
        try {
            final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(resp, null);
            // Moves to the root element so its name can be checked; an err root carries the error
            // text as its content.
            parser.nextTag();
			if (!parser.getName().equals("err"))
			{
				parseResponse(parser, force);
	            if (callback!=null)
	            	callback.onResult(0, null);
			} else {
				if (callback!=null)
					callback.onResult(-1, parser.nextText());
			}
		} catch (Exception e) {
			// Any failure, including one thrown inside the subclass's parseResponse(), is logged
			// and reported as -1 with a message from Utils.
			Logger.error(getClass().getName(), "receiveHttpResponse()", e);
			if (callback!=null)
				callback.onResult(-1, Utils.getErrorMessage(e));			
			e.printStackTrace();
		} finally {
			// Cleared in finally so the updater can be started again even if the callback throws.
			running=false;
		}
    }
	
	@Override
	public void onError(String errorMessage) {
		if (!running) return;
		try {
			if (callback!=null)
				callback.onResult(-2, errorMessage);
		} finally {
			running=false;
		}
	}
	
	public void cancel() {
		Logger.debug("BaseUpdater cancel() msgID = " + msgId);
		running = false;
		MainApp.getHttpPosterService().cancelRequest(msgId);
	}
	
	protected void showNotification(int id, Class<?> activityClass, int iconId, int titleId) {
		UiHelper.postActivityNotification(id, activityClass, iconId, titleId, null);
	}
	
	public void start(UpdateCallback callback, boolean force) {
		this.running = true;
		this.setCallback(callback);
		this.force = force;
		String msg = buildRequest();
		// A null request means the subclass has the update switched off: nothing is posted and the
		// callback gets -1 with "Disabled".
		if (msg==null) {
			running = false;
			if (callback!=null)
				callback.onResult(-1, "Disabled");
			return;
		}
		// Kept so that cancel() can cancel this post.
		msgId = MainApp.getHttpPosterService().postWithCallback(MainApp.getServerUrl(), msg, false, this);
	}
	
	public boolean isRunning() {
		return running;
	}

	/**
	 * UpdateService uses this to send the result of a run already in flight to a newer request's
	 * callback.
	 */
	public void setCallback(UpdateCallback callback) {
		this.callback = callback;		
	}
	
}
