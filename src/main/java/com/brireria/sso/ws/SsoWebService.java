/*
 * SOAP endpoint contract with the same four operations as the service interface; clients build
 * proxies for it from the published WSDL.
 */
package com.brireria.sso.ws;

import com.brireria.sso.dto.Session;
import com.brireria.sso.dto.SsoClient;
import com.brireria.sso.dto.SsoToken;
import com.brireria.sso.dto.UserContext;

import javax.jws.WebService;

/**
 * Endpoint interface of the SSO webservice.
 */
@WebService
public interface SsoWebService {

	Integer createUserSession(SsoClient clientParams, Session sessionId,
			UserContext user);

	Integer destroyUserContext(SsoClient clientParams, Session sessionId);

	SsoToken generateSsoToken(SsoClient clientParams, Session sessionId);

	/**
	 * Each token is redeemed once; a repeat call gets SSO_RESPONSE_INVALID_TOKEN.
	 */
	UserContext getUserContext(SsoClient clientParams, SsoToken ssoToken);
}
