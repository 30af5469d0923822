/*
 * Callback with one method for status events and one for error responses.
 */
package cn.m4399.operate;

public interface DataCallback {
    void onStatus(StatusEvent event);
    void onError(HttpResponse error);
}
