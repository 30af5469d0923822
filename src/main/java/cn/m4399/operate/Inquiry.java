/*
 * Polls for a payment result. Each poll runs the subclass task on a background executor, checks it
 * on the main thread 2 seconds later, and then delivers a finished result, polls again or, once
 * the timeout counter is spent, delivers a fallback result. The counter starts at 6 and drops by 2
 * per poll, so at most three queries run. After a finished result the listener is replaced with a
 * no-op, so any later delivery is ignored.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 支付结果的主动查询。
 */
public abstract class Inquiry {
    /**
     * 默认超时计数，每次查询减 2。
     */
    private static final int DEFAULT_TIMEOUT = 6;
    /**
     * 状态处理中。
     */
    protected static final int STATUS_PROCESSING = 2;
    /**
     * 处理中的提示结果。
     */
    protected static final AlResult<Void> PROCESSING_RESULT = new AlResult<>(
            STATUS_PROCESSING, true, Res.string("m4399_ope_pay_status_processing_details"));

    /**
     * Bound to the main looper, so the delayed check and every listener call run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 最近一次查询结果。
     */
    private AlResult<Void> lastResult;
    private AlListener<Void> listener;

    /**
     * 支付结果的查询地址。
     */
    protected String inquiryUrl;
    /**
     * 超时计数。
     */
    protected final AtomicInteger timeout = new AtomicInteger(DEFAULT_TIMEOUT);

    public Inquiry(AlListener<Void> listener) {
        this.listener = listener;
    }

    /**
     * 轮训支付结果异步任务。
     *
     * @return 异步任务
     */
    abstract protected Callable<AlResult<Void>> createTask();

    /**
     * 超时后生成最终结果。
     *
     * @return 生成结果
     */
    abstract protected AlResult<Void> buildResult();

    public void poll() {
        final Callable<AlResult<Void>> runner = createTask();
        final FutureTask<AlResult<Void>> task = new FutureTask<>(runner);

        if (timeout.get() > 0) {
            timeout.addAndGet(-2);

            // For request timeout.
            AlContext.executor().execute(task);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A task still running after 2000 ms is cancelled and counts as a spent
                    // attempt before the next poll.
                    if (task.isDone()) {
                        AlResult<Void> mayResult;
                        try {
                            mayResult = task.get();
                            // A null or failing task is treated as still processing, so it leads
                            // to another poll and never ends polling by itself.
                            if (mayResult == null)
                                mayResult = PROCESSING_RESULT;
                        } catch (Exception e) {
                            e.printStackTrace();
                            mayResult = PROCESSING_RESULT;
                        }

                        lastResult = mayResult;
                        if (isFinished(lastResult)) {
                            listener.onFinished(lastResult);
                            listener = new AlListener<Void>() {
                                @Override
                                public void onFinished(AlResult<Void> result) {
                                    // Empty, do nothing.
                                }
                            }; // Do nothing next time.
                        } else
                            poll();
                    } else {
                        task.cancel(true);
                        poll();
                    }
                }
            }, 2000);

            return;
        }

        // Timed out.
        if (lastResult == null) {
            lastResult = PROCESSING_RESULT;
        } else if (lastResult.isNetworkError()) {
            lastResult = new AlResult<>(STATUS_PROCESSING, true, Res.string("m4399_network_error_no_connection"));
        } else {
            lastResult = buildResult();
        }
        listener.onFinished(lastResult);
    }

    @Override
    public String toString() {
        return "Inquiry{" +
                "mInquiryUrl='" + inquiryUrl + '\'' +
                ", mTimeout=" + timeout +
                '}';
    }

    protected boolean isFinished(AlResult<Void> result) {
        // Codes 0 and 3 end polling; any other code, such as STATUS_PROCESSING 2, leads to another
        // poll.
        return result.code() == 0
                || result.code() == 3;
    }
}
