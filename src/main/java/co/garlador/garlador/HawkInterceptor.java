/*
 * Signs each outgoing request with an Authorization header from authenticator. The body is
 * included only when its mime type is not in unhashedTypes. After a 401 whose www-authenticate
 * header starts with "Hawk" and carries ts="…", it syncs Clock to that server time, re-signs once
 * and retries.
 */
package co.garlador.garlador;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HawkInterceptor implements Interceptor {
    /**
     * Captures the seconds value in ts="…". For ts="1000", syncServerTime receives 1,000,000 ms.
     */
    private static final Pattern timestampPattern = Pattern.compile("ts=\"([0-9]+)\"");

    final Set<String> unhashedTypes = new HashSet<>();
    Clock authenticator;
    Object extra;

    @Override
    public Response intercept(Chain chain) throws IOException {
        long start = System.nanoTime();
        Request request = chain.request();
        request = signRequest(request);
        Log.recordDuration("hawkHeaderTimeMs", start);
        return handleUnauthorized(request, chain.proceed(request), chain);
    }

    /**
     * Copies the body into a separate buffer for hashing, so the original body can still be
     * written when the request is sent. A body must have a content type, since contentType() is
     * dereferenced. The old Authorization header is removed first, so a re-sign replaces it
     * instead of adding a second one.
     */
    private Request signRequest(Request request) throws IOException {
        String mimeType = null;
        Buffer buffer = null;
        RequestBody body = request.body();

        if (body != null) {
            MediaType contentType = body.contentType();
            mimeType = contentType.type() + "/" + contentType.subtype();

            if (!unhashedTypes.contains(mimeType)) {
                buffer = new Buffer();
                BufferedSink sink = Okio.buffer(Okio.sink(buffer.outputStream()));
                body.writeTo(sink);
                sink.close();
            }
        }

        String header = authenticator.createHeader(
                request.url().uri(),
                request.method(),
                mimeType,
                extra != null ? extra.toString() : null,
                buffer);

        return request.newBuilder()
                .removeHeader("Authorization")
                .addHeader("Authorization", header)
                .build();
    }

    /**
     * Retries at most once. The retried response is returned as is, even if it is another 401. A
     * 401 without a parseable Hawk timestamp is returned unchanged.
     */
    private Response handleUnauthorized(Request request, Response response, Chain chain) throws IOException {
        if (response.code() != 401) {
            return response;
        }

        String hawkHeader = response.header("www-authenticate");

        if (hawkHeader == null) {
            return response;
        }

        if (!hawkHeader.startsWith("Hawk")) {
            return response;
        }

        Matcher m = timestampPattern.matcher(hawkHeader);
        if (!m.find()) {
            return response;
        }

        Clock.syncServerTime(Long.valueOf(m.group(1)) * 1000L);
        Log.attach("skewMs", Clock.getSkewMs());
        // Closes the first response before calling proceed again, so it is released before the
        // retry.
        response.close();

        request = signRequest(request);
        response = chain.proceed(request);

        return response;
    }
}
