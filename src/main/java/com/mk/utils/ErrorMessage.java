package com.mk.utils;

/**
 * The error body a REST service answers with, {"message": "..."}, read by gson.
 */
public class ErrorMessage {
    private String message;

    public String getMessage() {
        return message;
    }
}
