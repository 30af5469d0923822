/*
 * Translates a result code: 103000 becomes 0, 200020 becomes 80200, 0 becomes startedCode, and any
 * other code passes through unchanged.
 */
package cn.m4399.operate;

class CodeMapper {
    static final int CODE_LOGIN_EXPIRED = 103000;
    static final int CODE_SERVER_BUSY = 200020;

    static int mapCode(int code, int startedCode) {
        int mappedCode = code;
        if (mappedCode == CODE_LOGIN_EXPIRED) {
            mappedCode = 0;
        } else if (mappedCode == CODE_SERVER_BUSY) {
            mappedCode = 80200;
        } else if (mappedCode == 0) {
            mappedCode = startedCode;
        }
        return mappedCode;
    }
}
