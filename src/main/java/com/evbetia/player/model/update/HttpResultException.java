package com.evbetia.player.model.update;

/**
 * HTTP response with an error status; keeps the status and the error body sent by the server.
 */
public class HttpResultException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int httpStatus;
    private final String errorData;

    public HttpResultException(int httpStatus, String message, String errorData) {
        super(message);
        this.httpStatus = httpStatus;
        this.errorData = errorData != null ? errorData : "";
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    /**
     * @return the response error body, empty if there was none
     */
    public String getErrorData() {
        return errorData;
    }
}
