package com.crittercism.internal;

public final class HttpResponse {
    /** HTTP status code, or -1 if an exception occurred. */
    int statusCode = -1;
    /** Response body. */
    byte[] body;
    /** If an exception occurred, it is stored here. */
    Exception error;

    public HttpResponse(int status, byte[] body){
        this.statusCode = status;
        this.body = body;
    }
    public HttpResponse(Exception exc){
        this.error = exc;
    }
}
