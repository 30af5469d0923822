/*
 * Runs Task objects on one shared thread pool and routes their failures to a per-task handler: a
 * rejected submission reaches it on the calling thread, and an exception thrown from execute
 * reaches it on the pool thread through the handler that run installs.
 */
package cn.m4399.operate;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程动态创建, 60s 空闲则回收资源。
 * 采用 SynchronousQueue, 没有线程来接管直接提交的任务, 直接失败.
 *
 */
public class TaskExecutor {

    /**
     * With no core threads and a maximum of 30, a task submitted while 30 are still running is
     * rejected and goes to that task's handler.
     */
    private static final ExecutorService pool =
            new ThreadPoolExecutor(0, 30,
                    60L, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>());

    public static void execute(Task task) {
        try {
            pool.execute(task);
        } catch (Exception e) {
            task.exceptionHandler.uncaughtException(Thread.currentThread(), e);
        }
    }

    public abstract static class Task implements Runnable {

        private final Thread.UncaughtExceptionHandler exceptionHandler;

        protected Task() {
            exceptionHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    e.printStackTrace();
                }
            };
        }

        protected Task(final Context context, final ConfigCache configCache) {
            exceptionHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    // 统计上报
                    configCache.getLogBean().exceptions.add(e);
                    // The throwable is added to the log bean before the report is sent.
                    StatisticsReporter.with(context).report("200025",
                            "发生未知错误", configCache, null);
                }
            };
        }

        @Override
        public void run() {
            // 设置异常捕获回调
            Thread.currentThread().setUncaughtExceptionHandler(exceptionHandler);

            // If execute throws, the line that clears the handler is not reached and the exception
            // leaves run to the handler set above; on a normal return the handler is cleared so
            // the reused pool thread does not carry it into the next task.
            execute();

            // 卸載异常捕获回调
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }

        protected abstract void execute();
    }
}
