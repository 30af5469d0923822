/*
 * Parses a range spec and answers membership and nearest-value queries. parse removes spaces: a
 * spec with commas becomes a DiscreteRange of sorted values; any other spec is split on '-' into a
 * ContinuousRange from the first piece to the last. Both kinds set min and max, so contains is a
 * shared bounds check. floorValue and ceilValue return the nearest allowed value at or below, or
 * at or above, v, or NONE when there is none.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.Prediction;

import java.util.Arrays;

abstract class NumberRange {

    /**
     * Returned by the find helpers, floorValue and ceilValue when no value qualifies.
     */
    static final int NONE = -1;
    int min;
    int max;

    static NumberRange parse(String ranges) {
        ranges = ranges.replace(" ", "");
        // "1, 3,5" becomes "1,3,5", a discrete [1,3,5]; "3 - 7" becomes a continuous 3..7; "4"
        // becomes a continuous 4..4. Non-numeric pieces throw NumberFormatException.
        return ranges.contains(",") ? new DiscreteRange(ranges.split(","))
                : new ContinuousRange(ranges.split("-"));

    }

    /**
     * Inclusive bounds only; on a DiscreteRange [1,5,9], contains(4) is true, so matches is the
     * membership test.
     */
    boolean contains(int v) {
        return v >= min && v <= max;
    }

    abstract boolean matches(int v);

    abstract int floorValue(int v);

    abstract int ceilValue(int v);

    public static class ContinuousRange extends NumberRange {

        ContinuousRange(String[] range) {
            min = Integer.parseInt(range[0]);
            // Only the first and last pieces are used, so "3-7" gives min 3 and max 7.
            max = Integer.parseInt(range[range.length - 1]);
        }

        @Override
        boolean matches(final int v) {
            return contains(v);
        }

        @Override
        int floorValue(int v) {
            // Clamps down to max: floorValue(8) on "3-7" returns 7, and floorValue(1) returns NONE.
            return v < min ? NONE : Math.min(v, max);
        }

        @Override
        int ceilValue(int v) {
            // On "3-7", ceilValue(1) returns 3, ceilValue(5) returns 5 and ceilValue(9) returns
            // NONE.
            return v > max ? NONE : Math.max(v, min);
        }

        @Override
        public String toString() {
            return "Continuous{" +
                    "min=" + min +
                    ", max=" + max +
                    '}';
        }
    }

    public static class DiscreteRange extends NumberRange {

        private final int[] range;

        DiscreteRange(String[] range) {
            this.range = new int[range.length];
            for (int i = 0; i < range.length; i++) {
                this.range[i] = Integer.parseInt(range[i]);
            }
            // The sort must come first: min and max read the ends, findFirst scans up from the
            // smallest and findLast scans down from the largest. "9,1,5" becomes [1,5,9].
            Arrays.sort(this.range);
            min = this.range[0];
            max = this.range[this.range.length - 1];
        }

        private int findFirst(Prediction<Integer> prediction) {
            for (int r : range) {
                if (prediction.test(r)) {
                    return r;
                }
            }

            return NONE;
        }

        private int findLast(Prediction<Integer> prediction) {
            for (int i = range.length - 1; i > -1; --i) {
                if (prediction.test(range[i])) {
                    return range[i];
                }
            }

            return NONE;
        }

        @Override
        boolean matches(final int v) {
            return findFirst(new Prediction<Integer>() {
                @Override
                public boolean test(Integer o) {
                    return v == o;
                }
            }) != NONE;
        }

        @Override
        int floorValue(final int v) {
            // Largest element <= v: on [1,5,9], floorValue(4) returns 1 and floorValue(0) returns NONE.
            return findLast(new Prediction<Integer>() {
                @Override
                public boolean test(Integer o) {
                    return v >= o;
                }
            });
        }

        @Override
        int ceilValue(final int v) {
            // Smallest element >= v: on [1,5,9], ceilValue(6) returns 9 and ceilValue(10) returns
            // NONE.
            return findFirst(new Prediction<Integer>() {
                @Override
                public boolean test(Integer o) {
                    return v <= o;
                }
            });
        }

        @Override
        public String toString() {
            return "Discrete{" +
                    "range=" + Arrays.toString(range) +
                    '}';
        }
    }
}
