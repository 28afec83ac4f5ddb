/*
 * Adapts a native audio stream, reached through a handle, to java.io.OutputStream: byte-array
 * writes and flush go to JNI calls, and any nonzero native result becomes an IOException. close
 * commits the stream and frees the handle exactly once, and a finalizer does the same for streams
 * never closed.
 */
package com.microsoft.bing.speech;

import java.io.IOException;
import java.io.OutputStream;

public class AudioStream extends OutputStream {
    private long _jniAudioStreamHandle;
    private boolean closed;

    /**
     * Package-private, so streams are created only by code in this package, which supplies the
     * native handle.
     */
    AudioStream(long audioStreamHandle) {
        _jniAudioStreamHandle = audioStreamHandle;
    }

    public void writeAudioFormat(short formatTag, int sampleRate, short channelCount, short bytesPerContainer, short bitsPerSample, int length, byte[] additionalData) {
        writeAudioFormatNative(_jniAudioStreamHandle, formatTag, sampleRate, channelCount, bytesPerContainer, bitsPerSample, length, additionalData);
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        // The native call takes length before offset, the reverse of this method's parameters.
        int result = writeStreamNative(_jniAudioStreamHandle, bytes, length, offset);
        if (result != 0) {
            throw new IOException("Unable to write to audio stream");
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    @Override
    public void flush() throws IOException {
        int result = commitStreamNative(_jniAudioStreamHandle);
        if (result != 0) {
            throw new IOException("Unable to endpoint audio to the service.");
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[])
     */
    @Override
    public void write(byte[] arg0) throws IOException {
        // Writes the whole array from offset 0.
        int result = writeStreamNative(_jniAudioStreamHandle, arg0, arg0.length, 0);
        if (result != 0) {
            throw new IOException("Unable to write to audio stream");
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public void write(int arg0) {
        // Single-byte writes are not supported; callers must use the array forms.
        throw new UnsupportedOperationException("Method not implemented");
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    @Override
    public void close() throws IOException {
        if (!closed) {
            // The flag is set before flushing, so a second close, or the finalizer, does nothing
            // even when this flush throws.
            closed = true;
            try {
                this.flush();
            } finally {
                // The handle is disposed even if the commit fails, and that failure still
                // propagates to the caller.
                disposeStreamNative(_jniAudioStreamHandle);
            }
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#finalize()
     */
    @Override
    public void finalize() throws Throwable {
    	try {
    		if (!closed) {
    			this.close();
    		}
    	} finally {
    		super.finalize();
    	}
    }

    private native void writeAudioFormatNative(long audioStreamHandle, short formatTag, int sampleRate, short channelCount, short bytesPerContainer, short bitsPerSample, int length, byte[] additionalData);
    private native int writeStreamNative(long audioStreamHandle, byte[] buffer, int length, int offset);
    private native int commitStreamNative(long audioStreamHandle);
    private native void disposeStreamNative(long audioStreamHandle);
}
