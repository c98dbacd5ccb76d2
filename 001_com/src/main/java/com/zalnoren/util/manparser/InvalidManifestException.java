package com.zalnoren.util.manparser;

/**
 * Thrown when a manifest or a header value does not follow the manifest syntax.
 */
public class InvalidManifestException extends Exception
{
  private static final long serialVersionUID = 1L;

  public InvalidManifestException(String message)
  {
    super(message);
  }

  /**
   * @param line
   *          the offending line or value, appended to the message.
   */
  public InvalidManifestException(String message, String line)
  {
    // The message reads "message: line"; a null line appears as "null".
    super(message + ": " + line);
  }
}
