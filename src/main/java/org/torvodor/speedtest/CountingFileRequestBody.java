/*
 * An OkHttp request body that uploads fileLength bytes by writing a buffer again and again,
 * reporting the running total to a ProgressListener after each chunk. In increasing-size mode it
 * starts with 512-byte zero-filled chunks and resizes them between 1 kB and 128 kB according to
 * how long each chunk took. Otherwise each chunk is the length of the buffer passed in. stopUpload
 * ends the loop before the next chunk, and totalTransferred then holds the count of bytes sent.
 */
package org.torvodor.speedtest;

import java.io.Closeable;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;

public class CountingFileRequestBody extends RequestBody {

    private byte[] buffer;
    private final String contentType;
    private final ProgressListener listener;
    private final int fileLength;
    private final int repetitions;
    private boolean stopRequested = false;
    boolean increasingSize;
    long totalTransferred = 0;
    int chunkSize = 0;
    long lastTimeNanos;

    public CountingFileRequestBody(byte[] buffer, String contentType, ProgressListener listener, int fileLength, int repetitions, boolean increasingSize) {

        this.buffer = buffer;
        this.contentType = contentType;
        this.listener = listener;

        this.fileLength = fileLength;
        this.repetitions = repetitions;
        this.increasingSize = increasingSize;


    }

    @Override
    public long contentLength() {
        // The declared length is fileLength whatever the buffer size; the loop writes up to
        // exactly this many bytes.
        return fileLength;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {


        try {
            lastTimeNanos = System.nanoTime();
            if (this.increasingSize) {
                this.chunkSize = 512;
                // A new 512-byte array replaces the caller's buffer, so the bytes sent are zeros.
                buffer = new byte[chunkSize];
            } else {
                this.chunkSize = buffer.length;
            }

            int counter = 0;
            while (totalTransferred < fileLength && stopRequested == false) {

                // The last chunk is clipped: with fileLength 1000 and chunkSize 512, the writes
                // are 512 and then 488 bytes.
                int bytesToWrite = (int) Math.min(chunkSize, fileLength - totalTransferred);
                sink.write(buffer, 0, bytesToWrite);

                totalTransferred += bytesToWrite;

                // Flushing after each chunk makes totalTransferred count bytes pushed on through
                // the sink rather than bytes left waiting in its buffer.
                sink.flush();


                if (listener != null)
                    listener.transferred(totalTransferred);

                counter++;

                if (increasingSize)
                   adjustChunkSize();

            }

        } catch (Exception e) {
        } finally {
            Util.closeQuietly((Closeable) null);

        }


    }

    public long getTotalTransferredData()
    {
        // Bytes written so far, also after an early stop or an exception.
        return this.totalTransferred;
    }

    public void stopUpload()
    {
        this.stopRequested = true;
    }

    private void adjustChunkSize()
    {
        //Adjust chunkSize on the fly

        long currentTimeNanos = System.nanoTime();
        long timeElapsedUntilNow = (currentTimeNanos - lastTimeNanos);
        if (timeElapsedUntilNow == 0)
            timeElapsedUntilNow = 1; //to prevent division by zero

        // Ratio of 50 ms to the time since the last adjustment: a 25 ms chunk doubles the size and
        // a 100 ms chunk halves it.
        double timeFactor = 50000000.0 / timeElapsedUntilNow; //50ms to determine internet speed

        if (timeFactor > 2) //limit with x2 increase factor
            timeFactor = 2;

        long newChunkSize = (long) ((double) chunkSize * timeFactor);

        // Example: 512 bytes in 10 ms gives a factor of 5, capped at 2, so the new size is 1024;
        // results are kept between 1024 and 131072 bytes.
        if (newChunkSize > 131072) //limit to max 256*512=128kB
            newChunkSize = 131072;
        else if (newChunkSize < 1024) //limit to min 2*512=1kB
            newChunkSize = 1024;

        if (newChunkSize != chunkSize){
            chunkSize = (int) newChunkSize;
            // Reallocated only when the size changes; a new array is zero-filled.
            buffer = new byte[chunkSize];
        }

        // The time is taken after the allocation, so the next measurement covers only the next
        // write, flush and listener call.
        lastTimeNanos = System.nanoTime();

    }

    public interface ProgressListener
    {
        void transferred(long num);
    }
}
