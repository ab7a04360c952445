// Stand-in for the host server's class com.inet.lib.io.FastBufferedOutputStream (the real server is not part of this project).
package com.inet.lib.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * A buffered output stream.
 */
public class FastBufferedOutputStream extends BufferedOutputStream
{
    /**
     * @param out the stream to write to
     */
    public FastBufferedOutputStream( OutputStream out )
    {
        super( out, 65536 );
    }

    /**
     * @param out the stream to write to
     * @param size the buffer size
     */
    public FastBufferedOutputStream( OutputStream out, int size )
    {
        super( out, size );
    }
}
