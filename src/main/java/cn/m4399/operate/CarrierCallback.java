package cn.m4399.operate;

public interface CarrierCallback {
}
