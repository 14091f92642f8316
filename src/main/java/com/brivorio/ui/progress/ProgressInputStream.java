package com.brivorio.ui.progress;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Filter to place on input stream if you want a progress bar to track it
 */

public final class ProgressInputStream extends FilterInputStream
{
    /**
     * A byte count passed to completed(), so the start() range must also be given in bytes.
     */
    long bytesRead;
    ProgressMeter meter;


    public ProgressInputStream(InputStream istr, ProgressMeter meter)
    {
        super(istr);
        this.meter = meter;
    }


    public int read() throws IOException
    {
        int r = super.read();
        // end of stream adds nothing
        if (r >= 0)
            bytesRead ++;
        // Reported on every call, including at end of stream. The meter decides whether to show
        // it.
        meter.completed((int)bytesRead);
        return r;
    }


    public int read(byte buffer[], int off, int len) throws IOException
    {
        int r = super.read(buffer, off, len);
        // end of stream (-1) adds nothing
        if (r > 0)
            bytesRead += r;
        meter.completed((int)bytesRead);
        return r;
    }


    public long skip(long n) throws IOException
    {
        long r = super.skip(n);
        bytesRead += r;
        meter.completed((int)bytesRead);
        return r;
    }


    public int getBytesRead()
    {
        return (int)bytesRead;
    }
}
