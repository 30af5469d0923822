package cn.m4399.operate.dll;

/**
 * 提供给 DLL 的用户信息
 */
public class DLLUser {
    /**
     * Plain user fields passed to the implementation.
     */
    public String uid;
    public String level;
    public String state;
}
