/*
 * Drives a code reader through an XPandConnection: commands are written as bytes, and onData
 * collects their replies into a shared buffer, while other incoming bytes are split into lines and
 * passed to the callbacks as scanned codes. Each command goes through exchange, which first calls
 * waitForIdle to poll the device, then sendCommand, which writes and spins until onData records
 * ACK or NAK or about 3 s pass. The volatile state fields are the hand-off between the caller's
 * thread and the thread delivering data. When the connection posts event 6, device info is read
 * and the output mode forced to packet data before the listener is told.
 */
package kdc.reader;

import android.util.Log;

public class KdcReader {

    /**
     * Holds the current command reply; bytes past its 4 MiB capacity are dropped by onData.
     */
    private final byte[] buffer = new byte[0x400000];
    /**
     * Count of reply bytes in buffer; reset before each command and after exchange copies the
     * reply.
     */
    private int bufferLength = 0;
    // Set by onData on the device's thread while a command waits on another.
    private volatile ReaderState state = ReaderState.IDLE_STATE;
    /**
     * Outcome of the last command, read by exchange after sendCommand returns; kept apart from
     * state, which exchange resets to IDLE.
     */
    private volatile ReaderState commandState = ReaderState.COMMAND_STATE;
    private XPandConnection connection = null;
    private DeviceInfo deviceInfo = null;
    private Settings settings = null;
    private EventListener listener;
    private ReaderCallbacks callbacks;
    /** Scanned data of the line not yet ended. */
    private final StringBuffer scanned = new StringBuffer();
    /** The last byte of a reply: the command was done, or refused. */
    static final byte ACK = 0x06;
    static final byte NAK = 0x15;
    /**
     * Copy of the last reply without its final status byte.
     */
    private byte[] lastResponse;
    /**
     * Number of 10 ms polls sendCommand has made for the current reply.
     */
    private int waitCount;

    /**
     * Only the port name "XP67" opens a connection; with any other port, each exchange waits out
     * waitForIdle and returns an empty, failed response.
     */
    public KdcReader(String port, ReaderCallbacks callbacks, EventListener listener) {
        this.listener = listener;
        this.callbacks = callbacks;
        if ("XP67".equals(port)) {
            openConnection();
        }
        if (this.settings != null) {
            this.settings = null;
        }
        this.settings = new Settings();
    }

    private void setState(ReaderState newState) {
        if (newState != this.state) {
            this.state = newState;
        }
    }

    /**
     * The model reply is read first; the serial reply builds DeviceInfo. The output mode is then
     * forced to PACKET_DATA.
     */
    private void readDeviceInfo() {
        // The model reply is not used here; DeviceInfo derives the model code from the serial
        // instead.
        readModel();
        this.deviceInfo = new DeviceInfo(readSerial());
        this.deviceInfo.version = readVersion();
        OutputMode mode = OutputMode.PACKET_DATA;
        // deviceInfo is already set, so setOutputMode also reads the mode back into it; the
        // requested mode then replaces that read-back value.
        setOutputMode(mode);
        this.deviceInfo.outputMode = mode;
    }

    private void openConnection() {
        if (this.connection == null) {
            this.connection = new XPandConnection(this);
        }
        this.connection.open();
    }

    /**
     * Interruption is swallowed, so the sleep may end early without any sign to the caller.
     */
    private void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Blocks the calling thread until onData sees ACK or NAK, so it must not run on the thread
     * that delivers onData, or the reply can never be recorded.
     */
    private void sendCommand(byte[] cmdBuf) {
        if (this.connection != null) {
            for (int i = 0; i < cmdBuf.length; i++) {
                // Logs each command byte in hex.
                Log.d("KDCReader", String.format("%x", cmdBuf[i]));
            }
            setState(ReaderState.COMMAND_STATE);
            this.commandState = ReaderState.COMMAND_STATE;
            // Cleared before writing so the reply starts at buffer index 0.
            this.bufferLength = 0;
            XPandConnection xPandConnection = this.connection;
            if (xPandConnection != null) {
                xPandConnection.writeData(cmdBuf);
            }
            // The 301st poll pushes waitCount past 300 and marks the command failed, so a silent
            // device costs about 3 s of 10 ms sleeps.
            this.waitCount = 0;
            while (this.state == ReaderState.COMMAND_STATE) {
                try {
                    this.waitCount++;
                    if (this.waitCount > 300) {
                        setState(ReaderState.COMMAND_FAILED);
                        this.commandState = ReaderState.COMMAND_FAILED;
                    }
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }
        }
    }

    // Event 6 is posted by the connection once the device has been opened
    void onEvent(int event) {
        // Any other event is dropped without reaching the listener.
        if (event != 6) {
            return;
        }
        // Runs on the thread postEvent started, so these blocking exchanges do not hold up
        // XPandConnection.open.
        readDeviceInfo();
        EventListener eventListener = this.listener;
        if (eventListener != null) {
            eventListener.onEvent(event);
        }
    }

    public void close() {
        // A non-forced disconnect closes the connection only if it reports being connected.
        disconnect(false);
    }

    /**
     * Bytes from the device. While a command waits for its reply (COMMAND_STATE) they are the
     * reply: its data, then ACK when the command was done or NAK when it was refused. At any
     * other time they are scanned data, one code per line, handed to the callbacks without the
     * line end.
     */
    synchronized void onData(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            // State is checked per byte, so one chunk can carry the end of a reply followed by
            // scanned data.
            if (this.state == ReaderState.COMMAND_STATE) {
                if (this.bufferLength < this.buffer.length) {
                    this.buffer[this.bufferLength++] = b;
                }
                // The first ACK or NAK ends the reply; the state leaves COMMAND_STATE, so the
                // chunk's remaining bytes are handled as scanned data.
                if (b == ACK || b == NAK) {
                    this.commandState = (b == ACK) ? ReaderState.COMMAND_SUCCESSFUL : ReaderState.COMMAND_FAILED;
                    setState(this.commandState);
                }
            } else if (b == '\n') {
                String code = this.scanned.toString();
                this.scanned.setLength(0);
                // Empty lines produce no callback.
                if (code.length() > 0 && this.callbacks != null) {
                    this.callbacks.onBarcode(code);
                }
            } else if (b >= ' ') {
                this.scanned.append((char) (b & 0xff));
            }
        }
    }

