package cn.m4399.operate.recharge.status.model;

import cn.m4399.operate.recharge.status.PayStatusModel;

/**
 * Card content of the retain dialog; it carries the same fields as the VIP card of the pay
 * follow-up.
 */
public class InterruptContent extends PayStatusModel.VipInfo {
}
