/*
 * Holds two strings with chainable setters; first starts as an empty string while second stays
 * null until set.
 */
package cn.m4399.operate;

public final class Pair2 {
    private String first = "";
    private String second;

    public Pair2 setFirst(String first) {
        this.first = first;
        return this;
    }

    public Pair2 setSecond(String second) {
        this.second = second;
        return this;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
