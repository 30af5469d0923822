package cn.m4399.operate.support.data;

/**
 * A data container with timeout, it can extend to fetch new value instantly.
 */
abstract class TimedData<T> {

    protected static final int DEFAULT_TTL_MS = 30 * 1000;

    /**
     * Volatile so a value set on one thread is seen by readers on another.
     */
    volatile T value;

    final long ttl;
    long fetchedAt;

    public TimedData(long ttl) {
        this.ttl = ttl;
    }

    /**
     * Check expired to refresh value.
     *
     * @return true if expired, false not yet.
     */
    protected boolean needsRefresh() {
        // Null counts as expired; with fetchedAt 0 and no value, a refresh always happens.
        return null == value || System.currentTimeMillis() - fetchedAt > ttl;
    }

    /**
     * Just clear the stored value.
     */
    public void reset() {
        // fetchedAt is left as is; the null value alone forces the next refresh.
        value = null;
    }
}
