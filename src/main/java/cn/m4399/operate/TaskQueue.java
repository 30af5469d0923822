/*
 * Process-wide FIFO of banner notifications: callers submit tasks, and the consumer polls them in
 * arrival order.
 */
package cn.m4399.operate;

import java.util.LinkedList;
import java.util.Queue;

public class TaskQueue {
    private static final TaskQueue INSTANCE = new TaskQueue();

    private final Queue<BannerNotification> queue = new LinkedList<>();

    public static TaskQueue getInstance() {
        return INSTANCE;
    }

    void clear() {
        queue.clear();
    }

    BannerNotification poll() {
        // Returns null when the queue is empty, which is why submit refuses null tasks.
        return queue.poll();
    }

    private void enqueue(BannerNotification task) {
        queue.offer(task);
    }

    void submit(BannerNotification task) {
        if (task != null) {
            // Always adds to the shared instance, even if this method is called on another
            // TaskQueue object.
            TaskQueue.getInstance().enqueue(task);
        }
    }
}
