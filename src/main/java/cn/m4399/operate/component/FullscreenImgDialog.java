package cn.m4399.operate.component;

public class FullscreenImgDialog {
}
