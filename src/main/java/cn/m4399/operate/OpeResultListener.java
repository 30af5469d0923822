package cn.m4399.operate;

/**
 * Result of an operation that the game started.
 */
public interface OpeResultListener {
    /**
     * The code's meaning depends on the operation, e.g. checkCode gives 0 on acceptance.
     */
    void onResult(int code, String message);
}
