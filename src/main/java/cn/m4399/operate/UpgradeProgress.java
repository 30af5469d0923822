package cn.m4399.operate;

public interface UpgradeProgress<T> {
}
