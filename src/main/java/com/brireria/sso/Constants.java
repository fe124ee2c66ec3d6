/*
 * Integer response codes returned by the SSO service: zero means success and each nonzero value
 * names one reason for refusal.
 */
package com.brireria.sso;

/**
 * Response codes of the SSO service.
 */
public class Constants {
	public static final Integer SSO_RESPONSE_OK = 0;
	public static final Integer SSO_RESPONSE_INVALID_APP_ID = 1;
	public static final Integer SSO_RESPONSE_NO_SUCH_SESS = 2;
	public static final Integer SSO_RESPONSE_INVALID_TOKEN = 3;
	public static final Integer SSO_RESPONSE_SESS_NUM_EXC = 4;
}
