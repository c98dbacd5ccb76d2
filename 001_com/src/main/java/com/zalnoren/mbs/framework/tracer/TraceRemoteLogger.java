/*
 * Declares a sink that accepts a client, sends byte-array logs asynchronously or synchronously,
 * and receives byte commands.
 */
package com.zalnoren.mbs.framework.tracer;

import java.io.IOException;

public interface TraceRemoteLogger {
	void acceptClient( );
	void sendLog(byte[] msg)throws IOException;
	void sendLogSynch(byte[] data)throws IOException;
	void sendLogSynch(byte[] data, int offset, int length)throws IOException;
	void destroy( );
	void receiveCommand(byte[] cmd)throws IOException;	
}
