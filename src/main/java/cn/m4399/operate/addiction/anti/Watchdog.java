/*
 * Pauses or resumes the host's counting from ProviderHub's time-allowed check. schedule() queues
 * one check 5 seconds later on its own handler, and cancel() clears that handler.
 */
package cn.m4399.operate.addiction.anti;

import cn.m4399.operate.provider.ProviderHub;

/**
 * Periodically pauses or resumes the anti-addiction counting.
 */
class Watchdog {
    private static final int INTERVAL_SECONDS = 5;
    private final AppLog handler = new AppLog();
    private final Runnable checkTask = new Runnable() {
        @Override
        public void run() {
            // Time allowed means unfrozen.
            host.setFrozen(!ProviderHub.getInstance().isTimeAllowed());
        }
    };

    private final AntiEventSink host;

    Watchdog(AntiEventSink host) {
        this.host = host;
    }

    void schedule() {
        handler.schedule(checkTask, INTERVAL_SECONDS * 1000);
    }

    void cancel() {
        handler.cancelAll();
    }
}
