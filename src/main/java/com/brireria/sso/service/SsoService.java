package com.brireria.sso.service;

import com.brireria.sso.dto.Session;
import com.brireria.sso.dto.SsoClient;
import com.brireria.sso.dto.SsoToken;
import com.brireria.sso.dto.UserContext;

/**
 * Single sign-on service: stores user contexts of application sessions and
 * hands them on through one-time tokens.
 */
public interface SsoService {

	Integer createUserSession(SsoClient client, Session session,
			UserContext context);

	Integer destroyUserContext(SsoClient client, Session session);

	SsoToken generateSsoToken(SsoClient client, Session session);

	/**
	 * Any known application may redeem a token, but only once, before expiry, and while its
	 * session lives.
	 */
	UserContext getUserContext(SsoClient client, SsoToken token);
}
