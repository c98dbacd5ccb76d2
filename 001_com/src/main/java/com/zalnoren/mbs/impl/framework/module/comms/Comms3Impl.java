/*
 * Bridges the framework to an external management agent over a message-passing Comms service.
 * startComms builds a CoreImpl, registers it as a system service, and looks up the Comms and
 * TargetManager instances from it. It then resolves the agent's target and binds this object as
 * the listener for the framework module id. initState records how far that startup got, and close0
 * uses it to dispose only what was created. Each public entry point marks the calling thread, then
 * either calls its matching "0" method directly or, when Framework.useDoPrivileged is set, routes
 * through the pea helper with its own integer code, and unmarks the thread in a finally block.
 */
package com.zalnoren.mbs.impl.framework.module.comms;

import com.zalnoren.mbs.framework.comms.CommsModule;
import com.zalnoren.mbs.framework.security.AbstractPEA;
import com.zalnoren.mbs.impl.framework.FWLog;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.mbs.impl.framework.TimeListener;
import com.zalnoren.mbsa.comms.Comms;
import com.zalnoren.mbsa.comms.CommsListener;
import com.zalnoren.mbsa.comms.CommsMessage;
import com.zalnoren.mbsa.core.Base;
import com.zalnoren.mbsa.impl.core.CoreImpl;
import com.zalnoren.mbsa.targetmanager.TargetID;
import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.targetmanager.TargetManager;
import com.zalnoren.mbsa.utils.DataFormatter;
import com.zalnoren.util.os.OsInfo;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

//$JL-I18N$

public final class Comms3Impl implements CommsModule, CommsListener, TimeListener {

    // property names for messaging settings
    static String USE_ID_ICOMMS; // mbs.mbsa.comms.id
    static String USE_ID_ITARGETMANAGER; // mbs.mbsa.tm.id
    static String USE_ID_IRUNTIMECONTROLLER; // mbs.mbsa.rtc.id
    static String USE_TRANSPORT_ID; // mbs.mbsa.transport.id
    static String USE_MBSA_TARGET_TYPE; // mbs.mbsa.target.type
    /**
     * Instance number for the agent's TargetID, read through Framework.getInt with a default of 1.
     */
    static int USE_MBSA_INSTANCE_NUMBER; // mbs.mbsa.instance.number
    /**
     * When true, startComms0 leaves pingTimeout at its default and sendFrameworkStarted0 never
     * sends the first ping.
     */
    static boolean DISABLE_PING_EVENTS; // mbs.mbsa.ping.disable
    static String ID_PING_MANAGER = "com.zalnoren.mbsa.mbsmanager";
    /**
     * Ping period in milliseconds, 30000 unless overridden by mbs.mbsa.ping.timeout; getTimeout
     * hands this value to the time-event machinery.
     */
    long pingTimeout = 30000;
    
    /**
     * Id of the module.
     */
    public static final String ID_MODULE_FRAMEWORK = "com.zalnoren.mbs.framework";

	/**
	 * Number of consecutive ERR_CODE send failures that stops the framework; 0 turns the counting
	 * off, because the check in sendMsg0 short-circuits before incrementing.
	 */
	static int maxErrors = 0;
	static int currentErrors = 0;
	/**
	 * Static, so once sendMsg0 clears it, every later send from any instance is dropped silently.
	 */
	static boolean active = true;
	
	/**
	 * The only postMessage result that counts toward maxErrors; any other non-zero code is just
	 * logged.
	 */
	final static int ERR_CODE = -5102;
	
	// services
	Comms comms     = null;
    CoreImpl core   = null;
    TargetManager tManager = null;
    
    // info
    TargetID mbsaTargetId;
    /**
     * Filled in by comms.getTargetID and later serialized into the autostart reset message; it may
     * still be null there, which sendAutoStart handles.
     */
    TargetID fwTargetId;
    TargetInfo mbsaTargetInfo;
    /**
     * Stays -1 when OsInfo gives no system info; it is sent as an 8-byte value in the starting,
     * started and stopping notifications.
     */
    long pid = -1;
    
