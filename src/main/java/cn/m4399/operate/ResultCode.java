/*
 * Holds the shared integer status and error codes.
 */
package cn.m4399.operate;

public class ResultCode {

	// 状态
	public static final int STATUS_UNSET = 0;
	/**
	 * Shares the value 0 with STATUS_UNSET, so a comparison with either constant matches both.
	 */
	public static final int STATUS_DEFAULT = 0;
	static final int STATUS_ONE = 1;
	static final int STATUS_TWO = 2;
	public static final int STATUS_THREE = 3;
	static final int STATUS_FOUR = 4;
	static final int STATUS_FIVE = 5;
	public static final int STATUS_SIX = 6;

	public static final int ERROR_CODE_100001 = 100001;
	public static final int ERROR_CODE_100002 = 100002;

	public static final int ERROR_CODE_NETWORK = -10008;
	public static final int ERROR_CODE_80103 = 80103;
	/**
	 * CmUnionPreLogin.getResult reports this code when no pre-login status exists yet.
	 */
	public static final int ERROR_CODE_80104 = 80104;
	public static final int ERROR_CODE_80101 = 80101;
	public static final int ERROR_CODE_80200 = 80200;
	public static final int ERROR_CODE_80201 = 80201;

}
