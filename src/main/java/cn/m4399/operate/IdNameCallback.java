/*
 * Callback receiving a timestamp, request id and account info together.
 */
package cn.m4399.operate;

public interface IdNameCallback {
  void onResult(long timestamp, String requestId, OnekeyAccountInfo accountInfo);
}
