/*
 * Maps error code 101 to a fixed chat authorization message and leaves every other code to
 * BaseError's message.
 */
package com.velvovik.cloud.error;

import com.velvovik.library.error.BaseError;

public class ChatOauthError extends BaseError {

    public ChatOauthError(int code){
        super(code);
    }

    @Override
    public String getErrorMessage(){
        switch (code){
            case 101:
                return "chat oauth error";
        }
        return super.getErrorMessage();
    }
}
