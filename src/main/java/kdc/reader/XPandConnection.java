/*
 * Bridges a KdcReader and the XPandManager instance. open initialises the manager, posts event 6
 * on a new thread when init returns 0, and registers a listener that forwards each received chunk
 * to the reader's onData. writeData hands bytes straight to the manager, printing write exceptions
 * instead of reporting them to the caller.
 */
package kdc.reader;

import android.util.Log;

import com.sonimtech.sdkplugin.XPandManager;

class XPandConnection {
    private KdcReader reader = null;

    XPandManager manager = null;

    XPandManager.xpandListener listener = null;

    boolean connected = false;

    XPandConnection(KdcReader kdcReader) {
        this.reader = kdcReader;
    }

    private synchronized void postEvent(final int event) {
        // Each event runs on its own new thread, so the reader can block on command replies while
        // open returns.
        Thread eventThread = new Thread() {

            public void run() {
                XPandConnection.this.reader.onEvent(event);
            }
        };
        eventThread.start();
    }

    boolean isConnected() {
        return this.connected;
    }

    void writeData(byte[] cmdBuf) {
        Log.d("KDCXPConnection", "WriteCommand--:  " + cmdBuf);
        try {
            // manager is set only by open, which must run first.
            this.manager.writeData(cmdBuf);
        } catch (XPandManager.XPandException e) {
            e.printStackTrace();
        }
    }


    synchronized void open() {
        Log.d("KDCXPConnection", "start");
        this.manager = XPandManager.getXpandInstance();
        int retval = this.manager.init();
        // Only a zero return from init counts as connected.
        if(retval == 0) {
            this.connected = true;
            postEvent(6);
        }
        else{
            this.connected = false;
        }
        Log.d("KDCXPConnection", "mXPandManager.Init " + retval);
        this.listener = new XPandManager.xpandListener() {
            public void onDataReceived(byte[] data) {
                XPandConnection.this.reader.onData(data);
            }
        };
        this.manager.setNotifier(this.listener, this);
    }


    void close() {
        XPandManager xPandManager = this.manager;
        // Does nothing if open never ran.
        if (xPandManager != null) {
            xPandManager.close();
            this.manager.unregisterXpandListener(this.listener);
        }
    }
}
