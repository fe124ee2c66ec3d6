/*
 * Exercises the SSO service in two ways: end to end through the SOAP endpoint that the Spring
 * context publishes, and directly on an SsoServiceImpl wired by hand. The helpers build the plain
 * DTOs and a service that knows one application, app. Each end-to-end test opens and closes its
 * own context in try-with-resources.
 */
package com.brireria.sso;

import static org.junit.Assert.assertEquals;

import com.brireria.sso.dto.Session;
import com.brireria.sso.dto.SsoClient;
import com.brireria.sso.dto.SsoToken;
import com.brireria.sso.dto.UserContext;
import com.brireria.sso.mgmt.SsoApplication;
import com.brireria.sso.service.impl.SsoServiceImpl;
import com.brireria.sso.ws.SsoWebService;
import com.brireria.utils.VxJaxWsServiceExporter;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SsoServiceTest {

	/**
	 * Builds a client proxy from the WSDL served at the root of the given port; the QName has to
	 * match the service entry in that WSDL, or getPort fails.
	 */
	private static SsoWebService connect(String port) throws Exception {
		return Service.create(new URL("http://localhost:" + port + "/?wsdl"),
				new QName("http://ws.sso.brireria.com/", "SsoServiceEndpointService"))
				.getPort(SsoWebService.class);
	}

	private static SsoClient client(String applicationId) {
		SsoClient client = new SsoClient();
		client.applicationId = applicationId;
		return client;
	}

	private static Session session(String sessionId) {
		Session session = new Session();
		session.sessionId = sessionId;
		return session;
	}

	private static UserContext user(String userName) {
		UserContext user = new UserContext();
		user.userName = userName;
		return user;
	}

	/**
	 * Builds a service that lists only app; the tests pass 180000 so tokens stay valid, or a
	 * negative lifetime so tokens count as expired.
	 */
	private static SsoServiceImpl service(Long sessionLimit, Long tokenLifeTime) {
		SsoApplication app = new SsoApplication();
		app.setApplicationId("app");
		app.setSessionLimit(sessionLimit);
		SsoServiceImpl service = new SsoServiceImpl();
		service.setApplicationList(Arrays.asList(app));
		service.setSsoTokenLifeTime(tokenLifeTime);
		return service;
	}

	@Test
	public void tokenOfOneApplicationIsRedeemedOnceByAnother() throws Exception {
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
				"applicationContext.xml")) {
			// Asks the exporter which port it actually bound instead of assuming a fixed one.
			SsoWebService sso = connect(context.getBean(
					VxJaxWsServiceExporter.class).getUsedPortNumber());
			assertEquals(Constants.SSO_RESPONSE_OK, sso.createUserSession(
					client("portal"), session("s1"), user("alice")));
			SsoToken token = sso.generateSsoToken(client("portal"), session("s1"));
			assertEquals(Constants.SSO_RESPONSE_OK, token.responseCode);

			// A token made for portal is redeemed by a different application, shop, which is how
			// the sign-on passes between applications.
			UserContext user = sso.getUserContext(client("shop"), token);
			assertEquals(Constants.SSO_RESPONSE_OK, user.responseCode);
			assertEquals("alice", user.userName);
			// The same token is refused the second time.
			assertEquals(Constants.SSO_RESPONSE_INVALID_TOKEN,
					sso.getUserContext(client("shop"), token).responseCode);

			assertEquals(Constants.SSO_RESPONSE_OK,
					sso.destroyUserContext(client("portal"), session("s1")));
			// A second destroy of the same session reports it as missing.
			assertEquals(Constants.SSO_RESPONSE_NO_SUCH_SESS,
					sso.destroyUserContext(client("portal"), session("s1")));
		}
	}

	@Test
	public void publishesOnAlternatePortWhenBasePortIsTaken() throws Exception {
		// Holding port 9800 open makes the exporter publish elsewhere; the test expects 9801 and a
		// working endpoint there.
		try (ServerSocket taken = new ServerSocket(9800);
				ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
						"applicationContext.xml")) {
			assertEquals("9801", context.getBean(VxJaxWsServiceExporter.class)
					.getUsedPortNumber());
			assertEquals(Constants.SSO_RESPONSE_OK, connect("9801").createUserSession(
					client("portal"), session("s1"), user("alice")));
		}
	}

	@Test
	public void unknownApplicationIsRefused() {
		SsoServiceImpl service = service(10L, 180000L);
		service.createUserSession(client("app"), session("s1"), user("alice"));

		assertEquals(Constants.SSO_RESPONSE_INVALID_APP_ID, service.createUserSession(
				client("other"), session("s1"), user("alice")));
		assertEquals(Constants.SSO_RESPONSE_INVALID_APP_ID,
				service.generateSsoToken(client("other"), session("s1")).responseCode);
		// A valid token from app is still refused when an unlisted application redeems it.
		SsoToken token = service.generateSsoToken(client("app"), session("s1"));
		assertEquals(Constants.SSO_RESPONSE_INVALID_APP_ID,
				service.getUserContext(client("other"), token).responseCode);
	}

	@Test
	public void sessionLimitIsFreedByDestroy() {
		// A limit of 1 lets app hold one session: s1 fills it, so s2 is refused until s1 is
		// destroyed.
		SsoServiceImpl service = service(1L, 180000L);
		assertEquals(Constants.SSO_RESPONSE_OK, service.createUserSession(
				client("app"), session("s1"), user("alice")));
		assertEquals(Constants.SSO_RESPONSE_SESS_NUM_EXC, service.createUserSession(
				client("app"), session("s2"), user("bob")));

		service.destroyUserContext(client("app"), session("s1"));
		assertEquals(Constants.SSO_RESPONSE_OK, service.createUserSession(
				client("app"), session("s2"), user("bob")));
	}

	@Test
	public void tokenNeedsLiveSession() {
		SsoServiceImpl service = service(10L, 180000L);
		assertEquals(Constants.SSO_RESPONSE_NO_SUCH_SESS,
				service.generateSsoToken(client("app"), session("s1")).responseCode);

		service.createUserSession(client("app"), session("s1"), user("alice"));
		SsoToken token = service.generateSsoToken(client("app"), session("s1"));
		// Once the session is destroyed, its token reports the session as missing rather than the
		// token as invalid.
		service.destroyUserContext(client("app"), session("s1"));
		assertEquals(Constants.SSO_RESPONSE_NO_SUCH_SESS,
				service.getUserContext(client("app"), token).responseCode);
	}

	@Test
	public void expiredTokenIsRefusedAndRemovedByCleanupThread() throws Exception {
		// With a lifetime of -1000, the first assertion checks that a fresh token is already
		// refused.
		SsoServiceImpl service = service(10L, -1000L);
		service.createUserSession(client("app"), session("s1"), user("alice"));
		SsoToken token = service.generateSsoToken(client("app"), session("s1"));
		assertEquals(Constants.SSO_RESPONSE_INVALID_TOKEN,
				service.getUserContext(client("app"), token).responseCode);

		// Leaves a second unredeemed, expired token for cleanup to remove.
		service.generateSsoToken(client("app"), session("s1"));
		// Called by hand because no Spring context manages this instance; the test expects the
		// token map to be empty one second later.
		service.afterPropertiesSet();
		Thread.sleep(1000);
		// The private ssoTokens map is read by reflection.
		Field tokens = SsoServiceImpl.class.getDeclaredField("ssoTokens");
		tokens.setAccessible(true);
		assertEquals(0, ((Map<?, ?>) tokens.get(service)).size());
	}
}
