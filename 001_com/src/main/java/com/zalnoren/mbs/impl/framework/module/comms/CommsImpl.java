/*
 * Links the framework to the comms library. startComms initializes CommsLib, starts a server,
 * registers a target and a listener, and stores lib, server, tManager and serverTargetId for later
 * calls. The start and restart notices are encoded with DataFormater and funnelled through the
 * sendMsg overloads into sendMsg(MessageInfo), which posts to the Java Manager target.
 * sendFrameworkExit undoes the setup, and an incoming exit action is answered and turned into a
 * framework event.
 */
package com.zalnoren.mbs.impl.framework.module.comms;

import com.zalnoren.mbs.framework.comms.CommsModule;
import com.zalnoren.mbs.impl.framework.Debug;
import com.zalnoren.mbs.impl.framework.EventEntry;
import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;
import com.zalnoren.mbsa.comms.ConnectDataIPC;
import com.zalnoren.mbsa.comms.MessageInfo;
import com.zalnoren.mbsa.comms.ResponseInfo;
import com.zalnoren.mbsa.comms.client.AcknowledgePost;
import com.zalnoren.mbsa.comms.client.CommsClient;
import com.zalnoren.mbsa.comms.server.CommsServer;
import com.zalnoren.mbsa.comms.server.ModuleListener;
import com.zalnoren.mbsa.comms.server.ServerCallBack;
import com.zalnoren.mbsa.impl.comms.CommsLib;
import com.zalnoren.mbsa.targetmanager.TargetInfo;
import com.zalnoren.mbsa.targetmanager.TargetManager;
import com.zalnoren.mbsa.utils.Constants;
import com.zalnoren.mbsa.utils.DataFormater;
import com.zalnoren.util.pid.ProcessUtils;
import com.zalnoren.util.propertiesfile.NLS;

import java.io.ByteArrayOutputStream;

