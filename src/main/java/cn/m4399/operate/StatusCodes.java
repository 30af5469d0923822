/*
 * Named integer status codes, exposed as implicitly public static final interface fields.
 */
package cn.m4399.operate;

public interface StatusCodes {
    int CODE_200 = 200;
    int CODE_201 = 201;
    int CODE_202 = 202;
    int CODE_184 = 184;
    int CODE_301 = 301;

    int CODE_411 = 411;
    int CODE_421 = 421;
    int CODE_422 = 422;
    int CODE_431 = 431;
}
