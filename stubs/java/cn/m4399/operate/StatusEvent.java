// Stand-in for a status event of the China Mobile one-key login SDK (outside code, copied into
// this package by the first commit but not included): DataCallback receives it.
package cn.m4399.operate;

public class StatusEvent {
}
