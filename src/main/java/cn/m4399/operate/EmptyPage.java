/*
 * Adds no members of its own to ResultCode and cannot be subclassed.
 */
package cn.m4399.operate;

public final class EmptyPage extends ResultCode {

}
