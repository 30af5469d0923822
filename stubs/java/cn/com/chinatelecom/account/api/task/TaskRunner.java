package cn.com.chinatelecom.account.api.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the China Telecom one-key login SDK's background runner: one worker thread, tasks
 * in order.
 */
public class TaskRunner {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        WORKER.execute(task);
    }
}
