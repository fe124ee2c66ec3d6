/*
 * Identifies the calling application; unknown identifiers get the invalid-application code.
 */
package com.brireria.sso.dto;

public class SsoClient {
	public String applicationId;
}