    /** initialization state */
    int initState = 3;
  
	// Standard Communications
    public boolean startComms() {
    	// The returned thread must be passed back to unmark0 in the finally block; a null result
    	// means nothing was marked.
    	Thread cur = PrivThManagerImpl.markCurrent0();
    	try {
    		if (!Framework.useDoPrivileged) {
    			return startComms0();
    		}
    		try {
    			// The privileged path must yield a Boolean; any exception from it, including a
    			// failed cast, is reported as a startup failure.
    			return ((Boolean) pea.doPrivileged(9, null, null)).booleanValue();
    		} catch (Exception e) {
    			return false;
    		}
    	} finally {
    		if (cur != null) {
    			PrivThManagerImpl.unmark0(cur);
    		}
    	}
    }
    
    /**
     * Reads the messaging settings into the static fields on every call, so a later start
     * overwrites values used by every instance. It returns true only after all five steps succeed:
     * core, comms, target manager, target lookup, and bind plus target id. Any Throwable triggers
     * close() before returning false.
     */
    boolean startComms0() {
        try {
        	Properties sysprops = Framework.sysprops;
            USE_ID_ICOMMS            = sysprops.getProperty("mbs.mbsa.comms.id", "com.zalnoren.mbsa.comms");
            USE_ID_ITARGETMANAGER    = sysprops.getProperty("mbs.mbsa.tm.id", "com.zalnoren.mbsa.targetmanager.comms");
            USE_ID_IRUNTIMECONTROLLER= sysprops.getProperty("mbs.mbsa.rtc.id", "com.zalnoren.mbsa.rtc");
            USE_TRANSPORT_ID         = sysprops.getProperty("mbs.mbsa.transport.id", "com.zalnoren.mbsa.transport.tcp");
            USE_MBSA_TARGET_TYPE     = sysprops.getProperty("mbs.mbsa.target.type", "com.zalnoren.mbsa");
            // Framework.getInt supplies 1 when the property is absent, so by default the agent
            // target is (mbs.mbsa.target.type, 1).
            USE_MBSA_INSTANCE_NUMBER = Framework.getInt("mbs.mbsa.instance.number", 1);            
            DISABLE_PING_EVENTS = Framework.getBoolean("mbs.mbsa.ping.disable");
            if (!DISABLE_PING_EVENTS) {
                // Only consulted when pings are enabled; otherwise the 30000 default stays in
                // place.
                pingTimeout = Framework.getLong("mbs.mbsa.ping.timeout", pingTimeout);
            }            
            // With the default of 10, the tenth consecutive ERR_CODE result in sendMsg0 stops the
            // framework.
            maxErrors = Framework.getInt("mbs.mbsa.commsErrors", 10);

            // get pid from the OS info
            OsInfo osInfo = OsInfo.getSystemInfo();
            // A missing OsInfo is not fatal; pid keeps -1 and startup continues.
            if (osInfo == null) {
            	// log warning
            	if (FWLog.LVL >= 2) {
            		FWLog.instance.warning(0, "[CommsImpl:started] Failed to get PID, using -1", null);
            	}
            } else {
            	pid = osInfo.getPID();
            }
            
            if (FWLog.LVL >= 4 && FWLog.comms) {
                FWLog.instance.debug(0, "[CommsImpl] Starting Comms3 Module", null);
            }

            // The core is registered as a system service before any lookup, and initState 2 then
            // tells close0 that only the core needs disposing.
            core = new CoreImpl();
            FwImplAccess.registerSysService(new String[] { "com.zalnoren.mbsa.core.Core" }, core, null);
            // From here on close0 disposes the core; each later step lowers initState by one, so
            // close0's fall-through switch releases resources in reverse creation order.
            initState = 2;

            // get comms from the core
            comms = (Comms)core.getInstance(USE_ID_ICOMMS);
            if (comms == null) {
                if (FWLog.LVL >= 4 && FWLog.comms) {
                    FWLog.instance.debug(0, NLS.fmt("[CommsImpl:start] Can't get Comms by id: {0}", USE_ID_ICOMMS), null);
                }
                return false;
            }
            // Comms now exists, so close0 will dispose it together with the core.
            initState = 1;

            // get the target manager
            tManager = (TargetManager)core.getInstance(USE_ID_ITARGETMANAGER);
            if (tManager == null) {
                if (FWLog.LVL >= 4 && FWLog.comms) {
                    FWLog.instance.debug(0, NLS.fmt("[CommsImpl:start] Can't get Target Manager by id: {0}", USE_ID_ITARGETMANAGER), null);
                }
                return false;
            }
            // Zero is also the state sendMsg0 requires before it will post anything, so messages
            // can flow once the target manager is obtained, even before the bind below.
            initState = 0;

            // get the target info for the mbSA
            mbsaTargetInfo = new TargetInfo();
            mbsaTargetId = new TargetID(USE_MBSA_TARGET_TYPE, USE_MBSA_INSTANCE_NUMBER);
            // A non-zero result is treated as failure; mbsaTargetInfo is filled in by findTarget
            // and later used as the destination of every posted message.
            int res = tManager.findTarget(mbsaTargetId, mbsaTargetInfo);
            if (res != 0) {
                if (FWLog.LVL >= 4 && FWLog.comms) {
                    FWLog.instance.debug(0, NLS.fmt("[CommsImpl:start] Can't get Target Info: {0}", Integer.toString(res)), null);
                }
                return false;
            }

            // register the message handler
            res = comms.bind(ID_MODULE_FRAMEWORK, this);
    		// Binding under ID_MODULE_FRAMEWORK is what makes incoming messages arrive at process.
    		if (res != 0) {
                if (FWLog.LVL >= 4 && FWLog.comms) {
                    FWLog.instance.debug(0, NLS.fmt("[CommsImpl:start] Can't bind Comms Listener: {0}", Integer.toString(res)), null);
                }
                return false;
            }

            // get the target ID for the framework, using the transport id
            fwTargetId = new TargetID();
            // The framework's own target id is derived from the configured transport id, by
            // default the TCP one.
            res = comms.getTargetID(USE_TRANSPORT_ID, fwTargetId);
            if (res != 0) {
                if (FWLog.LVL >= 4 && FWLog.comms) {
                    FWLog.instance.debug(0, NLS.fmt("[CommsImpl:start] Can't get TargetID from Comms: {0}", Integer.toString(res)), null);
                }
                return false;
            }

            if (FWLog.LVL >= 4 && FWLog.comms) {
                FWLog.instance.debug(0, NLS.fmt("[CommsImpl] Comms3 Module Started! Framework targetID: {0}", fwTargetId), null);
            }
        } catch (Throwable t) {
            if (FWLog.LVL >= 1) {
                FWLog.instance.error(0, NLS.fmt("[CommsImpl:start] Failed to start comms: {0}", t.toString()), t);
            }
            // close uses initState to dispose only the objects created before the Throwable.
            close();
            return false;
        }
        return true;
    }

