package co.garlador.garlador;

/**
 * Reports exceptions that escape the SDK's handler threads.
 */
class HandlerThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.error("Uncaught exception in thread %s", thread.getName());
        Log.reportError(e);
    }
}
