/*
 * Passes a response body through unchanged and counts the bytes read. source() wraps the body's
 * source once and caches it, so every read goes through the same counter. The listener hears about
 * each read on the thread that performs it.
 */
package cn.hz.ycqy.wonder.manager;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response body and reports the bytes read so far to a listener as the body is consumed.
 * The url only names the download; the progress comes from the body alone.
 */
public class ProgressResponseBody extends ResponseBody {

    public interface ProgressListener {
        /**
         * contentLength is whatever the body reports, which OkHttp gives as -1 when the length is
         * unknown.
         */
        void update(long bytesRead, long contentLength, boolean done);
    }

    private final ResponseBody responseBody;
    private final ProgressListener listener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(String url, ResponseBody responseBody, ProgressListener listener) {
        this.responseBody = responseBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Built once so repeated source() calls share one counter and one buffer.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // At the end of the body read returns -1. That adds nothing to the total and
                    // is reported with done true. Example: reads of 8192, 8192 and 100 bytes
                    // report 8192, 16384 and 16484, then 16484 with done.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    listener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            });
        }
        return bufferedSource;
    }
}
