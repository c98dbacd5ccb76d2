package com.zalnoren.mbs.impl.framework;

import java.util.Set;

import org.osgi.resource.Requirement;

/**
 * Status of a resolve operation in the Framework.
 * 
 */
public class ResolveStatus {
	
	/** The status message, describing reasons for failing to resolve. */
	String problem;
	
	/** The exception associated with resolve status, describing what caused the failure. */
	Throwable cause;
	
	/** Possible reasons for failing to resolve(any of them might be the cause). */
	Set<ResolveFailInfo> possibleResolveProblems;
	
	/**
	 * Requirements that were resolved by the operation.
	 */
	Set<Requirement> resolvedRequirements;
	
	/**
	 * Default constructor - other resolve info is set after construction.
	 */
	ResolveStatus() {
	}
	
	/**
	 * Creates new status.
	 * 
	 * @param problem the status message, describing reasons for failing to resolve. 
	 */
	ResolveStatus(String problem) {
		this.problem = problem;
	}
	
	/**
	 * Creates new status with failed operation.
	 * 
	 * @param problem the status message, describing reasons for failing to resolve.
	 * @param cause the exception associated with resolve status, describing what caused the failure. 
	 */
	ResolveStatus(String problem, Throwable cause) {
		this.problem = problem;
		this.cause = cause;
	}	
}
