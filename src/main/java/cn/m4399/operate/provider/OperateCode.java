package cn.m4399.operate.provider;

/**
 * The codes that a failure listener of the game's services gets.
 */
public interface OperateCode {
    /**
     * The server refused the request.
     */
    int CODE_FAILED = 3;
    /**
     * The request did not reach an answer: network, signature or argument error.
     */
    int CODE_ERROR = 5;
}
