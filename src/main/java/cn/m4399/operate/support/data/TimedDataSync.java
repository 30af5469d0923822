package cn.m4399.operate.support.data;

public abstract class TimedDataSync<T> extends TimedData<T> {

    public TimedDataSync(long ttl) {
        super(ttl);
    }

    /**
     * If value has never been fetched or expires, fetch it synchronously.
     * Otherwise returns the stored value.
     */
    public T get() {
        // A null fetch leaves the old value and timestamp, so the next call fetches again once
        // expired.
        if (needsRefresh()) {
            T fetched = fetchValue();
            if (fetched != null) {
                value = fetched;
                fetchedAt = System.currentTimeMillis();
            }
        }
        return value;
    }

    /**
     * Synch fetch in any case.
     *
     * @see #get()
     */
    public T syncAndGet() {
        // Ignores the TTL, but a null result still keeps the previous value.
        T fetched = fetchValue();
        if (fetched != null) {
            value = fetched;
            fetchedAt = System.currentTimeMillis();
        }
        return value;
    }

    /**
     * Implement value fetcher.
     */
    protected abstract T fetchValue();
}
