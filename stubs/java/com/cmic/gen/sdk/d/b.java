// Stand-in for the log bean of the China Mobile one-key login SDK (outside code, not available
// here): ConfigCache keeps one, and a failed task adds its exception to it.
package com.cmic.gen.sdk.d;

import java.util.ArrayList;
import java.util.List;

public class b {
    public final List<Throwable> exceptions = new ArrayList<>();
}
