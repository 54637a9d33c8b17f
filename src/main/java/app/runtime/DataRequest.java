/*
 * Pairs a media source with a fixed offset and length, plus a mutable cursor that the constructor
 * leaves at zero.
 */
package app.runtime;

import app.source.MediaInput;

public final class DataRequest {

    public final MediaInput source;
    public final long offset;
    public final long length;
    public long cursor;

    public DataRequest(MediaInput source, long offset, long length) {
        this.source = source;
        this.offset = offset;
        this.length = length;
    }
}
