/*
 * Runs a batch of requests and calls one callback once all of them have reported back. add stores
 * each request with its model class and listener. execute starts every stored task with a Counter
 * sized to the task count; each completion counts it down, and the callback runs when it reaches
 * zero.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * You should follow these steps:
 * <li>add requests by {@link AsyncRequestExecutor#add(Request, Class, AlListener)}
 * <li>then, execute by {@link AsyncRequestExecutor#execute(Callable)}; the callable is called
 * after every request has finished
 */
public class AsyncRequestExecutor {

    Counter counter;
    List<RequestTask<?>> tasks;

    public AsyncRequestExecutor() {
        tasks = new ArrayList<>();
    }

    public <T extends ResponseModel> AsyncRequestExecutor add(
            Request request, Class<T> modelClass, AlListener<T> staged) {
        tasks.add(new RequestTask<>(request, modelClass, staged));
        return this;
    }

    public void execute(Callable<Boolean> callback) {
        int size = tasks.size();
        // The Counter is sized when execute is called; with no tasks added, nothing ever counts
        // down and the callback never runs.
        Counter counter = new Counter(size, callback);
        for (int i = 0; i < size; i++) {
            tasks.get(i).execute2(counter);
        }
    }

    public static class Counter {
        final Callable<Boolean> callable;
        int remaining;
        int failures;

        public Counter(int remaining, Callable<Boolean> callable) {
            this.remaining = remaining;
            this.callable = callable;
        }

        void countDown(boolean success) {
            // Example: three tasks, one of which fails, take remaining from 3 to 2 to 1 to 0 and
            // failures to 1, and the callable runs on the third call; an exception from it is
            // printed and not rethrown.
            remaining--;
            if (!success) {
                failures++;
            }
            if (remaining == 0) {
                try {
                    callable.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static class RequestTask<T extends ResponseModel> {
        Request request;
        Class<T> responseClass;
        AlListener<T> listener;

        public RequestTask(Request request, Class<T> responseClass, AlListener<T> listener) {
            this.request = request;
            this.responseClass = responseClass;
            this.listener = listener;
        }

        public void execute2(final Counter counter) {
            request.execute(responseClass, new AlListener<T>() {
                @Override
                public void onFinished(AlResult<T> result) {
                    // The task's own listener runs before countDown, so the last listener has
                    // finished before the batch callback starts.
                    listener.onFinished(result);
                    counter.countDown(result.success());
                }
            });
        }
    }
}
