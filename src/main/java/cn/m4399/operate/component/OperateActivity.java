package cn.m4399.operate.component;

public class OperateActivity extends cn.m4399.operate.support.app.AbsActivity {
}
