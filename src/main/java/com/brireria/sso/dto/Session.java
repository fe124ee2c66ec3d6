/*
 * Wraps the calling application's own session identifier for SSO calls.
 */
package com.brireria.sso.dto;

public class Session {
	public String sessionId;
}
