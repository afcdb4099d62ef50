// Stand-in for com.symevan.SwipeHandler (ZCS01 Bluetooth card-reader SDK, not served by any registry).
package com.symevan;

/**
 * State of an audio-jack swipe reader as DataParser decodes it: whether the reader can be read or
 * written, its version, and the last raw and parsed data.
 */
public class SwipeHandler {
    private boolean debug;
    private boolean readable;
    private boolean writable;
    private String readerVersion;
    private String lastRaw;
    private String lastParsed;

    public boolean isDebug() {
        return debug;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

    public void setReadable(boolean readable) {
        this.readable = readable;
    }

    public void setReaderVersion(String version) {
        this.readerVersion = version;
    }

    /**
     * Raw bits of one decoded frame.
     */
    public void onReadData(String bits) {
        lastRaw = bits;
    }

    /**
     * Bytes of one decoded frame, as space-separated hex.
     */
    public void onParseData(String data) {
        lastParsed = data;
    }
}
