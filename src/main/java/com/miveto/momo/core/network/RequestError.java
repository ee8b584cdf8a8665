package com.miveto.momo.core.network;

/**
 * errorCode is the body's error_code (0 when absent, -1 for network failures), errorMessage its
 * error and description its description.
 */
public class RequestError {

    public int errorCode;
    public String errorMessage;
    public String description;

    public RequestError(int errorCode, String errorMessage, String description) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.description = description;
    }

    @Override
    public String toString() {
        return "RequestError{errorCode=" + errorCode + ", errorMessage='" + errorMessage
                + "', description='" + description + "'}";
    }
}
