package cn.m4399.operate.service.archive;

/**
 * The archive server answered with a failure; code and message are the ones it sent.
 */
class CloudArchiveResponseFailedException extends Exception {
    final int code;

    CloudArchiveResponseFailedException(int code, String message) {
        super(message);
        this.code = code;
    }
}
