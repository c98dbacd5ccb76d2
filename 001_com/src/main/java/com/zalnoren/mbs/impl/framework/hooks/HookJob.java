package com.zalnoren.mbs.impl.framework.hooks;

import com.zalnoren.mbs.impl.framework.FwImplAccess;
import com.zalnoren.mbs.impl.framework.ServiceRegistrationImpl;

import org.osgi.framework.ServiceRegistration;

/**
 * A single hook call with its parameters. The status is set by whichever executor runs it.
 */
public abstract class HookJob {
	private HookJobStatus status;
	private ServiceRegistrationImpl<?> reg;
	/**
	 * The mark is per thread, so matches only succeeds on the thread that is currently running
	 * this job.
	 */
	private ThreadLocal<Boolean> marked = new ThreadLocal<Boolean>();
	
	protected HookJob(ServiceRegistrationImpl<?> reg) {
		this.reg = reg;
	}
	
	// process hook methods
	abstract Object processHook();
	public abstract Object getHook();
	/**
	 * Releases the hook service once the call returns. It is skipped when processHook throws.
	 */
	protected void processingFinished() {
		if (reg != null) {
			FwImplAccess.ungetHookService(reg);
		}
	}
	protected ServiceRegistration<?> getServiceRegistration() {
		return reg;
	}
	
	void setStatus(HookJobStatus status) {
		this.status = status;
	}

	public HookJobStatus getStatus() {
		return status;
	}
	
	/**
	 * @return the params array containing the parameters of the hook operation
	*/
	public abstract Object[] getParams();

	public void mark() {
		marked.set(Boolean.TRUE);
	}
	
	/**
	 * Checks if the given hook and parameters match this hook job.
	 * 
	 * @param otherHook the compared hook object
	 * @param otherParams the compared parameters
	 * @return true if this job is marked in the current thread and hook and parameters are equal
	 */
	public boolean matches(Object otherHook, Object... otherParams) {
		// Compared by identity, so only a Boolean.TRUE set by mark counts.
		if (marked.get() != Boolean.TRUE)
			return false;
		
		// The hook is compared by identity and the parameters with equals; null matches only null.
		if (getHook() == otherHook) {
			Object[] params = getParams();
			
			if (params.length != otherParams.length) {
				return false;
			}
			
			for (int i = 0; i < params.length; i++) {
				if (params[i] == null) {
					if (otherParams[i] != null) {
						return false;
					}
				} else {
					if (!params[i].equals(otherParams[i])) {
						return false;
					}
				}
			}
				
			return true;
		}
			
		return false;
	}
}
