package kdc.reader;

/**
 * The client of a KdcReader, passed to its constructor.
 */
public interface ReaderCallbacks {

    /**
     * A code the reader has read, on the reader's thread.
     */
    void onBarcode(String code);
}
