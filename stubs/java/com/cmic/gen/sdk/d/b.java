package com.cmic.gen.sdk.d;

/**
 * Stand-in for the China Mobile one-key login SDK's log record that ConfigCache keeps; the code
 * only creates and stores it.
 */
public class b {
}
