/*
 * Checked exception with a message that HttpUtility throws when connecting to or reading from the
 * server times out or fails.
 */
package com.example.exceptions;

public class ServerUnavailable extends Exception
{
    public ServerUnavailable(String msg)
    {
        super(msg);
    }
}
