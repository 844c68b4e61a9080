/*
 * Resolves hostnames with InetAddress.getAllByName and stores each lookup's duration in
 * nanoseconds, keyed by hostname. takeLookupDuration removes the entry it returns, so each
 * recorded time is read once. Both methods synchronize on the instance, so lookups run one at a
 * time.
 */
package co.garlador.garlador;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Dns;

/**
 * DNS resolver that records how long each hostname lookup took
 */
class TimingDns implements LookupDurations, Dns {
    private final Map<String, Long> lookupTimes = new HashMap<String, Long>();

    @Override
    public synchronized long takeLookupDuration(String hostname) {
        Long duration = lookupTimes.remove(hostname);
        // Returns 0 when the host was never looked up or its time was already taken.
        return duration != null ? duration : 0;
    }

    @Override
    public synchronized List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }

        long startNs = System.nanoTime();
        InetAddress[] result = InetAddress.getAllByName(hostname);
        long durationNs = System.nanoTime() - startNs;

        // A failed resolution throws before this line and records nothing. A repeated lookup
        // overwrites the earlier time.
        lookupTimes.put(hostname, durationNs);

        return Arrays.asList(result);
    }
}
