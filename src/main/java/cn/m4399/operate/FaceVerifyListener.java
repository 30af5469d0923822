package cn.m4399.operate;

/**
 * Receives the end of a face verification.
 */
public interface FaceVerifyListener {
    /**
     * @param code    200 passed, 201 limit reached, 184 no network, any other code failed
     * @param message the message to show
     * @param data    the order number the result belongs to
     */
    void onResult(int code, String message, String data);
}
