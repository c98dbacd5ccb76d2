/*
 * Declares a single trace call: two int codes, extra text and a timestamp flag.
 */
package com.zalnoren.mbs.framework.tracer;

public interface TraceService {
    
    public void trace(int where, int what, String extra, boolean withTimeStamp);
}
