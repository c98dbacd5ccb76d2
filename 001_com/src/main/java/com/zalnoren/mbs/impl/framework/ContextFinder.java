/*
 * ClassLoader with no parent that finds classes and resources through the class loaders of the
 * classes on the current call stack. Each lookup resets the iterator from the stack captured by a
 * SecurityManager subclass. next() then returns the next untried loader, skipping ContextFinder
 * frames, null loaders and this loader. The search stops after the framework's own loader or a
 * ClassProvider loader. When Framework.useDoPrivileged is set, init0 and next0 run through
 * AccessController.doPrivileged with this object as the action, and run() picks the work from
 * type. The first instance sets up the static state.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.mbs.framework.classloader.ClassProvider;

import java.io.IOException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.Vector;

public final class ContextFinder extends ClassLoader implements PrivilegedExceptionAction {

  /**
   * Loader of ContextFinder itself; reaching it ends a search.
   */
  static ClassLoader contextFinderCL;
  
  static InternalSecurityManager internalSM;
  
  static boolean inited = false;
   
  private Class[] callstack;
  
  /**
   * The stack walk starts at entry 2, passing over the first two entries of the captured context.
   */
  private int index = 2;
  
  /**
   * Loaders already returned in the current lookup, so each is tried only once.
   */
  private Vector triedClassLoaders  = new Vector(2, 3);
  
  private boolean stopIteration = false;
  
  private final static int INIT = 1;
  
  private final static int NEXT = 2;
  
  /**
   * Hands the requested action from doPrivileged to run(); guarded by lock() and unlock().
   */
  private int type;
  
  /**
   * Number of threads blocked in lock(); unlock() only notifies when this is above zero.
   */
  private int waiting = 0;
  
  private boolean locked = false;
  
  private Object lock = new Object();

  public ContextFinder(){
    super(null);
    
    if(!inited) //init at the very start of the first
      init();
  }
    
  private void init(){
    Thread t = PrivThManagerImpl.markCurrent0(); 
    
    try{
      if(Framework.useDoPrivileged){
        try{
          doPrivileged(INIT);
        }catch(Exception e){
          if(FWLog.LVL >= -2)
             FWLog.instance.warning(0L, "Error initting Context Class Loader", e);
        }
      }else{
        init0(); 
      } 
    }finally{
        if(t != null)
          PrivThManagerImpl.unmark0(t);
    }
  }
  
  /**
   * Synchronized because callstack, index and triedClassLoaders belong to the instance and are
   * reset by every lookup.
   */
  protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException{ 
  
    initIterator();
    
    ClassLoader delegant = null;
    
    while(!stopIteration){
             
      delegant = next();
                
        if(delegant != null){
          try{           
            return delegant.loadClass(name);
          }catch(ClassNotFoundException cnfe){
             //continue with next
          }
        }           
    }

    throw new ClassNotFoundException(name);
  }
  
  public synchronized URL getResource(String name){
    
    initIterator();
    
    URL url = null;
    
    ClassLoader delegant = null;
  
    while(!stopIteration){

      delegant = next();
    
      if(delegant != null)
        url = delegant.getResource(name);
      
      if(url != null)
        return url;
    }
    
    return null;
  }

  /**
   * ClassLoader.getResources normally returns a non-null enumeration, possibly empty, so the first
   * loader reached usually gives the result.
   */
  protected synchronized Enumeration findResources(String name) throws IOException{
    initIterator();
    
    Enumeration resources = null;
    
    ClassLoader delegant = null;
        
    while(!stopIteration){
     
      delegant = next();
    
      if(delegant != null){
        try{
          resources = delegant.getResources(name);
          if(resources != null)
            return resources;
        }catch(IOException ioe){
          //continue with next
        }
      }
    }
    
    return null;
  }
  
  private void initIterator(){
    
    // The stack is captured here, so later next() calls walk the caller's frames as they were at
    // the start of the lookup.
    this.callstack = internalSM.getClassContext();
    
    triedClassLoaders.removeAllElements();
    
    this.stopIteration = false;
    
    this.index = 2;
  }
    
  protected ClassLoader next(){
    
    Thread t = PrivThManagerImpl.markCurrent0(); 
    
    try{      
      if(!Framework.useDoPrivileged) 
        return next0();

      try{    
        return (ClassLoader)doPrivileged(NEXT);
      }catch(Exception e){
        if(FWLog.LVL >= 2)
          FWLog.instance.warning(0L, "Error in iteration", e);
        return null;
      } 
    }finally{
        if(t != null)
          PrivThManagerImpl.unmark0(t);
    }
    
  }
  
  private static Class finderClass;
  
  protected static void init0(){
    // finderClass is looked up once by name and then reused.
    contextFinderCL = (finderClass == null ? finderClass = classForName("com.zalnoren.mbs.impl.framework.ContextFinder") : finderClass)
                      .getClassLoader();
    internalSM = new InternalSecurityManager();
    inited = true;
  }
  
  /**
   * Example: with four stack entries where entries 2 and 3 both use loader L1, the first call
   * returns L1 and sets index to 3. The next call skips entry 3 as already tried, so it ends with
   * stopIteration set and returns null.
   */
  protected ClassLoader next0(){
        
    ClassLoader next = null;
    
    for(int i = index; i < callstack.length; i++){
      
      next = callstack[i].getClassLoader();
         
      if((callstack[i] != (finderClass == null ? finderClass = classForName("com.zalnoren.mbs.impl.framework.ContextFinder"): finderClass))
          && (next != null) && (next != this) && !triedClassLoaders.contains(next)){
        
        triedClassLoaders.add(next);
                         
        // the framework loader or a bundle class loader ends the search
        if(next == contextFinderCL || next instanceof ClassProvider ){
           stopIteration = true;
        }
               
        // The next call resumes after this frame; at the last frame the search ends at once.
        index = i + 1;
        
        if(index == callstack.length)
          stopIteration = true;
       
        return next;
      }
    }
    stopIteration = true;
    return null;
  }

  //--------------------------------security manager methods-------------------------------------------------
 
  private Object doPrivileged(int type) throws PrivilegedActionException{
    // Held until run() has read type, so concurrent calls cannot overwrite each other's action.
    lock();
    this.type = type;
    return java.security.AccessController.doPrivileged(this);
  }

  public Object run(){

    int t = type;   

    // Released before the work runs, so the lock covers only the handover of type, not the
    // loading.
    unlock();
 
    switch(t){
      case INIT : ContextFinder.init0();  break;
      case NEXT : return next0();
    }
  
    return null;	
  }
 
  void lock(){
    synchronized(lock){
      // Loops so that locked is checked again after each wakeup; anything thrown by wait is
      // ignored.
      while(locked){
        try{
          waiting++;
          lock.wait();
        }catch(Throwable t){}
        waiting--;
      }
      locked = true;
    }
  }
  
  void unlock(){
    synchronized(lock){
      locked = false;
      if(waiting > 0)
        lock.notifyAll();
    }
  }

  
//--------------internal SM exposing the class context-------------------------------------------------------
  
  static final class InternalSecurityManager extends SecurityManager{
    
    /**
     * Makes the protected SecurityManager.getClassContext callable from ContextFinder.
     */
    public Class[] getClassContext(){
          return super.getClassContext();
    }
  }
  
  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError.
   */
  static Class classForName(String cn){
    try{
      return Class.forName(cn);
    }catch(ClassNotFoundException cnfe){
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
    
}
