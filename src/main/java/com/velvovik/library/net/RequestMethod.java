/*
 * Constants that alias HttpMethod.GET and HttpMethod.POST; there is no PUT here, and the class
 * cannot be instantiated.
 */
package com.velvovik.library.net;

/**
 * The methods under the name the upload requests use.
 */
public final class RequestMethod {
    public static final HttpMethod GET = HttpMethod.GET;
    public static final HttpMethod POST = HttpMethod.POST;

    private RequestMethod() {
    }
}
