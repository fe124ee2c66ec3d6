/*
 * Keeps single sign-on state in memory: applications register user contexts under an
 * applicationId:::sessionId key, request one-time tokens for those sessions, and a caller
 * exchanges a token for the stored context. Two synchronized maps hold the state, sessions by key
 * and tokens by guid, while each SsoApplication tracks its own open-session count against its
 * limit. applicationList must be injected before any call, and afterPropertiesSet starts a daemon
 * thread that periodically drops expired tokens. Every operation logs on entry and exit and
 * reports its outcome as a Constants response code.
 */
package com.brireria.sso.service.impl;

import com.brireria.sso.Constants;
import com.brireria.sso.dto.Session;
import com.brireria.sso.dto.SsoClient;
import com.brireria.sso.dto.SsoToken;
import com.brireria.sso.dto.UserContext;
import com.brireria.sso.mgmt.SsoApplication;
import com.brireria.sso.mgmt.SsoTokenWrapper;
import com.brireria.sso.service.SsoService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * 
 * SsoService implementation for single node service.
 * 
 * 
 */
public class SsoServiceImpl implements SsoService, InitializingBean {
	private static String KEY_SEPARATOR = ":::";
	private static String EMPTY_UUID = "00000000-0000-0000-0000-000000000000";
	/**
	 * Seconds, as passed to TimeUnit.SECONDS.sleep in the cleanup loop.
	 */
	private static Long EXPIRED_TOKEN_CONSUMER_SLEEPTIME = 150L; // 2.5min
	
	protected Logger logger = Logger.getLogger(getClass());

	/**
	 * Milliseconds; added to the creation time in SsoTokenWrapper to set each token's expiry.
	 */
	private Long ssoTokenLifeTime = 180000L; // 3min

	private List<SsoApplication> applicationList;

	/**
	 * Maps generateKey output to the stored context; read and written by all four service
	 * operations.
	 */
	private Map<String, UserContext> ssoSessions = Collections
			.synchronizedMap(new HashMap<String, UserContext>());

	/**
	 * Maps token guid to its wrapper; entries leave through getUserContext or the cleanup thread.
	 */
	private Map<String, SsoTokenWrapper> ssoTokens = Collections
			.synchronizedMap(new HashMap<String, SsoTokenWrapper>());

	public SsoToken generateSsoToken(SsoClient client, Session session) {
		logger.info("gen. client=" + client.applicationId + ", session="
				+ session.sessionId);

		SsoToken token = new SsoToken();
		// Failure paths return this guid unchanged, so only a successful call carries a fresh one.
		token.sso_guid = EMPTY_UUID;

		Integer responseCode = Constants.SSO_RESPONSE_OK;
		SsoApplication app = getSsoApplication(client);
		String sessionKey = generateKey(client, session);

		if (app == null) {
			responseCode = Constants.SSO_RESPONSE_INVALID_APP_ID;
		} else if (!ssoSessions.containsKey(sessionKey)) {
			responseCode = Constants.SSO_RESPONSE_NO_SUCH_SESS;
		} else {
			token.sso_guid = UUID.randomUUID().toString();
			logger.debug("generated token=" + token.sso_guid);
			SsoTokenWrapper tokenWrapper = new SsoTokenWrapper(
					token.sso_guid, sessionKey, ssoTokenLifeTime);

			ssoTokens.put(token.sso_guid, tokenWrapper);
		}
		token.responseCode = responseCode;

		logger.info("gen. client=" + client.applicationId + ", session="
				+ session.sessionId + ", responseCode=" + token.responseCode);
		return token;
	}

	public UserContext getUserContext(SsoClient client, SsoToken token) {
		logger.info("get client=" + client.applicationId + ", token="
				+ token.sso_guid);
		UserContext result = new UserContext();
		SsoApplication app = getSsoApplication(client);

		// Removed before any check, so a token works at most once, even when the call fails for a
		// bad app id or expiry.
		SsoTokenWrapper tokenWrapper = ssoTokens.remove(token.sso_guid);
		UserContext context = tokenWrapper == null ? null
				: ssoSessions.get(tokenWrapper.ssoSessionKey);

		if (app == null) {
			result.responseCode = Constants.SSO_RESPONSE_INVALID_APP_ID;
		} else if (tokenWrapper == null
				|| tokenWrapper.expiryDate.getTime() < new Date().getTime()) {
			result.responseCode = Constants.SSO_RESPONSE_INVALID_TOKEN;
		} else if (context != null) {
			// Returns the stored context object itself, so its responseCode field is set on the
			// shared instance.
			result = context;
			result.responseCode = Constants.SSO_RESPONSE_OK;
		} else {
			// The token was valid but its session was destroyed after the token was issued.
			result.responseCode = Constants.SSO_RESPONSE_NO_SUCH_SESS;
		}

		logger.info("get client=" + client.applicationId + ", token="
				+ token.sso_guid + ", responseCode=" + result.responseCode);
		return result;
	}

