/*
 * Holds one registered application's id, name, address and session limit, plus a running count of
 * its open sessions that the SSO service raises and lowers as sessions are created and destroyed.
 */
package com.brireria.sso.mgmt;

public class SsoApplication {
	private String applicationId;
	private String name;
	private String address;
	private Long sessionLimit;
	/**
	 * Starts at zero so the count can be compared against sessionLimit before any session is
	 * opened.
	 */
	private Long currentSessionCount = 0L;

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setSessionLimit(Long sessionLimit) {
		this.sessionLimit = sessionLimit;
	}

	public Long getSessionLimit() {
		return sessionLimit;
	}

	public void setCurrentSessionCount(Long currentSessionCount) {
		this.currentSessionCount = currentSessionCount;
	}

	public Long getCurrentSessionCount() {
		return currentSessionCount;
	}
	
	
	/**
	 * Increases current session count by one.
	 */
	public void increaseSessionCount() {
		// Locks on this instance so concurrent increments and decrements are not lost; the setter
		// and getter do not take this lock.
		synchronized (this) {
			currentSessionCount++;
		}
	}

	/**
	 * Decreases current session count by one.
	 */
	public void decreaseSessionCount() {
		synchronized (this) {
			currentSessionCount--;
		}
	}
}
