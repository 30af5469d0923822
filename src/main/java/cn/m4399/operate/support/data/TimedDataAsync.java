package cn.m4399.operate.support.data;

import cn.m4399.operate.support.ChainedMap;

public abstract class TimedDataAsync<T> extends TimedData<T> {

    public TimedDataAsync(long ttl) {
        super(ttl);
    }

    /**
     * If value has never been fetched or expires, async fetch it.
     * Otherwise offers the stored value.
     *
     * @param listener A callback to offer fetched value.
     */
    public void get(DataListener<T> listener) {
        get(new ChainedMap<String, Object>(), listener);
    }

    /**
     * If value has never been fetched or expires, async fetch it.
     * Otherwise offers the stored value.
     *
     * @param params   Parameters passed to {@link #fetchData}
     * @param listener A callback to offer fetched value.
     */
    public void get(ChainedMap<String, Object> params, final DataListener<T> listener) {
        // Fetch results are not cached when value is null; the listener then gets the last stored
        // value, possibly null.
        if (needsRefresh()) {
            fetchData(params, new DataListener<T>() {
                @Override
                public void onFinished(int statusCode, String message, T value) {
                    if (value != null) {
                        // Stores value and time before calling back, so the listener sees the
                        // fresh value.
                        TimedDataAsync.this.value = value;
                        fetchedAt = System.currentTimeMillis();
                        listener.onFinished(statusCode, message, TimedDataAsync.this.value);
                    } else {
                        listener.onFinished(statusCode, message, TimedDataAsync.this.value);
                    }
                }
            });
        } else {
            // Cached path reports a fixed 200 "ok" without fetching.
            listener.onFinished(200, "ok", value);
        }
    }

    /**
     * Implement value fetcher.
     *
     * @param params   Parameters of the fetch.
     * @param listener A callback to offer fetched value.
     */
    protected abstract void fetchData(ChainedMap<String, Object> params, DataListener<T> listener);
}
