/*
 * Constant action names for the face verification order, check and fetch steps and for the tx
 * init, login, camera and verification steps; every value starts with action_.
 */
package cn.m4399.operate;

public interface ActionNames {
    // face verification
    String FV_NEW_ORDER = "action_fv_new_order";
    String FV_CHECK_START = "action_fv_check_start";
    String FV_CHECK_END = "action_fv_check_end";
    String FV_FETCH_START = "action_fv_fetch_start";
    String FV_FETCH_END = "action_fv_fetch_end";

    // tx actions
    String TX_INIT = "action_tx_init";
    String TX_LOGIN = "action_tx_login";
    String TX_OPEN_CAMERA = "action_tx_open_camera";
    String TX_FV_START = "action_tx_fv_start";
    String TX_FV_END = "action_tx_fv_end";
}
