/*
 * Checks the preconditions for a face verification request. The first failed check returns an
 * AlResult with code 411 and a reason; if all pass, the result is AlResult.OK. validateOrder
 * checks the activity first, then runs the shared client and user checks, then requires an order
 * number.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;

class FaceVerifyValidator {
    /**
     * Checks run in a fixed order: SDK context, client, client id, client group, then user id.
     * Only the first failure is reported.
     */
    public AlResult<Void> validate(FvClient client, String uid) {
        if (AlContext.appContext() == null) {
            return fail("Face Verify SDK not initialized");
        }
        if (client == null) {
            return fail("FvClient not provided");
        }
        if (TextUtils.isEmpty(client.id)) {
            return fail("FvClient.id not provided");
        }
        if (TextUtils.isEmpty(client.group)) {
            return fail("FvClient.bsType not provided");
        }
        if (TextUtils.isEmpty(uid)) {
            return fail("Platform user id not provided");
        }
        return AlResult.OK;
    }

    public AlResult<Void> validateOrder(
            Activity activity, FvClient client, FaceVerifyOrder order
    ) {
        if (!AlChecker.isActivityValid(activity)) {
            return fail("Activity not valid");
        }
        // order is read here without a null check, so callers must pass a non-null order.
        AlResult<Void> result = validate(client, order.uid);
        if (!result.success()) {
            return result;
        }
        if (TextUtils.isEmpty(order.orderNo)) {
            return fail("Face Verify order number not provided");
        }
        return AlResult.OK;
    }

    private AlResult<Void> fail(String reason) {
        return new AlResult<>(411, false, reason);
    }
}
