package kdc.reader;

/**
 * The client of a KdcReader, passed to its constructor.
 */
public interface ReaderCallbacks {
}