public final class CommsImpl implements AcknowledgePost, ModuleListener,
                                        Constants, CommsModule {
  /**
   * Codes 3 and 4 are sent by sendFrameworkStarted and sendFrameworkRestart; 2 is the only
   * incoming action that incomingMessage handles.
   */
  final static int RLC_ACTIONSTART_RUNTIME_RESPONSE = 3;

  final static int RLC_SET_AUTOSTART = 4;
  final static int RLC_ACTION_EXIT_MESSAGE = 2;

  /**
   * Set by startComms; sendFrameworkExit clears tManager and server. serverTargetId stays 0 until
   * a target is registered.
   */
  CommsLib lib = null;
  TargetManager tManager = null;
  CommsServer server = null;
  int serverTargetId = 0;


  /**
   * Returns true only when every step succeeds. A null from the library or any Throwable yields
   * false, and fields already assigned keep their values. tManager is assigned after the server
   * starts, so an earlier failure leaves sendMsg a no-op.
   */
  public boolean startComms () {
    // markCurrent0 can return null, so unmark0 runs in finally only for a thread it returned.
    Thread current = PrivThManagerImpl.markCurrent0();
    try {
      try {
        CommsLib.init();
        lib = CommsLib.getInstance();
        if (lib == null) {
          if ((Debug.LVL >= 4) && Debug.comms)
            Debug.instance.debug(0, "[CommsImpl:start] Can't get CommsLib!", null);
          return false;
        }

        server = lib.getCommsServer();
        if (server == null) {
          if ((Debug.LVL >= 4) && Debug.comms)
            Debug.instance.debug(0, "[CommsImpl:start] Can't get CommsServer!", null);
          return false;
        }

        // The same connection data starts the server and registers the target below.
        ConnectDataIPC conData = new ConnectDataIPC("OSGiServer", 1, 0, 0);

        server.startServer(100, conData);

        tManager = lib.getTargetManager();
        if (tManager == null) {
          if ((Debug.LVL >= 4) && Debug.comms)
            Debug.instance.debug(0, "[CommsImpl:start] Can't get TargetManager!", null);
          return false;
        }

        TargetInfo tInfo = tManager.registerTarget((short) 1, 100, conData);
        if (tInfo == null) {
          if ((Debug.LVL >= 4) && Debug.comms)
            Debug.instance.debug(0, NLS.fmt("[CommsImpl:start] Can't Register OSGi as Target: 0x{0}",
              Integer.toHexString(1)), null);
          return false;
        }

        // The registered id is stored for outgoing posts and handed to the server before the
        // listener is added. Incoming messages can only arrive once the id is known.
        server.setServerTargetID(serverTargetId = tInfo.getTargetID());

        // Makes this object the listener for 69633, so the server calls incomingMessage.
        server.registerListener(69633, this);

        if ((Debug.LVL >= 4) && Debug.comms)
          Debug.instance.debug(0, NLS.fmt("[CommsImpl:start] Registered as TargetID: 0x{0}",
            Integer.toHexString(serverTargetId)), null);



        return true;
      } catch (Throwable t) {
        if (Debug.LVL >= 1)
          Debug.instance.error(0, NLS.fmt("[CommsImpl:start] Failed to start comms: {0}", t.toString()), t);
        return false;
      }
    } finally {
      if (current != null) {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }

  public void sendFrameworkStarting() {
  }

  /**
   * Writes this process's id as a long and sends it under action 3. Encoding or send errors are
   * logged, not thrown.
   */
  public void sendFrameworkStarted () {
    Thread current = PrivThManagerImpl.markCurrent0();
    try {
      long lpid = ProcessUtils.getPid();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataFormater.writeLong(baos, lpid);

      byte[] pid = baos.toByteArray();
      if ((Debug.LVL >= 4) && Debug.comms)
        Debug.instance.debug(0, NLS.fmt("[CommsImpl:started] Sending RLC_ACTIONSTART_RUNTIME_RESPONSE pid: {0}", Long.toString(lpid)), null);
      sendMsg(null, RLC_ACTIONSTART_RUNTIME_RESPONSE,
              pid);
    } catch (Exception ioExc) {
      if (Debug.LVL >= 1)
        Debug.instance.error(0, NLS.fmt("[CommsImpl:started] Error Sending Started Event: {0}",
          ioExc.toString()), ioExc);
    } finally {
      if (current != null) {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }

  /**
   * Writes serverTargetId as an int and sends it under action 4; errors are logged, not thrown.
   */
  public void sendFrameworkRestart() {
    Thread current = PrivThManagerImpl.markCurrent0();
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataFormater.writeInt(baos, serverTargetId);

      byte[] tid = baos.toByteArray();
      if ((Debug.LVL >= 4) && Debug.comms)
        Debug.instance.debug(0, NLS.fmt("[CommsImpl:restart] Sending RLC_SET_AUTOSTART target id: {0}", Integer.toString(serverTargetId)), null);
      sendMsg(null, RLC_SET_AUTOSTART,
              tid);
    } catch (Exception ioExc) {
      if (Debug.LVL >= 1)
        Debug.instance.error(0, NLS.fmt("[CommsImpl:restart] Error Sending Restart Event: {0}",
          ioExc.toString()), ioExc);
    } finally {
      if (current != null) {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }

  /**
   * Sends the action with no payload. Each overload wraps its data in a MessageInfo built with
   * 4098 and 0.
   */
  public void sendMsg(String moduleId, int action) {
    sendMsg(new MessageInfo(4098, action, null,
      0));
  }

  /**
   * The buffer starts at twice the string length. If encoding fails, the error is logged and
   * nothing is sent.
   */
  public void sendMsg(String moduleId, int action, String data) {
    Thread current = PrivThManagerImpl.markCurrent0();
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length() *
        2);
      try {
        DataFormater.writeString(baos, data);
      } catch (Exception ioExc) {
        if (Debug.LVL >= 1)
          Debug.instance.error(0, NLS.fmt("[CommsImpl:sendMsg] Error Encoding msg {0} : {1}", data, ioExc.toString()), ioExc);
        return;
      }

      sendMsg(new MessageInfo(4098, action, baos.toByteArray(),
        0));
    } finally {
      if (current != null) {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }

  public void sendMsg(String moduleId, int action, byte[] data) {
    sendMsg(new MessageInfo(4098, action, data,
      0));
  }

  /**
   * Posts from serverTargetId to the target returned for 100. This object is passed as the
   * AcknowledgePost, so messageAcknowledged later receives the response. A negative result code
   * and any Throwable are logged, not thrown.
   */
  public void sendMsg(MessageInfo msg) {
    Thread current = PrivThManagerImpl.markCurrent0();
    try {
    // The message is dropped silently before startComms sets tManager or after sendFrameworkExit
    // clears it.
    if (tManager != null) {
      try {
        CommsClient client = lib.getCommsClient();
        if (client == null && Debug.LVL >= 1) {
          Debug.instance.error(0, "[CommsImpl:sendMsg] Can't get CommsClient!", null);
        } else {
          TargetInfo jmTarget = tManager.getJMTargetInfo(100);
          if (jmTarget == null && Debug.LVL >= 1) {
            Debug.instance.debug(0, "[CommsImpl:sendMsg] Can't get Java Manager Core target info!", null);
          } else {
            // The one-element array lets postMessage hand back the message id.
            int[] msgID = new int[1];
            if ((Debug.LVL >= 4) && Debug.comms)
              Debug.instance.debug(0, "[CommsImpl:sendMsg] Sending Message!", null);
            int res = client.postMessage(serverTargetId, jmTarget,
              msg,
              0,
              msgID, this);
            if (res < 0) {
              if (Debug.LVL >= 1)
                Debug.instance.error(0, NLS.fmt("[CommsImpl:sendMsg] Error Sending Event, Error Code: {0}", Integer.toString(res)), null);
            }
          }
        }
      } catch (Throwable t) {
        if (Debug.LVL >= 1)
          Debug.instance.error(0, NLS.fmt("[CommsImpl:sendMsg] Error Sending Event: {0}", t.toString()), t);
      }
    }
    } finally {
      if (current != null) {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }

  public void sendFrameworkStopping() {
  }

  /**
   * Unregisters the target, stops the server, then deinits CommsLib. Each step has its own catch,
   * so one failure does not skip the next. Nulling tManager and server makes later sendMsg calls
   * no-ops and lets a repeated call skip those two steps.
   */
  public void sendFrameworkExit() {
    Thread current = PrivThManagerImpl.markCurrent0();
    try {
      if ((Debug.LVL >= 4) && Debug.comms) Debug.instance.debug(0, "[CommsImpl:exit] Exiting CommsImpl...", null);
      if (tManager != null) {
        try {
        if ((Debug.LVL >= 4) && Debug.comms)
          Debug.instance.debug(0, NLS.fmt("[CommsImpl:exit] UnregisterTarget ID: 0x{0}", Integer.toHexString(serverTargetId)), null);
          tManager.unregisterTarget(serverTargetId);
        } catch (Throwable t) {
          if (Debug.LVL >= 1)
            Debug.instance.error(0, NLS.fmt("[CommsImpl:exit] Can't UnregisterTarget: {0}", t.toString()), t);
        }
        tManager = null;
      }

      if (server != null) {
        try {
          if ((Debug.LVL >= 4) && Debug.comms) Debug.instance.debug(0, "[CommsImpl:exit] Stop CommsServer", null);
          server.stopServer();
        } catch (Throwable t) {
          if (Debug.LVL >= 1)
            Debug.instance.error(0, NLS.fmt("[CommsImpl:exit] Can't Stop CommsServer: {0}", t.toString()), t);
        }
        server = null;
      }

      try {
        if ((Debug.LVL >= 4) && Debug.comms) Debug.instance.debug(0, "[CommsImpl:exit] DeInit CommsLib", null);
        CommsLib.deInit();
      } catch (Throwable t) {
        if (Debug.LVL >= 1)
          Debug.instance.error(0, NLS.fmt("[CommsImpl:exit] Can't DeInit CommsLib: {0}", t.toString()), t);
      }
      if ((Debug.LVL >= 4) && Debug.comms) Debug.instance.debug(0, "[CommsImpl:exit] Exiting CommsImpl DONE", null);
    } finally {
      if (current != null) {
        PrivThManagerImpl.unmark0(current);
      }
    }
  }

  /**
   * Receives responses to posts from sendMsg. A negative status is only logged at debug level, and
   * the result is always 0.
   */
  public int messageAcknowledged(int targetId, int messageID,
                                 ResponseInfo rspInfo) {
    if ((Debug.LVL >= 4) && Debug.comms)
      Debug.instance.debug(0, NLS.fmt("[CommsImpl:messageAcknowledged] messageID: 0x{0} rspInfo: {1}",
        Integer.toHexString(messageID), rspInfo), null);
    int status = rspInfo.getResponseStatus();
    if (status < 0) {
      if ((Debug.LVL >= 4) && Debug.comms)
        Debug.instance.debug(0, NLS.fmt("[CommsImpl:messageAcknowledged] Error Sending Started Event: ErrorCode={0}", Integer.toString(status)), null);
    }

    return 0;
  }

  /**
   * Only action 2 is handled. Other actions are logged and return 0 without completing the
   * callback.
   */
  public int incomingMessage(int sndrTargetID, MessageInfo msgInf,
      ServerCallBack callback) {
    if ((Debug.LVL >= 4) && Debug.comms)
      Debug.instance.debug(0, NLS.fmt("[CommsImpl:incomingMessage] msgInf: {0}", msgInf), null);
    if (msgInf.getActionID() == RLC_ACTION_EXIT_MESSAGE) {
      if ((Debug.LVL >= 4) && Debug.comms)
        Debug.instance.debug(0, "[CommsImpl:incomingMessage] RLC_ACTION_EXIT_MESSAGE", null);
      // The reply goes out before the event is queued, so the sender is answered even if queueing
      // fails.
      callback.complete(new ResponseInfo(0, null)); //reply that OSGi received the exit message
      try {
        // Takes a pooled EventEntry, sets type 1 and aiteration 0, and queues it on
        // Framework.events; any Exception here is ignored.
        EventEntry stopper = (EventEntry)EventEntry.pool.getObject();
        stopper.type = 1;
        stopper.aiteration = 0;
        Framework.events.addEvent(stopper);
      } catch (Exception ignore) {
      }
    }
    return 0;
  }
}
