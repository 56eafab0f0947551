/*
 * Declares the same two methods as ApiResponse and ResponseData; BaseResponse implements all
 * three.
 */
package com.velvovik.library.data;

public interface CommonData {
    int getCode();

    String getErrorMsg();
}