    void disconnect(boolean force) {
        XPandConnection xPandConnection = this.connection;
        // With force set, the connection is closed even when it reports not connected.
        if (xPandConnection != null && (force || xPandConnection.isConnected())) {
            this.connection.close();
            this.connection = null;
        }
        this.deviceInfo = null;
        this.settings = null;
    }

    public void setOptionF(boolean optionF) {
        this.settings.optionF = optionF;
    }

    public void setOptionE(boolean optionE) {
        this.settings.optionE = optionE;
    }

    public void setOptionC(boolean optionC) {
        this.settings.optionC = optionC;
    }

    public void setOptionD(boolean optionD) {
        this.settings.optionD = optionD;
    }

    /**
     * Returns the reply without its final byte; success is true only if onData saw ACK. Reply
     * bytes '1', '2', ACK give data "12" and success true; a timeout with no bytes gives empty
     * data and success false.
     */
    Response exchange(Command cmd) {
        waitForIdle();
        sendCommand(cmd.toBytes());
        int responseLength = this.bufferLength;
        if (responseLength > 0) {
            responseLength--;
        } else {
            responseLength = 0;
        }
        this.lastResponse = new byte[responseLength];
        if (responseLength > 0) {
            System.arraycopy(this.buffer, 0, this.lastResponse, 0, responseLength);
        }
        Response response = new Response(cmd);
        response.setData(this.lastResponse);
        boolean success = true;
        if (this.commandState != ReaderState.COMMAND_SUCCESSFUL) {
            success = false;
        }
        response.setSuccess(success);
        this.bufferLength = 0;
        // Back to IDLE so later incoming bytes count as scanned data, not reply.
        setState(ReaderState.IDLE_STATE);
        return response;
    }

    /**
     * Writes a command without waiting for ACK or NAK; the reader returns to IDLE straight away.
     */
    void sendWithoutReply(Command cmd) {
        waitForIdle();
        this.bufferLength = 0;
        XPandConnection xPandConnection = this.connection;
        if (xPandConnection != null) {
            xPandConnection.writeData(cmd.toBytes());
        }
        setState(ReaderState.IDLE_STATE);
    }

    public OutputMode readOutputMode() {
        // The reply bytes are read as a big-endian number and mapped by ordinal: a single byte 1
        // gives PACKET_DATA, an empty reply gives 0 and BARCODE_ONLY, and any value above 1 gives
        // null.
        return OutputMode.fromOrdinal(ByteUtils.bytesToInt(exchange(new Command("GnF")).getData()));
    }

    String readVersion() {
        return exchange(new Command("Iv")).getDataString();
    }

    String readSerial() {
        return exchange(new Command("V")).getDataString();
    }

    String readModel() {
        return exchange(new Command("M")).getDataString();
    }

    public void setDelimiter(Delimiter delim) {
        this.settings.delimiter = delim;
    }

    public boolean setOutputMode(OutputMode mode) {
        // The mode goes out as its ordinal in hex, so PACKET_DATA sends "w1#".
        Response response = exchange(new Command("w", mode.ordinal()));
        DeviceInfo info = this.deviceInfo;
        // After disconnect, deviceInfo is null and the read-back is skipped.
        if (info != null) {
            info.outputMode = readOutputMode();
        }
        return response.isSuccess();
    }

    public void setLineEnding(LineEnding ending) {
        this.settings.lineEnding = ending;
    }

    public void reset() {
        // Sent with no wait for a reply.
        sendWithoutReply(new Command("D"));
    }

    /**
     * Polls until the device acknowledges: "W" is written on attempts 0, 15, 30 up to 300 (21
     * writes) with a 10 ms sleep per attempt, returning once onData has seen ACK or after 301
     * attempts, about 3 s, with no error raised. A NAK does not end the loop early.
     */
    void waitForIdle() {
        // COMMAND_STATE makes onData treat the answer to "W" as a command reply.
        setState(ReaderState.COMMAND_STATE);
        this.bufferLength = 0;
        int attempt = -1;
        do {
            attempt++;
            if (attempt % 15 == 0) {
                XPandConnection xPandConnection = this.connection;
                if (xPandConnection != null) {
                    xPandConnection.writeData("W".getBytes());
                }
            }
            sleepMillis(10);
            if (this.state == ReaderState.COMMAND_SUCCESSFUL) {
                return;
            }
        } while (attempt < 300);
    }

    /**
     * COMMAND_STATE routes incoming bytes into the reply buffer; onData treats them as scanned
     * data in every other state.
     */
    private enum ReaderState {
        IDLE_STATE,
        NOTIFY_STATE,
        WEDGE_STATE,
        SYNC_STATE,
        DISCONNECT_STATE,
        COMMAND_STATE,
        COMMAND_SUCCESSFUL,
        COMMAND_FAILED
    }
}
