// Stand-in for Media3's OkHttpDataSource (androidx.media3 cannot run here). It really requests the
// URI with GET through the okhttp3.Call.Factory it was given (so that client's interceptors,
// timeouts and redirect rules apply), sending the user agent; a non-2xx status throws
// HttpDataSource.InvalidResponseCodeException. The body is not read (nothing is decoded).
package androidx.media3.datasource.okhttp;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.HttpDataSource;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpDataSource implements HttpDataSource {
    private final Call.Factory callFactory;
    private final String userAgent;
    private Call call;
    private boolean closed;

    private OkHttpDataSource(Call.Factory callFactory, String userAgent) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
    }

    @Override
    public long open(Uri uri) throws IOException {
        Request.Builder request = new Request.Builder().url(uri.toString());
        if (userAgent != null) request.header("User-Agent", userAgent);
        Call current = callFactory.newCall(request.build());
        synchronized (this) {
            if (closed) throw new IOException("Canceled");
            call = current;
        }
        try (Response response = current.execute()) {
            if (!response.isSuccessful()) {
                throw new InvalidResponseCodeException(response.code(), response.message());
            }
            return response.body() == null ? -1 : response.body().contentLength();
        }
    }

    @Override
    public void close() {
        Call current;
        synchronized (this) {
            closed = true;
            current = call;
        }
        if (current != null) current.cancel();
    }

    public static final class Factory implements DataSource.Factory {
        private final Call.Factory callFactory;
        private String userAgent;

        public Factory(Call.Factory callFactory) {
            if (callFactory == null) throw new NullPointerException("callFactory");
            this.callFactory = callFactory;
        }

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public OkHttpDataSource createDataSource() {
            return new OkHttpDataSource(callFactory, userAgent);
        }
    }
}
