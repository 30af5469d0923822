// Stand-in for a finished request of the China Mobile one-key login SDK (outside code, copied into
// this package by the first commit but not included): ResultCallback3 receives it.
package cn.m4399.operate;

public class Request2 {
}
