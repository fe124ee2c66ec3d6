/*
 * Token identifier, plus the response code from generating the token.
 */
package com.brireria.sso.dto;

public class SsoToken {
	public String sso_guid;
	public Integer responseCode;
}
