package cn.com.chinatelecom.account.sdk;

/**
 * Stand-in for the China Telecom one-key login SDK's result callback (see CtAuth): the answer
 * comes as JSON text.
 */
public interface ResultListener {
    void onResult(String result);
}
