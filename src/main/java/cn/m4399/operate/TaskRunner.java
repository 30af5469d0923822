package cn.m4399.operate;

import cn.m4399.operate.support.AlContext;

/**
 * Runs {@link ProgressTask}s on the SDK's background executor.
 */
public class TaskRunner {
    public <T> void submit(final ProgressTask<T> task, final TaskCallback<T> callback) {
        AlContext.executor().execute(new Runnable() {
            @Override
            public void run() {
                // submit returns at once; the task itself tells the callback of its progress and
                // result.
                task.execute(callback);
            }
        });
    }
}
