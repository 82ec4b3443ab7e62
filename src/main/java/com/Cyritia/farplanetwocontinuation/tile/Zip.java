package com.Cyritia.farplanetwocontinuation.tile;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/** Per-thread reused {@code Deflater} and {@code Inflater} instances. */
public final class Zip {
    /**
     * There is one instance per thread. A thread must finish with one stream before calling
     * compress or decompress again, because the next call resets the same instance.
     */
    private static final ThreadLocal<Deflater> DEFLATER = ThreadLocal.withInitial(Deflater::new);
    private static final ThreadLocal<Inflater> INFLATER = ThreadLocal.withInitial(Inflater::new);

    private Zip() {
    }

    /** Closing the returned stream finishes the entry but leaves the pooled deflater reusable. */
    public static DeflaterOutputStream compress(OutputStream out) {
        Deflater deflater = DEFLATER.get();
        // reset clears the finished state left by the previous use.
        deflater.reset();
        return new DeflaterOutputStream(out, deflater);
    }

    /** Closing the returned stream leaves the pooled inflater reusable. */
    public static InflaterInputStream decompress(InputStream in) {
        Inflater inflater = INFLATER.get();
        inflater.reset();
        return new InflaterInputStream(in, inflater);
    }
}
