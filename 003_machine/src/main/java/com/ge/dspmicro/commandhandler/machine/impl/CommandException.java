package com.ge.dspmicro.commandhandler.machine.impl;

/**
 * Exception to be thrown when a machine command fails.
 *
 */
public class CommandException extends Exception {
    /**
     * serial version id
     */
    private static final long serialVersionUID = 1L;

    private String reason;

    /**
     * @param failureReason
     */
    public CommandException(String failureReason) {
        // The reason is kept in its own field rather than passed to super, so getMessage stays
        // null and callers must read getReason.
        super();
        this.reason = failureReason;
    }

    /**
     * @param failureReason
     * @param cause
     */
    public CommandException(String failureReason, Throwable cause) {
        // With a cause, getMessage returns the cause's text, not failureReason.
        super(cause);
        this.reason = failureReason;
    }

    /**
     * @return the reason
     */
    public String getReason() {
        return this.reason;
    }
}
