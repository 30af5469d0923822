package cn.m4399.operate;

/**
 * Pay type 77, the SDK's own cashier: its order url is a pay page, paid like the other web
 * channels.
 */
class PayType77Flow extends PayWebFlow {
}
