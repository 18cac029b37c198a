/*
 * Runs a KdcReader against the XPandManager port under Robolectric. connect() builds the reader
 * and blocks until its event callback fires. After that, each test checks one thing: output-mode
 * round trips, scanned lines reaching the codes list, or a command failing once the port is gone.
 * The last test covers KomatacBarcodeScanner holding back a disconnect asked for before the reader
 * is ready.
 */
package com.sollaren.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sonimtech.sdkplugin.XPandManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.scanner.BarcodeListener;
import app.scanner.KomatacBarcodeScanner;
import kdc.reader.KdcReader;
import kdc.reader.OutputMode;

/** The KDC reader's command/response rules over the XPand port, and the scanner's deferred disconnect. */
@RunWith(RobolectricTestRunner.class)
public class KdcReaderTest {
    /**
     * Receives every line the reader passes to its client callback. A CopyOnWriteArrayList lets
     * the callback add entries while the test thread reads size() and compares the list.
     */
    private final List<String> codes = new CopyOnWriteArrayList<String>();

    /**
     * Creating the reader starts the connection. Any event counts the latch down, so the await
     * fails the test after 5 s instead of hanging when no event comes.
     */
    private KdcReader connect() throws Exception {
        final CountDownLatch ready = new CountDownLatch(1);
        KdcReader reader = new KdcReader("XP67", codes::add, event -> ready.countDown());
        assertTrue("device information read, then event 6", ready.await(5, TimeUnit.SECONDS));
        return reader;
    }

    /**
     * Probes the port with a one-byte write. A thrown XPandException means it is closed, so true
     * only says the write went through.
     */
    private static boolean portOpen() {
        try {
            XPandManager.getXpandInstance().writeData("W".getBytes());
            return true;
        } catch (XPandManager.XPandException e) {
            return false;
        }
    }

    @Test
    public void aReplyEndsInAStatusByteThatIsNotDataAndScannedLinesReachTheClientWithoutTheirEnd() throws Exception {
        KdcReader reader = connect();
        assertTrue(reader.setOutputMode(OutputMode.BARCODE_ONLY));
        assertEquals(OutputMode.BARCODE_ONLY, reader.readOutputMode());
        assertTrue(reader.setOutputMode(OutputMode.PACKET_DATA));
        assertEquals(OutputMode.PACKET_DATA, reader.readOutputMode());

        // Each code is presented, reset() is called, and the test waits up to 3 s for the list to
        // grow before the next code, so the two arrive in order.
        XPandManager.getXpandInstance().presentBarcode("4006381333931");
        reader.reset();
        Device.until(() -> codes.size() >= 1, 3000);
        XPandManager.getXpandInstance().presentBarcode("A-2");
        reader.reset();
        Device.until(() -> codes.size() >= 2, 3000);
        // An exact match, so no line ending and no trailing status byte may reach the client.
        assertEquals(Arrays.asList("4006381333931", "A-2"), codes);
        reader.close();
    }

    @Test
    public void aCommandWithoutReplyFailsAfterItsWait() throws Exception {
        KdcReader reader = connect();
        XPandManager.getXpandInstance().close(); // the accessory goes away under the reader
        long start = System.currentTimeMillis();
        assertFalse(reader.setOutputMode(OutputMode.PACKET_DATA));
        // With the port closed no reply can come, so setOutputMode must return false only after
        // waiting at least 3000 ms.
        assertTrue(System.currentTimeMillis() - start >= 3000);
        reader.close();
    }

    @Test
    public void aDisconnectBeforeTheReaderIsReadyClosesThePortOnceItIs() throws Exception {
        final CountDownLatch ready = new CountDownLatch(1);
        KomatacBarcodeScanner scanner = new KomatacBarcodeScanner(RuntimeEnvironment.getApplication());
        scanner.setListener(new BarcodeListener() {
            public void onConnected(String device) {
                ready.countDown();
            }

            public void onBarcode(String code) {
            }
        });
        scanner.connect();
        scanner.disconnect();
        // disconnect() was called before onConnected, so the port is still open right after it.
        assertTrue(portOpen());
        assertTrue(ready.await(5, TimeUnit.SECONDS));
        // Once the ready callback has run, the deferred disconnect has closed the port.
        assertFalse(portOpen());
    }
}
