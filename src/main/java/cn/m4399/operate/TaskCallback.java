package cn.m4399.operate;

public interface TaskCallback<T> {
}
