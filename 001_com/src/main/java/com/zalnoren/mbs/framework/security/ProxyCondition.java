/*
 * Bridges permission checks to providers in the shared PCMImpl registry. start publishes a PCMImpl
 * as the manager service through which providers are added. getCondition turns condition info into
 * a fixed or deferred condition. stop withdraws the service and empties the registry.
 */
package com.zalnoren.mbs.framework.security;

import com.zalnoren.mbs.framework.security.spi.ProxyConditionManager;
import com.zalnoren.mbs.framework.security.spi.ProxyConditionProvider;
import com.zalnoren.mbs.impl.framework.PrivThManagerImpl;

import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.condpermadmin.Condition;
import org.osgi.service.condpermadmin.ConditionInfo;

/**
 * A condition whose evaluation is delegated to the {@link ProxyConditionProvider}
 * registered for the condition type through the {@link ProxyConditionManager} service.
 * 
 * Arguments: [!] type [args...]
 * 
 * If a provider for the type is already present, the condition is evaluated immediately;
 * otherwise a mutable condition is returned which consults the provider on each check.
 *
 */
public class ProxyCondition implements Condition {

  /**
   * Constant field condition type
   */
  private static final String CONDITION_TYPE = "com.zalnoren.mbs.framework.security.ProxyCondition";
  Bundle bundle;
  String type;
	boolean negate;
  String[] args;
  static ServiceRegistration<ProxyConditionManager> pcmReg;
  static PCMImpl pcm;

  ProxyCondition(Bundle bundle, String type, boolean negate, String[] args) {
		this.bundle = bundle;
    this.type = type;
		this.negate = negate;
    this.args = args;
  }

  public static Condition getCondition(Bundle bundle, ConditionInfo ci) {
    // unmark runs in finally and only when mark returned true, so the pair stays balanced even
    // when the argument checks throw.
    boolean noPriv = PrivThManagerImpl.mark();
		try {
			if (!CONDITION_TYPE.equals(ci.getType())) {
	      throw new IllegalArgumentException("ConditionInfo must be of type \"com.zalnoren.mbs.framework.security.ProxyCondition\"");
      }
      String[] args = ci.getArgs();
			if (args.length < 1) {
				throw new IllegalArgumentException("Illegal number of args: " + args.length);
      }
      boolean negate = false;
      
      // For args {"!", "t", "a"}, negate is true and type is "t". The full array, including "!"
      // and the type, is what providers receive.
      String type = args[0];
			if ("!".equals(type)) {
        if (args.length < 2) {
					throw new IllegalArgumentException("Illegal number of args: " + args.length);
        }
        negate = true;
        type = args[1];
      }
      
      ProxyConditionProvider pcp = PCMImpl.getCP(type);
      // When a provider is present, the answer is fixed now: negate true with provider false gives
      // Condition.TRUE.
      return (pcp == null) ? new ProxyCondition(bundle, type, negate, args) :
                         negate != pcp.isSatisfied(bundle, args) ? Condition.TRUE : Condition.FALSE;
		} finally {
			if (noPriv) {
				PrivThManagerImpl.unmark();
		}
	}
  }

  /**
   * Not postponed, so isSatisfied() is asked directly during the permission check.
   */
  public boolean isPostponed() {
    return false;
  }

  public boolean isSatisfied() {
    ProxyConditionProvider pcp = PCMImpl.getCP(type);
    // A missing provider counts as unsatisfied, so a negated condition holds until a provider for
    // its type appears.
    return negate != (pcp != null && pcp.isSatisfied(bundle, args));
	}

	public boolean isMutable() {
		return true;
	}

  public boolean isSatisfied(Condition[] conditions, Dictionary<Object, Object> context) {
    return false;
	}
  
  public static final void start(BundleContext bc) {
    pcmReg = bc.registerService(ProxyConditionManager.class, pcm = new PCMImpl(), null);
  }
  
  public static final void stop(BundleContext bc) {
    // The null check makes a second stop, or a stop without a start, do nothing.
    if (pcm != null) {
      pcmReg.unregister();
      pcm.close();
      pcm = null;
    }
  }
}
