/*
 * Holds one constant: the name of the X-BUS request header.
 */
package cn.m4399.operate;

class BusConfig {
    public static final String BUS_HEADER_NAME = "X-BUS";
}
