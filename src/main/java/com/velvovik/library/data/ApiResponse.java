/*
 * The status code and error message a parsed reply exposes; BaseResponse implements it.
 */
package com.velvovik.library.data;

public interface ApiResponse {
    int getCode();

    String getErrorMsg();
}
