/*
 * Pairs a user agent string with where it goes, HEAD (0) or TAIL (1); the one-argument constructor
 * picks TAIL.
 */
package cn.m4399.operate.support.network;

public class UserAgent {
    public static final int HEAD = 0;
    public static final int TAIL = 1;

    final int position;
    final String value;

    public UserAgent(String value) {
        this.position = TAIL;
        this.value = value;
    }

    public UserAgent(int position, String value) {
        this.position = position;
        this.value = value;
    }
}
