package retry;

import com.google.firebase.installations.Utils;

import java.util.concurrent.TimeUnit;

class RetryPolicy {

    private static final long MAX_BACKOFF_MILLIS = TimeUnit.MINUTES.toMillis(30);
    private static final long LONG_WAIT_MILLIS = TimeUnit.HOURS.toMillis(24);

    private int failureCount;
    private long nextRequestMillis;
    private final Utils clock = Utils.getInstance();

    /**
     * Computes the backoff time in milliseconds. For a retryable status code it grows
     * exponentially with the failure count, capped at {@link #MAX_BACKOFF_MILLIS}; any other
     * status code waits {@link #LONG_WAIT_MILLIS}.
     *
     * @param statusCode The status code.
     * @return The number of milliseconds that is needed to wait before another request.
     */
    private long computeBackoffMillis(int statusCode) {
        synchronized (this) {
            if (!isRetryableStatus(statusCode)) {
                // Not retryable: wait one day.
                return LONG_WAIT_MILLIS;
            }

            // onResponse increments failureCount before this runs, so the first failure uses 2^1.
            // For example, three failures give 8 plus clock.getRandomDelayForSyncPrevention(), capped at 1,800,000 ms.
            double backoffMillis = Math.pow(2.0, failureCount)
                    + clock.getRandomDelayForSyncPrevention();
            return (long) Math.min(backoffMillis, MAX_BACKOFF_MILLIS);
        }
    }

    private static boolean isRetryableStatus(int status) {
        return status == 429 || status >= 500 && status < 600;
    }

    /**
     * 401 and 404 count as success, so they clear the failure count instead of backing off.
     */
    private static boolean isSuccessStatus(int status) {
        return status >= 200 && status < 300 || status == 401 || status == 404;
    }

    private synchronized void resetFailures() {
        failureCount = 0;
    }

    /**
     * With no failures a request is always allowed; otherwise it waits until the clock passes
     * nextRequestMillis.
     */
    public synchronized boolean shouldRequest() {
        return failureCount == 0 || clock.currentTimeInMillis() > nextRequestMillis;
    }

    public synchronized void onResponse(int statusCode) {
        if (isSuccessStatus(statusCode)) {
            resetFailures();
            return;
        }
        ++failureCount;
        nextRequestMillis = clock.currentTimeInMillis() + computeBackoffMillis(statusCode);
    }
}
