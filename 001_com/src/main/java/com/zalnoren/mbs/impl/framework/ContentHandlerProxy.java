/*
 * ContentHandler that forwards getContent to a handler taken from a service registration, which
 * setHandler can swap. For a factory service, the handler comes from ServiceFactory.getService for
 * the system bundle, going through the security helper when security is on. Both methods are
 * synchronized, so a swap never overlaps a call.
 */
package com.zalnoren.mbs.impl.framework;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

import org.osgi.framework.ServiceFactory;

public final class ContentHandlerProxy extends java.net.ContentHandler {
    
    
    protected ContentHandler handler;
    
  
    protected ServiceRegistrationImpl reg;
    
    
    protected int ranking;
    
    
    public ContentHandlerProxy(ServiceRegistrationImpl r) {
        setHandler(r);
    }
    
    
    protected synchronized void setHandler(ServiceRegistrationImpl r) {
        reg = r;
        if (r == null){
            handler = null;
            // Without a registration, the ranking drops to the lowest int, below any registered
            // handler.
            ranking = Integer.MIN_VALUE;
        }else{
            if(r.factory){         
              ranking = r.ranking;
              try{
                handler = (ContentHandler) (Framework.useSecurity ? Framework.security.doPrivileged
                          (0x04, r.s, Framework.systemBundle, r, null) : ((ServiceFactory) r.s).getService(Framework.systemBundle, r));
                }catch(Exception not_possible){};      
            }else{
              ranking = r.ranking;
              handler = (ContentHandler) r.s;
            }        
        }
    }
    
    
    public synchronized Object getContent(URLConnection theConnection)
                                          throws IOException
    {
        // With no handler, the connection's raw input stream is returned.
        if (handler == null)
            return theConnection.getInputStream();
        return handler.getContent(theConnection);        
    }
}
