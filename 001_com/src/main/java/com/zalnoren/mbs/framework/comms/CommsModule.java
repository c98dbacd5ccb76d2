/*
 * Declares a channel that starts communication, announces framework lifecycle stages, and sends
 * messages with a sender and int code plus optional bytes or text.
 */
package com.zalnoren.mbs.framework.comms;

public interface CommsModule {

    public boolean startComms();

    public void sendFrameworkStarting();

    public void sendFrameworkStarted();

    public void sendFrameworkRestart();

    public void sendFrameworkStopping();

    public void sendFrameworkExit();

    public void sendMsg(String from, int what);

    public void sendMsg(String from, int what, byte[] buff);

    public void sendMsg(String from, int what, String dbg);
    
}
