package co.garlador.garlador;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * SDK logging and instrumentation. Messages go to android.util.Log under the tag "Garlador".
 * Sections and spans are kept per thread; closed ones are sampled into a global list that
 * {@link #collectMetrics()} hands to the event upload. Safe to call from any thread, and calls
 * that need an open section do nothing when there is none.
 */
final class Log {
    private static final String TAG = "Garlador";
    private static final String SECTION = "section";
    private static final String FREQUENT = "frequent";
    private static final String SPAN = "span";
    /** Upper bound on actions kept between two uploads; later ones are dropped. */
    private static final int MAX_ACTIONS = 1000;

    private static final ThreadLocal<ArrayDeque<Section>> sections =
            ThreadLocal.withInitial(ArrayDeque::new);
    private static final Object lock = new Object();
    private static final List<InstrumentedAction> actions = new ArrayList<>();
    private static final Map<String, Integer> counters = new HashMap<>();
    private static final Random random = new Random();

    private static volatile boolean debug;
    private static volatile int logRate = 100;
    private static volatile int metricRate = 100;
    private static volatile int spanRate = 100;
    private static volatile DebugDataSubmitter submitter;
    static volatile Describable lastDescribable;

    private static final class Section {
        final String name;
        final String kind;
        long start = System.nanoTime();
        final Map<String, Object> attributes = new LinkedHashMap<>();

        Section(String name, String kind) {
            this.name = name;
            this.kind = kind;
        }
    }

    private Log() {
    }

    private static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        try {
            return String.format(fmt, args);
        } catch (IllegalFormatException e) {
            return String.valueOf(fmt);
        }
    }

    static void setDebug(boolean enabled) {
        debug = enabled;
    }

    static void debug(String fmt, Object... args) {
        if (debug) {
            android.util.Log.d(TAG, format(fmt, args));
        }
    }

    static void info(String fmt, Object... args) {
        android.util.Log.i(TAG, format(fmt, args));
    }

    static void warn(String fmt, Object... args) {
        android.util.Log.w(TAG, format(fmt, args));
    }

    static void error(String fmt, Object... args) {
        android.util.Log.e(TAG, format(fmt, args));
    }

    static void error(Throwable t) {
        android.util.Log.e(TAG, stackTrace(t));
    }

    static String stackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    static void setDebugDataSubmitter(DebugDataSubmitter debugDataSubmitter) {
        submitter = debugDataSubmitter;
    }

    /**
     * Logs the error and, when a submitter is set, sends it with the state of the last attached
     * Describable (e.g. the recording being captured).
     */
    static void reportError(Throwable t) {
        error(t);
        DebugDataSubmitter s = submitter;
        if (s == null) {
            return;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("error", t.toString());
        info.put("stackTrace", stackTrace(t));
        info.put("thread", Thread.currentThread().getName());
        Describable d = lastDescribable;
        if (d != null) {
            StringBuilder state = new StringBuilder();
            d.appendState(state, "recording");
            info.put("state", state.toString());
        }
        info.put("sdkVersion", "5.0.4");
        s.submitDebugData(info);
    }

    // Sampling rates, in percent of closed sections kept.

    static void applyLogSettings(int rate) {
        logRate = rate;
    }

    static void applyMetricSettings(int rate) {
        metricRate = rate;
    }

    static void applySpanSettings(int rate) {
        spanRate = rate;
    }

    static void beginSection(String name) {
        sections.get().push(new Section(name, SECTION));
    }

    /** A section opened very often (e.g. per frame), sampled with the metric rate. */
    static void beginFrequentSection(String name) {
        sections.get().push(new Section(name, FREQUENT));
    }

    static void beginSpan(String name) {
        sections.get().push(new Section(name, SPAN));
    }

    /** Moves the start of the innermost open section to the given System.nanoTime(). */
    static void setStartTime(long nanoTime) {
        Section s = innermost(false);
        if (s != null) {
            s.start = nanoTime;
        }
    }

    static void setSpanStart(long nanoTime) {
        Section s = innermost(true);
        if (s != null) {
            s.start = nanoTime;
        }
    }

    static void endSection() {
        close(innermost(false));
    }

    static void endSpan() {
        close(innermost(true));
    }

    /**
     * Adds an attribute to the innermost open section or span of this thread. Numbers, booleans
     * and strings are kept as they are, other values as their toString().
     */
    static void attach(String key, Object value) {
        if (value instanceof Describable) {
            lastDescribable = (Describable) value;
        }
        Section s = sections.get().peek();
        if (s == null) {
            return;
        }
        if (value != null && !(value instanceof Number || value instanceof Boolean || value instanceof String)) {
            value = value.toString();
        }
        s.attributes.put(key, value);
    }

    /** Attaches the milliseconds elapsed since startNanos (a System.nanoTime()). */
    static void recordDuration(String key, long startNanos) {
        attach(key, (System.nanoTime() - startNanos) / 1e6);
    }

    /** Adds value to a global counter sent with the next metrics. */
    static void record(String key, int value) {
        synchronized (lock) {
            counters.merge(key, value, Integer::sum);
        }
    }

    /**
     * Returns the sampled actions and counters gathered since the last call and clears them, or
     * null when there are none.
     */
    static Map<String, Object> collectMetrics() {
        synchronized (lock) {
            if (actions.isEmpty() && counters.isEmpty()) {
                return null;
            }
            Map<String, Object> metrics = new HashMap<>();
            metrics.put("actions", new ArrayList<>(actions));
            metrics.put("counters", new HashMap<>(counters));
            actions.clear();
            counters.clear();
            return metrics;
        }
    }

    private static Section innermost(boolean span) {
        for (Section s : sections.get()) {
            if (SPAN.equals(s.kind) == span) {
                return s;
            }
        }
        return null;
    }

    private static void close(Section section) {
        if (section == null) {
            return;
        }
        ArrayDeque<Section> stack = sections.get();
        Iterator<Section> it = stack.iterator();
        while (it.hasNext()) {
            if (it.next() == section) {
                it.remove();
                break;
            }
        }
        if (stack.isEmpty()) {
            sections.remove();
        }

        long durationMs = (System.nanoTime() - section.start) / 1_000_000;
        debug("%s %s took %d ms %s", section.kind, section.name, durationMs, section.attributes);
        int rate = SPAN.equals(section.kind) ? spanRate : FREQUENT.equals(section.kind) ? metricRate : logRate;
        if (random.nextInt(100) >= rate) {
            return;
        }
        InstrumentedAction action = new InstrumentedAction(section.name, durationMs, section.attributes, section.kind);
        synchronized (lock) {
            if (actions.size() < MAX_ACTIONS) {
                actions.add(action);
            }
        }
    }
}
