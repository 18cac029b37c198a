/*
 * Supplies canned server replies and a fixed location fix for mock mode; mockResponse returns null
 * whenever isMockMode is off. mockResponse chooses a reply by the request's leading tag: bundled
 * XML assets for setup data and for the first order and message fetches, and short inline XML for
 * everything else.
 */
package com.sollaren.mcomet;

import android.content.res.AssetManager;

import app.store.MessageStore;
import app.store.OrderStore;

import com.sollaren.position.PositionFix;
import com.sollaren.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MockDataHelper {
    /**
     * Returns a InputStream containing a mock response to MCOMET requests, or null when
     * mock mode is off or no response is mocked.
     */
    public static InputStream mockResponse(String request)
            throws IOException {
        if (!MockDataHelper.isMockMode()) {
            return null;
        }

        // Status requests get null, the same result as when mock mode is off.
        if (request.startsWith("<stat>")) {
            return null;
        }

        AssetManager assetMgr = MainApp.getAppContext().getAssets();
        if (request.startsWith("<stp>")) {
            return assetMgr.open("DummyOEDData.xml");
        } else if (request.startsWith("<ord>")) {
            // The order asset is served only while the order store is empty, so once orders are
            // stored, later order requests get the empty "<ord/>" reply. The message branch below
            // does the same with the message count.
            if (OrderStore.getInstance().getCount() == 0) {
                return assetMgr.open("DummyOrderData.xml");
            }
            return new ByteArrayInputStream("<ord/>".getBytes());
        } else if (request.startsWith("<srm>")) {
            if (MessageStore.getInstance().count() == 0) {
                return assetMgr.open("DummyMessageData.xml");
            }
            return new ByteArrayInputStream("<srm><c>0</c></srm>".getBytes());
        } else if (request.startsWith("<pos>")) {
            return new ByteArrayInputStream("<res>0</res>".getBytes());
        }
        return new ByteArrayInputStream("<res>ok</res>".getBytes());
    }

    public static void fillMockLocation(PositionFix fix) {

        // Only the timestamp changes between calls; the coordinates and the fix attributes are
        // constants.
        fix.timestamp = Utils.getCurrentSeconds();
        fix.latitude = "38.8976194";
        fix.longitude = "-77.0366056";
        fix.flags = 6;
        fix.status = 'G';
        fix.fixQuality = 4;
        fix.mode = 8;
    }

    /**
     * Returns true if mock mode is enabled; always false.
     */
    public static boolean isMockMode() {
        return false;
    }
}
