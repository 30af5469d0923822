/*
 * Callback that receives an OpeResultListener through onResult.
 */
package cn.m4399.operate;

public interface OpeResultCallback {

    void onResult(OpeResultListener lis);

}
