/*
 * A third copy of getCode and getErrorMsg, implemented by BaseResponse.
 */
package com.velvovik.library.data;

public interface ResponseData {
    int getCode();

    String getErrorMsg();
}
