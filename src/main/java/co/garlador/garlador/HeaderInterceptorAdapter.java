package co.garlador.garlador;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Network interceptor that puts the DNS lookup time of the request's host on the current log
 * section.
 */
class HeaderInterceptorAdapter implements Interceptor {
    private final LookupDurations durations;

    HeaderInterceptorAdapter(LookupDurations durations) {
        this.durations = durations;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Log.attach("dnsMs", durations.takeLookupDuration(chain.request().url().host()) / 1_000_000);
        return chain.proceed(chain.request());
    }
}
