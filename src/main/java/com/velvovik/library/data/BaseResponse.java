/*
 * Holds the fields every parsed reply shares, and satisfies three interfaces that all ask for the
 * same getCode and getErrorMsg, so one object can be passed as any of them.
 */
package com.velvovik.library.data;

/**
 * code is the HTTP status of the reply; error_code and error_msg are read from the body when the
 * status is not 200.
 */
public class BaseResponse implements ApiResponse, CommonData, ResponseData {
    protected int code;
    /**
     * Stays 0 unless something sets it, as BaseData.readBundle does for replies whose status is
     * not 200.
     */
    protected int error_code;
    protected String error_msg;

    @Override
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getErrorCode() {
        return error_code;
    }

    public void setErrorCode(int errorCode) {
        this.error_code = errorCode;
    }

    @Override
    public String getErrorMsg() {
        return error_msg;
    }

    public void setErrorMsg(String errorMsg) {
        this.error_msg = errorMsg;
    }
}
