/*
 * Pairs an issued token guid with the session key it unlocks and an absolute expiry instant.
 */
package com.brireria.sso.mgmt;

import java.util.Date;

public class SsoTokenWrapper {
	public String ssoGuid;
	public String ssoSessionKey; // used to uniquely identify the session
	public Date expiryDate;

	public SsoTokenWrapper(String ssoGuid, String ssoSessionKey,
			Long lifeTime) {
		this.ssoGuid = ssoGuid;
		this.ssoSessionKey = ssoSessionKey;
		
		expiryDate = new Date();
		
		// lifeTime is milliseconds: created at T with 180000, expiry is T+180000.
		expiryDate.setTime(expiryDate.getTime() + lifeTime);
	}
}
