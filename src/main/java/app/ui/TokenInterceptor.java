package app.ui;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends the channel's current stream token with every stream request. tokenRef is shared with
 * ChannelStartTask, which swaps in a fresh token every four minutes.
 */
public final class TokenInterceptor implements Interceptor {
    public final String channelId;
    public final AtomicReference<String> tokenRef;

    public TokenInterceptor(String channelId, AtomicReference<String> tokenRef) {
        this.channelId = channelId;
        this.tokenRef = tokenRef;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder()
                .header("X-Stream-Token", tokenRef.get())
                .build());
    }
}
