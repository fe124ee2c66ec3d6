/*
 * User name held per session, returned with a lookup response code.
 */
package com.brireria.sso.dto;

public class UserContext {
	public Integer responseCode;
	public String userName;
}
