package cn.m4399.operate.support;

/**
 * A test on one value, such as whether an item is enabled or chosen.
 */
public interface Prediction<T> {
    /**
     * True when t passes; what passing means, and how null is treated, is up to each
     * implementation.
     */
    boolean test(T t);
}
