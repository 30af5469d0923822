package cn.m4399.operate;

/**
 * What init starts once the login state has been asked for: the parts that run for the whole
 * session from start-up on.
 */
class StartupTask {

    void start() {
    }
}