    /**
     * Notifies the Runtime Controller that the framework is starting.
     */
    public void sendFrameworkStarting() {
    	Thread cur = PrivThManagerImpl.markCurrent0();
    	try {
    		if (Framework.useDoPrivileged) {
    			try {
    				pea.doPrivileged(5, null, null);
    			} catch (Exception e) {
    			}
    		} else {
    			sendFrameworkStarting0();
    		}
    	} finally {
    		if (cur != null) {
    			PrivThManagerImpl.unmark0(cur);
    		}
    	}
    }
    
    /**
     * Encodes the pid as an 8-byte payload with writeQWord and sends action 4101 to the runtime
     * controller; any Throwable is logged and swallowed so startup is not interrupted.
     */
    void sendFrameworkStarting0() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
            DataFormatter.writeQWord(baos, pid);
            byte [] pidBytes = baos.toByteArray();
            if (FWLog.LVL >= 4 && FWLog.comms) {
                FWLog.instance.debug(0, NLS.fmt("[CommsImpl:started] Sending ACTION_RTC_NOTIFY_STARTING pid: {0}", Long.toString(pid)), null);
            }
            sendMsg(USE_ID_IRUNTIMECONTROLLER, 4101, pidBytes);
        } catch (Throwable ioExc) {
    		if (FWLog.LVL >= 1) {
    			FWLog.instance.error(0, NLS.fmt("[CommsImpl:started] Error Sending Starting Event: {0}", ioExc.toString()), ioExc);
    		}            
        }
    }

    /**
     * Notifies the Runtime Controller that the framework has started, disables autostart
     * and starts the ping events.
     */
    public void sendFrameworkStarted() {
    	Thread cur = PrivThManagerImpl.markCurrent0();
    	try {
    		if (Framework.useDoPrivileged) {
    			try {
    				pea.doPrivileged(4, null, null);
    			} catch (Exception e) {
    			}
    		} else {
    			sendFrameworkStarted0();
    		}
    	} finally {
    		if (cur != null) {
    			PrivThManagerImpl.unmark0(cur);
    		}
    	}
    }

    /**
     * The order matters: the started notification goes first, then the autostart reset, then the
     * first ping. Calling time(0) directly sends one ping and registers the time event that keeps
     * later pings coming.
     */
    void sendFrameworkStarted0() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
            DataFormatter.writeQWord(baos, pid);
            byte [] pidBytes = baos.toByteArray();
            if (FWLog.LVL >= 4 && FWLog.comms) {
                FWLog.instance.debug(0, NLS.fmt("[CommsImpl:started] Sending ACTION_RTC_NOTIFY_STARTED pid: {0}", Long.toString(pid)), null);
            }
            // Same 8-byte pid payload as the starting and stopping notifications; only the action
            // differs: 4102 here, 4101 for starting, 4103 for stopping.
            sendMsg(USE_ID_IRUNTIMECONTROLLER, 4102, pidBytes);
            // Disable autostart
            sendAutoStart(false);
            
            // Skipping this call means time() is never invoked here, so no ping events are
            // scheduled at all.
            if (!DISABLE_PING_EVENTS) {
                // trigger the first ping event
                time(0);
            }
                
        } catch (Throwable ioExc) {
    		if (FWLog.LVL >= 1) {
    			FWLog.instance.error(0, NLS.fmt("[CommsImpl:started] Error Sending Started Event: {0}", ioExc.toString()), ioExc);
    		}            
        }
    }
    
    /**
     * Asks the restart manager to set autostart.
     */
    public void sendFrameworkRestart() {
    	Thread cur = PrivThManagerImpl.markCurrent0();
    	try {
    		if (Framework.useDoPrivileged) {
    			try {
    				pea.doPrivileged(3, null, null);
    			} catch (Exception e) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
					}
    			}
    		} else {
    			sendAutoStart(true);
    		}
    	} finally {
    		if (cur != null) {
    			PrivThManagerImpl.unmark0(cur);
    		}
    	}
    }

    /**
     * Sends an autostart message.
     * 
     * @param flag
     *            true to send the autostart request to the restart manager, false to reset
     *            autostart for the framework target at the Runtime Controller.
     */
    void sendAutoStart(boolean flag) {
        try {
            if (FWLog.LVL >= 4 && FWLog.comms) {
                FWLog.instance.debug(0, NLS.fmt("[CommsImpl:sendAutoStart] Sending ACTION_RTC_SET_AUTOSTART: {0}",
                        String.valueOf(flag)), null);
            }
            // The true branch sends action 200 with no payload to the restart manager, while the
            // false branch sends an encoded reset to the runtime controller.
            if (flag) {
                sendMsg("com.zalnoren.mbsa.restartmanager", 200);
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(128);
                // A null fwTargetId, for example after a partial startup, is encoded as a null
                // type string and instance number 0 instead of failing.
                DataFormatter.writeString(baos, fwTargetId != null ? fwTargetId.getTargetType() : null);
                DataFormatter.writeDWord(baos, fwTargetId != null ? fwTargetId.getInstanceNumber() : 0);
                // This branch is reached only when flag is false, so the trailing byte written
                // here is always 0.
                DataFormatter.writeByte(baos, flag ? (byte) 1 : (byte) 0);
                byte[] data = baos.toByteArray();
                sendMsg(USE_ID_IRUNTIMECONTROLLER, 4003, data);
            }
        } catch (Exception ioExc) {
            if (FWLog.LVL >= 1) {
                FWLog.instance.error(0, NLS.fmt("[CommsImpl:sendAutoStart] Error Sending Autostart Event: {0}",
                        ioExc.toString()), ioExc);
            }
        }
    }

    // send messages
    public void sendMsg(String module_id, int action) {
        if (FWLog.LVL >= 4 && FWLog.comms) {
            FWLog.instance.debug(0, "[CommsImpl:sendMsg] Sending Message!", null);
        }
        // Both data-less and byte-array overloads build the CommsMessage directly and go through
        // sendMsg(CommsMessage), so they share its privileged routing and sendMsg0's checks.
        sendMsg(new CommsMessage(module_id, action, null, null));
    }

    public void sendMsg(String module_id, int action, byte[] data) {
        if (FWLog.LVL >= 4 && FWLog.comms) {
            FWLog.instance.debug(0, "[CommsImpl:sendMsg] Sending Message!", null);
        }
        sendMsg(new CommsMessage(module_id, action, data, null));
    }

    /**
     * String payloads are encoded before sending; the privileged path passes the action boxed as
     * an Integer.
     */
    public void sendMsg(String module_id, int action, String data) {
    	Thread cur = PrivThManagerImpl.markCurrent0();
    	try {
    		if (Framework.useDoPrivileged) {
    			try {
    				pea.doPrivileged(8, module_id, new Integer(action), data);
    			} catch (Exception e) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
					}
    			}
    		} else {
    			sendMsg0(module_id, action, data);
    		}
    	} finally {
    		if (cur != null) {
    			PrivThManagerImpl.unmark0(cur);
    		}
    	}
    }

    /**
     * data must be non-null, since its length sizes the initial buffer; an encoding failure is
     * logged and the message is dropped without reaching sendMsg0.
     */
    void sendMsg0(String module_id, int action, String data) {
        if (FWLog.LVL >= 4 && FWLog.comms) {
            FWLog.instance.debug(0, "[CommsImpl:sendMsg] Sending Message!", null);
        }
        // Twice the character count is only a starting capacity; ByteArrayOutputStream grows if
        // writeString needs more.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length() * 2);
        try {
            DataFormatter.writeString(baos, data);
        } catch (Exception ioExc) {
            if (FWLog.LVL >= 1) {
                FWLog.instance.error(0, NLS.fmt("[CommsImpl:sendMsg] Error Encoding msg {0} : {1}", data, ioExc
                                .toString()), ioExc);
            }
            return;
        }
        // Calls sendMsg0 directly rather than sendMsg, because this method already runs inside the
        // caller's privileged and thread-marking wrapper.
        sendMsg0(new CommsMessage(module_id, action, baos.toByteArray(), null));
    }

    /**
     * Funnel for every outgoing message in this class; failures of the privileged call are logged
     * as warnings rather than thrown.
     */
    void sendMsg(CommsMessage msg) {
    	Thread cur = PrivThManagerImpl.markCurrent0();
    	try {
    		if (Framework.useDoPrivileged) {
    			try {
    				pea.doPrivileged(7, msg, null);
    			} catch (Exception e) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
					}
    			}
    		} else {
    			sendMsg0(msg);
    		}
    	} finally {
    		if (cur != null) {
    			PrivThManagerImpl.unmark0(cur);
    		}
    	}
    }
    
    /**
     * Delivery requires both active and initState == 0. A successful post resets the
     * consecutive-failure count. Example with maxErrors 3: results ERR_CODE, ERR_CODE, 0, ERR_CODE
     * leave currentErrors at 1, while three ERR_CODE results in a row stop the framework.
     */
    void sendMsg0(CommsMessage msg) {
        // Reject events after the framework exits
        if (!active) {
            // Stays silent by design, since once the framework has been told to exit, further
            // notifications are expected and not errors.
            return;
        }
        
        // use the comms interface for sending the message
        if (initState == 0) {
            try {
                // Posts to the agent target resolved during startup; the extra arguments are
                // passed as zero or null.
                int res = comms.postMessage(mbsaTargetInfo, msg, 0L, 0, null);
                if (res == 0) {
	               	currentErrors = 0;
	               	return;
                }
                if (res == ERR_CODE && maxErrors > 0 && ++currentErrors >= maxErrors) {	               	
	               	// log fatal
	               	if (FWLog.LVL >= 1) {
	               		FWLog.instance.error(0, "[CommsImpl:sendMsg] No Connection to mBSA, exiting framework! ", null);
	               	}
	                // exit the framework
	               	active = false;
	               	// active is cleared before stop() so messages sent while the system bundle
	               	// shuts down are rejected instead of adding more failures.
	               	Framework.systemBundle.stop();	               	
               } else {
            	   // log error
               		if (FWLog.LVL >= 1) {
               			FWLog.instance.error(0, NLS.fmt("[CommsImpl:sendMsg] Error Sending Event, Error Code: {0}", Integer.toString(res)), null);
               		}
               }
            } catch (Throwable t) {
        		if (FWLog.LVL >= 1) {
        			FWLog.instance.error(0, NLS.fmt("[CommsImpl:sendMsg] Error Sending Event: {0}", t.toString()), t);
        		}
            }
        } else {
            if (FWLog.LVL >= 1) {
                FWLog.instance.error(0, "[CommsImpl:sendMsg] Error Sending Event: Comms was disposed!", null);
            }
        }
    }

    /**
     * Notifies the Runtime Controller that the framework is stopping.
     */
    public void sendFrameworkStopping() {
    	Thread cur = PrivThManagerImpl.markCurrent0();
    	try {
    		if (Framework.useDoPrivileged) {
    			try {
    				pea.doPrivileged(6, null, null);
    			} catch (Exception e) {
    			}
    		} else {
    			sendFrameworkStopping0();
    		}
    	} finally {
    		if (cur != null) {
    			PrivThManagerImpl.unmark0(cur);
    		}
    	}
    }
    
    void sendFrameworkStopping0() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(8);
            DataFormatter.writeQWord(baos, pid);
            byte [] pidBytes = baos.toByteArray();
            if (FWLog.LVL >= 4 && FWLog.comms) {
                FWLog.instance.debug(0, NLS.fmt("[CommsImpl:started] Sending ACTION_RTC_NOTIFY_STOPPING pid: {0}", Long.toString(pid)), null);
            }
            sendMsg(USE_ID_IRUNTIMECONTROLLER, 4103, pidBytes);
        } catch (Throwable ioExc) {
    		if (FWLog.LVL >= 1) {
    			FWLog.instance.error(0, NLS.fmt("[CommsImpl:started] Error Sending Stopping Event: {0}", ioExc.toString()), ioExc);
    		}            
        }
    }
    
    // Close comms
    public void sendFrameworkExit() {
        close();
    }

    /**
     * Also called from startComms0 on failure, so it must cope with any initState from 0 to 3.
     */
    void close() {
    	Thread cur = PrivThManagerImpl.markCurrent0();
    	try {
    		if (Framework.useDoPrivileged) {
    			try {
    				pea.doPrivileged(1, null, null);
    			} catch (Exception e) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
					}
    			}
    		} else {
    			close0();
    		}
    	} finally {
    		if (cur != null) {
    			PrivThManagerImpl.unmark0(cur);
    		}
    	}
    }

    /**
     * The switch has no breaks: entering at case 0 disposes the target manager, comms and core;
     * entering at 2 disposes only the core; state 3 disposes nothing. initState is reset to 3 even
     * when a dispose throws, so a second close does nothing.
     */
    void close0() {
        if (FWLog.LVL >= 4 && FWLog.comms) {
            FWLog.instance.debug(0, "[CommsImpl:exit] Exiting CommsImpl...", null);
        }
        try {

            // dispose stuff as needed from top to bottom
            switch (initState) {
            case 0: // fall-through
                if (FWLog.LVL >= 4 && FWLog.comms) {
                    FWLog.instance.debug(0, "[CommsImpl:exit] Dispose Target Manager", null);
                }
                ((Base) tManager).dispose();
            case 1: // fall-through
                if (FWLog.LVL >= 4 && FWLog.comms) {
                    FWLog.instance.debug(0, "[CommsImpl:exit] Dispose Comms", null);
                }
                ((Base) comms).dispose();
            case 2: // fall-through
                if (FWLog.LVL >= 4 && FWLog.comms) {
                    FWLog.instance.debug(0, "[CommsImpl:exit] Dispose Core", null);
                }
                core.dispose();
            }

        } catch (Throwable t) {
            if (FWLog.LVL >= 1) {
                FWLog.instance.error(0, NLS.fmt("[CommsImpl:exit] Can't Exit Comms: {0}", t.toString()), t);
            }
        }
        // Set outside the try, so sendMsg0 stops posting and later calls to close0 skip disposal
        // even after an error.
        initState = 3;
    }

    // receive messages
    public void process(TargetID tId, CommsMessage msg, int responseId) {
    	Thread cur = PrivThManagerImpl.markCurrent0();
    	try {
    		if (Framework.useDoPrivileged) {
    			try {
    				pea.doPrivileged(2, tId, msg, new Integer(responseId));
    			} catch (Exception e) {
					if (FWLog.LVL >= 2) {
						FWLog.instance.warning(0, NLS.fmt("Error occurred: {0}", e.getMessage()), e);
					}
    			}
    		} else {
    			process0(tId, msg, responseId);
    		}
    	} finally {
    		if (cur != null) {
    			PrivThManagerImpl.unmark0(cur);
    		}
    	}
    }

    /**
     * Only the action shown below is handled; any other action number is ignored after the debug
     * log.
     */
    void process0(TargetID tId, CommsMessage msg, int responseId) {
        if (FWLog.LVL >= 4 && FWLog.comms) {
            FWLog.instance.debug(0, NLS.fmt("[CommsImpl:incomingMessage] msgInf: {0}", msg), null);
        }

        switch (msg.getMessageInt()) {
        case 4201: { // ACTION_RTC_REQUEST_STOP
            if (FWLog.LVL >= 4 && FWLog.comms) {
                FWLog.instance.debug(0, "[CommsImpl:incomingMessage] ACTION_RTC_REQUEST_STOP", null);
            }
            // The request is answered with an empty message before stopping, and a failed
            // completion is only logged, so the stop still goes ahead.
            int res = comms.complete(responseId, new CommsMessage());
            if (res != 0) {
                if (FWLog.LVL >= 4 && FWLog.comms) {
                    FWLog.instance.debug(0,
                            NLS.fmt("[CommsImpl:start] Can't complete comms msg: {0}", Integer.toString(res)), null);
                }
            }
            try {
                // Exceptions from stopping the system bundle are ignored, so the listener callback
                // never propagates a failure back into Comms.
                FwImplAccess.stopSystemBundle(0, false, false, false, null);
            } catch (Exception ignore) {
            }
        }
            break;
        }
    }
    
    /**
     * Only set in startComms0 when pings are enabled; it is used as the interval for the time
     * events registered in time().
     */
    public long getTimeout() {
        return pingTimeout;
    }

    /**
     * Each call sends one ping to ID_PING_MANAGER through Framework.comms, then adds this listener
     * as a time event again, so pings keep repeating as long as events fire. The event argument is
     * not used.
     */
    public void time(int event) {
        // Sent through the shared Framework.comms instance rather than this object, so it follows
        // whatever active and initState that instance holds.
        Framework.comms.sendMsg(ID_PING_MANAGER, 0);
        Framework.events.addTimeEvent(this, 0);
    }
    
    //$JL-INNER_CLASS$
    private AbstractPEA pea = Framework.useDoPrivileged ? new Comms3PEA(this) : null;
}
