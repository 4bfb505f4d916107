package com.brimerex.installs.models;

/**
 * Server answer to an update, upload or form submission, read by Gson from
 * {"success": bool, "message": str}.
 */
public class UpdateResponse {

    /**
     * Gson leaves these false and null when the answer omits them.
     */
    private boolean success;
    private String message;

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
