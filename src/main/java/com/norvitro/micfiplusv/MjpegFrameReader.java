/*
 * Splits a multipart MJPEG stream into JPEG frames. readFrame marks the buffered stream, scans for
 * the start marker to size the header, resets and reads it, and takes the frame length from
 * Content-Length or else from the end marker; it then resets, skips the header and reads the frame
 * into a reused buffer. Every reset needs the mark set at the start, so no scan may run past
 * maxFrameLength bytes.
 */
package com.norvitro.micfiplusv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public
class MjpegFrameReader extends DataInputStream {
    private final byte[] startMarker = { (byte) 0xFF, (byte) 0xD8 };
    private final byte[] endMarker = { (byte) 0xFF, (byte) 0xD9 };
    private final String  contentLengthHeader = "Content-Length";

    // Buffer size and search limit for a frame
    private static final int maxFrameLength = 40100;
    private int frameLength = -1;

    byte[] headerBytes = null;
    byte[] frameBytes = null;
    int headerOffset = -1;

    int lastHeaderLength = -1;

    int frameInterval = 3;
    int frameCounter = 0;

    public
    MjpegFrameReader(InputStream in) {
        // The buffer matches the mark limit used by readFrame, so reset can always return to the
        // frame start.
        super(new BufferedInputStream(in, maxFrameLength));
    }

    /**
     * findMarker moves the InputStream forward to the end of the marker, or returns -1.
     */
    private int findMarker(DataInputStream in, byte[] marker)
        throws IOException {
        int matchCount = 0;
        for (int i = 0; i < maxFrameLength; i++) {
            if ((byte) in.readUnsignedByte() == marker[matchCount]) {
                matchCount += 1;
                // Returns the bytes consumed through the marker's last byte: for bytes x, x, FF,
                // D8 it returns 4, which findMarkerOffset turns into a header length of 2. Reading
                // past the end throws EOFException.
                if (matchCount == marker.length) return i+1;
            }
            else matchCount = 0;
        }
        return -1;
    }

    /**
     * findMarkerOffset returns the number of bytes before the start of the marker, or -1.
     */
    private int findMarkerOffset(DataInputStream in, byte[] marker)
        throws IOException {
        int markerPosition = findMarker(in, marker);
        return markerPosition < 0 ? -1 : markerPosition - marker.length;
    }

    private int findMarkerNear(DataInputStream in, byte[] marker) throws IOException {
        // frameLength still holds the previous frame's length here, so the window spans half to
        // one and a half times it; on the first frame it is -1, the loop runs zero times and -1
        // sends readFrame to a full scan.
        int minIdx = frameLength / 2;
        int maxIdx = frameLength * 3 / 2;

        skipBytes(headerOffset + minIdx);
        int matchCount = 0;
        for (int i = 0; i < maxIdx-minIdx; i++) {
            if ((byte) in.readUnsignedByte() == marker[matchCount]) {
                matchCount += 1;
                if (matchCount == marker.length)
                    return headerOffset+minIdx+i+1;
            } else
                matchCount = 0;
        }
        return -1;
    }

    private int parseContentLength(byte[] headerBytes)
        throws IOException, NumberFormatException, IllegalArgumentException{
        ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
        Properties props = new Properties();
        // Properties accepts Name: value lines, so the header becomes a key; a missing header
        // gives null, and parseInt then throws NumberFormatException, which readFrame handles by
        // searching for the end marker.
        props.load(headerIn);
        int contentLength = Integer.parseInt(props.getProperty(contentLengthHeader));
        if (contentLength < 0)
            throw new NumberFormatException("Negative " + contentLengthHeader + ": " + contentLength);
        return contentLength;
    }

    /**
     * readFrameBytes reads length bytes into frameBytes, growing the buffer only as data arrives.
     */
    private void readFrameBytes(int length) throws IOException {
        if (frameBytes == null)
            frameBytes = new byte[maxFrameLength];
        int read = 0;
        while (read < length) {
            if (read == frameBytes.length) {
                // For example, a 50000-byte frame fills the initial 40100 bytes, then the buffer
                // grows to min(50100, 80200) = 50100 for the remaining 9900; the larger buffer is
                // kept for later frames.
                long grownSize = Math.min(Math.min((long) length + 100, (long) frameBytes.length * 2), Integer.MAX_VALUE);
                byte[] grown = new byte[(int) grownSize];
                System.arraycopy(frameBytes, 0, grown, 0, read);
                frameBytes = grown;
            }
            int chunk = Math.min(length - read, frameBytes.length - read);
            readFully(frameBytes, read, chunk);
            read += chunk;
        }
    }

    /**
     * readFrame reads the header up to the MJPEG start marker, takes the frame length from the
     * "Content-Length" header or, failing that, from the next MJPEG end marker, and decodes
     * every frameInterval-th frame.
     */
    public Bitmap readFrame() throws IOException {
        mark(maxFrameLength);
        int headerOffset;
        try { headerOffset = findMarkerOffset(this, startMarker); }
        catch (IOException ioe) { reset(); throw ioe; }

        if (headerOffset < 0)
            throw new IOException("No start marker within " + maxFrameLength + " bytes");
        reset();
        if (headerBytes == null || headerOffset != lastHeaderLength)
            headerBytes = new byte[headerOffset];
        lastHeaderLength = headerOffset;
        readFully(headerBytes);

        try {
            frameLength = parseContentLength(headerBytes);
        }
        catch (NumberFormatException nfe) { frameLength = findMarkerNear(this, endMarker);
            if (frameLength < 0) {
                reset();
                skipBytes(headerOffset);
                frameLength = findMarker(this, endMarker); }
        }
        catch (IllegalArgumentException e) { frameLength = findMarkerNear(this, endMarker);
            if (frameLength < 0) {
                reset();
                skipBytes(headerOffset);
                frameLength = findMarker(this, endMarker);
            }
        }
        catch (IOException ioe) { reset(); return null; }
        if (frameLength < 0)
            throw new IOException("No end marker within " + maxFrameLength + " bytes");

        // Rewinds to the frame start, because the length searches above may have consumed bytes
        // past the header.
        reset();

        skipBytes(headerOffset);
        readFrameBytes(frameLength);

        if(frameCounter>=frameInterval){frameCounter=0;}
        // With interval 3 the counter runs 0, 1, 2 and wraps, so the first, fourth, seventh frames
        // are decoded and the rest are consumed and return null; an interval of 0 makes the modulo
        // throw ArithmeticException.
        if((frameCounter%frameInterval)==0){
            frameCounter+=1;
            return BitmapFactory.decodeStream(new ByteArrayInputStream(frameBytes, 0, frameLength));

        }else{
            frameCounter+=1;
            return null;
        }

    }
    public void setFrameInterval(int interval)
    {
        frameInterval=interval;
    }

}
