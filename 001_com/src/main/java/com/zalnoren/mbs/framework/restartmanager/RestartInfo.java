package com.zalnoren.mbs.framework.restartmanager;

/**
 * This class describes the information about one restart or shutdown. The class is not mutable.
 */

public class RestartInfo
{
    /**
     * Fields are final and set only in the constructor, so an instance never changes after it is
     * built.
     */
    private final int       type;        //The type of restart or shutdown action
    private final int       params;      //The parameters of restart or shutdown action
    private final String    reason;      //The reason for restart or shutdown
    private final String    error;       //The error message (if any) in case of framework error
    private final long      timestamp;   //The time when restart or shutdown was performed (in milliseconds since January 1, 1970 UTC)

    /**
     * Values are stored as given, with no range or null check; a null reason or error stays null
     * through the getters.
     */
    public RestartInfo(int type, int params, String reason, String error, long timestamp)
    {
        this.type = type;
        this.params = params;
        this.reason = reason;
        this.error = error;
        this.timestamp = timestamp;
    }

    /**
     * Gets the type of restart or shutdown action.
     * @return The type of restart or shutdown action.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Gets the parameters for the type of restart or shutdown action.
     * @return The parameters of restart or shutdown action.
     */
    public int getParameters()
    {
        return params;
    }

    /**
     * Gets the reason for restart or shutdown.
     * @return The reason for restart or shutdown.
     */
    public String getReason()
    {
        return reason;
    }

    /**
     * Gets the error message (if any) in case of framework error.
     * @return The error message in case of framework error, null otherwise.
     */
    public String getError()
    {
        return error;
    }

    /**
     * Gets the time when restart or shutdown was performed.
     * @return The time when restart or shutdown was performed (in milliseconds since January 1, 1970 UTC).
     */
    public long getTimestamp()
    {
        return timestamp;
    }
}
