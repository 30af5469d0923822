package com.cmic.gen.sdk.d;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the China Mobile one-key login SDK's log record that ConfigCache keeps; a failed
 * task adds its exception to it.
 */
public class b {
    public final List<Throwable> exceptions = new ArrayList<>();
}
