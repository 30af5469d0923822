package cn.m4399.operate;

public abstract class InitCallback implements OperateCenter.OnInitGlobalListener {
}
