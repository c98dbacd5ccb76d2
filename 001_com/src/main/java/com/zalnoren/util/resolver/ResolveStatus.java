package com.zalnoren.util.resolver;

import java.util.List;

import org.osgi.resource.Requirement;
import org.osgi.resource.Wire;

/**
 * This class represents the resolve status of the wiring context.
 * <br>
 * 
 */
public final class ResolveStatus {

	/** 
	 * Resolved OK. ResolveStatus should contain the solution.
	 */
	public static final int OK = 1;
	
	/** 
	 * Not resolved. ResolveStatus should contain the list the unresolved requirements.
	 */
	public static final int FAILED = 2;
	
	/** 
	 * Resolved ERROR. ResolveStatus should contain the resolve error.
	 */
	public static final int ERROR = 3;
	
	private int status;
	private List<Wire> solution;
	private List<Requirement> unresolved;
	private Throwable thrown;
	
	/**
	 * The constructor does not check the arguments against the status; callers must pass the list
	 * or cause that the status implies.
	 */
	public ResolveStatus(int status, List<Wire> solution, List<Requirement> unresolved, Throwable thrown) {
		this.status = status;
		this.solution = solution;
		this.unresolved = unresolved;
		this.thrown = thrown;
	}

	/**
	 * Returns the resolve status - one of the <code>ResolveStatus.OK</code>,
	 * <code>ResolveStatus.FAILED</code> or <code>ResolveStatus.ERROR</code> constants.
	 * @return the resolve status
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * Returns the wires representing the solution or <code>null</code> if the status is not <code>OK</code>.
	 * Note that this is not the complete solution as each resolver may provide only part of the solution.
	 * @return list wires representing the solution or <code>null</code> if the status is not <code>OK</code>
	 */
	public List<Wire> getSolution() {
		return solution;
	}
	
	/**
	 * Returns the list of unresolved requirements,
	 * or <code>null</code> if there are none. 
	 * @return the list of unresolved requirements,
	 * or <code>null</code> if there are none
	 */
	public List<Requirement> getUnresolved() {
		return unresolved;
	}
	
	/**
	 * Returns the resolve error or <code>null</code> if the status is not <code>ERROR</code>
	 * @return the resolve error or <code>null</code> if the status is not <code>ERROR</code>
	 */
	public Throwable getCause() {
		return thrown;
	}
	
	@Override
	public String toString() {
		// Any status other than OK or FAILED is printed as ERROR together with the cause.
		return status == OK ? "OK -> " + solution : 
			status == FAILED ? "FAILED -> " + unresolved :
				"ERROR -> " + thrown;
	}	
}
