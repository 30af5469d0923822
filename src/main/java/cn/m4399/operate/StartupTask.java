package cn.m4399.operate;

/**
 * What init starts once the login state has been asked for: the parts that run for the whole
 * session from start-up on.
 */
class StartupTask {

    /**
     * Nothing here waits for the login result; pending orders are the only work started.
     */
    void start() {
        // Paid orders still pending from an earlier session go to the delivering listeners that
        // the game added before init (those added later get them when they are added).
        PayManager.getInstance().getRechargeHistory().redeliver();
    }
}
