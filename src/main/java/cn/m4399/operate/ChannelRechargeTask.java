package cn.m4399.operate;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.concurrent.Callable;

/**
 * Polls the inquiry address of a payment and reads its answer with the channel's parser.
 */
public class ChannelRechargeTask extends Inquiry {
    private final PayStatusParser parser;

    public ChannelRechargeTask(String inquiryUrl, PayStatusParser parser, AlListener<Void> listener) {
        super(listener);
        // Set before any poll runs, because every task reads it.
        this.inquiryUrl = inquiryUrl;
        this.parser = parser;
    }

    @Override
    protected Callable<AlResult<Void>> createTask() {
        return new Callable<AlResult<Void>>() {
            @Override
            public AlResult<Void> call() {
                // A failed request is passed on as its own result. A reply is judged by the
                // parser, and buildResult asks the same parser once polling ends.
                AlResult<JSONModel> result = Request.get().api(inquiryUrl).execute(JSONModel.class);
                return result.success() ? parser.parseStatus(result.data().json()) : new AlResult<Void>(result);
            }
        };
    }

    /**
     * The status last read once polling has run out.
     */
    @Override
    protected AlResult<Void> buildResult() {
        return parser.checkStatus();
    }
}