	/**
	 * Synchronized so the session-count check and the increment happen as one step across
	 * concurrent creators.
	 */
	public synchronized Integer createUserSession(SsoClient client,
			Session session, UserContext context) {
		Integer response = Constants.SSO_RESPONSE_OK;

		logger.info("cre. client=" + client.applicationId + ", session="
				+ session.sessionId);

		SsoApplication app = getSsoApplication(client);
		String sessionKey = generateKey(client, session);
		if (app == null) {
			response = Constants.SSO_RESPONSE_INVALID_APP_ID;
		} else if (!ssoSessions.containsKey(sessionKey)
				&& !validateSessionCount(app)) {
			response = Constants.SSO_RESPONSE_SESS_NUM_EXC;
		} else {
			// The count grows only for a new key, so re-registering the same session does not
			// count it twice.
			if (!ssoSessions.containsKey(sessionKey)) {
				app.increaseSessionCount();
			}
			ssoSessions.put(sessionKey, context);
		}
		logger.info("cre. client=" + client.applicationId + ", session="
				+ session.sessionId + ", responseCode=" + response);
		return response;
	}

	/**
	 * Not synchronized on this; relies on the map's own lock for the remove, so the count drops
	 * only for a key that was actually present.
	 */
	public Integer destroyUserContext(SsoClient client, Session session) {
		logger.info("des. client=" + client.applicationId + ", session="
				+ session.sessionId);
		Integer response = Constants.SSO_RESPONSE_OK;
		String sessionKey = generateKey(client, session);
		// remove from map
		if (ssoSessions.remove(sessionKey) == null) {
			response = Constants.SSO_RESPONSE_NO_SUCH_SESS;
		} else {
			// decrease session count for SsoApplication
			SsoApplication app = getSsoApplication(client);
			if (app != null) {
				app.decreaseSessionCount();
			} else {
				logger.warn("session key found but no matching SsoApplication found for client="
						+ client.applicationId + ", session=" + session.sessionId);
			}
		}
		logger.info("des. client=" + client.applicationId + ", session="
				+ session.sessionId + ", responseCode=" + response);
		return response;
	}

	public void setSsoTokenLifeTime(Long ssoTokenLifeTime) {
		this.ssoTokenLifeTime = ssoTokenLifeTime;
	}

	public Long getSsoTokenLifeTime() {
		return ssoTokenLifeTime;
	}

	public void setApplicationList(List<SsoApplication> applicationList) {
		this.applicationList = applicationList;
	}

	public List<SsoApplication> getApplicationList() {
		return applicationList;
	}

	/**
	 * Fetches SsoApplication corresponding to provided SsoClient. If none is
	 * found returns null.
	 * 
	 * @param client
	 * @return SsoApplication or null
	 */
	private SsoApplication getSsoApplication(SsoClient client) {
		SsoApplication result = null;
		// Linear scan returning the first application whose configured id equals the client's id.
		for (SsoApplication app : applicationList) {
			if (app.getApplicationId().equals(client.applicationId)) {
				result = app;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns true if session limit is not exceeded.
	 * 
	 * @param app
	 * @return
	 */
	private boolean validateSessionCount(SsoApplication app) {
		boolean result = true;
		// With limit 2, counts 0 and 1 pass and 2 fails, so createUserSession admits at most the
		// limit of new sessions.
		if (app.getCurrentSessionCount() >= app.getSessionLimit()) {
			result = false;
		}
		return result;
	}

	/**
	 * Generates key used to store user-context
	 * 
	 * @param client
	 * @param session
	 * @return
	 */
	private String generateKey(SsoClient client, Session session) {
		// For example applicationId app1 and sessionId s9 give app1:::s9; the same key is stored
		// in token wrappers to find the session later.
		return client.applicationId + KEY_SEPARATOR + session.sessionId;
	}
	
	/**
	 * Starts a daemon thread that removes expired tokens from the token map.
	 */
	public void afterPropertiesSet() throws Exception {
		// Called by Spring once properties are set; as a daemon the thread does not keep the JVM
		// alive at shutdown.
		Thread expiredTokenConsumer = new Thread(new ExpiredTokenConsumer());
		expiredTokenConsumer.setDaemon(true);
		expiredTokenConsumer.start();
	}

	/**
	 * Periodically removes expired tokens from the token map.
	 */
	private class ExpiredTokenConsumer implements Runnable {
		public void run() {
			while (true) {
				try {
					logger.trace("performing cleanup");
					Long now = new Date().getTime();
					ArrayList<String> keysToRemove = new ArrayList<String>();
					// collect expired keys first, remove them afterwards
					synchronized (ssoTokens) {
						for (String id : ssoTokens.keySet()) {
							SsoTokenWrapper token = ssoTokens.get(id);
							if (token != null
									&& token.expiryDate.getTime() < now) {
								logger.debug("token to remove: "
										+ token.ssoGuid);
								keysToRemove.add(id);
							}
						}
					}
					
					// Removal happens outside the lock, each remove taking it briefly; a key
					// already consumed by getUserContext is simply absent.
					if (!keysToRemove.isEmpty()) {
						for (String key : keysToRemove) {
							try {
								ssoTokens.remove(key);
							} catch (ConcurrentModificationException exc) {
								logger.info("unable to remove key "
										+ key + " due to CME. The key "
										+ "could have been consumed.");
							}
						}
					}

					// Expired tokens can linger up to about 150 s past expiry, which does not
					// matter because getUserContext checks expiry itself.
					TimeUnit.SECONDS.sleep(EXPIRED_TOKEN_CONSUMER_SLEEPTIME);
				} catch (InterruptedException e) {
					// The exception is logged and the loop continues, so an interrupt does not
					// stop this thread.
					logger.warn("ExpiredTokenConsumer was interrupted", e);
				} catch (Throwable t) {
					// catch everything and NEVER let this thread die
					logger.warn("ExpiredTokenConsumer: unhandled exception", t);
				}
			}
		}
	}
}
