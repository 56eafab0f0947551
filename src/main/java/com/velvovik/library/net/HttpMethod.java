/*
 * The request methods HttpClientProvider supports; its code treats every value other than GET as
 * one that sends a body.
 */
package com.velvovik.library.net;

public enum HttpMethod {
    GET, POST, PUT
}
