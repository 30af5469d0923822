package cn.m4399.operate.provider;

public interface OperateCode {
}
