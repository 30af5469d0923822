/*
 * Holds one logger, tagged "FV", for the face verification code.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

class FvLogger {
    static final JULLogger logger = JUL.getLogger("FV");
}
