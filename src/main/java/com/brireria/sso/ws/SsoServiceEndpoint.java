/*
 * Exposes the SSO operations as a JAX-WS web service, forwarding each call unchanged to the
 * injected SsoServiceImpl and returning its response code, token or context as is.
 */
package com.brireria.sso.ws;

import com.brireria.sso.dto.Session;
import com.brireria.sso.dto.SsoClient;
import com.brireria.sso.dto.SsoToken;
import com.brireria.sso.dto.UserContext;
import com.brireria.sso.service.impl.SsoServiceImpl;

import javax.jws.WebService;

/**
 * 
 * Implementation of webservice for SSO
 * 
 * 
 */
@WebService(name = "ssows", endpointInterface = "com.brireria.sso.ws.SsoWebService")
public class SsoServiceEndpoint  implements SsoWebService {

	/**
	 * Must be set through setSsoService before the endpoint serves requests, since every operation
	 * calls it.
	 */
	private SsoServiceImpl ssoService;

	public Integer createUserSession(SsoClient clientParams, Session sessionId,
			UserContext user) {
		return ssoService.createUserSession(clientParams, sessionId, user);
	}

	public Integer destroyUserContext(SsoClient clientParams, Session sessionId) {
		return ssoService.destroyUserContext(clientParams, sessionId);
	}

	public SsoToken generateSsoToken(SsoClient clientParams, Session sessionId) {
		return ssoService.generateSsoToken(clientParams, sessionId);
	}

	public UserContext getUserContext(SsoClient clientParams, SsoToken ssoToken) {
		return ssoService.getUserContext(clientParams, ssoToken);
	}
	
	public void setSsoService(SsoServiceImpl ssoService) {
		this.ssoService = ssoService;
	}	
}
