/*
 * An abstract session whose user, id, language and scenario are what
 * PearsonUrl.addSessionArguments reads, plus two lookup tables: local user info by real user id
 * and local session ids by user book id, which LiveSession implements with HashMaps.
 */
package com.melvivik.android.etext.webservice;

import com.melvivik.android.etext.model.User;
import com.melvivik.android.etext.model.UserInfo;
import com.melvivik.android.etext.model.UserSessionInfo;

/**
 * Pearson session whose values are added to web service requests
 */
public abstract class Session {
	public abstract User getUser();
	public abstract String getId();
	public abstract int getScenario();
	public abstract int getLanguageId();
	public abstract int getPlatformId();
	public abstract UserSessionInfo getSessionInfo();
	public abstract void addLocalUserId(String realUserId, UserInfo userInfo);
	public abstract UserInfo getLocalUserId(String realUserId);
	public abstract void addLocalSessionId(long userBookId, String localUserId);
	public abstract String getLocalSessionId(long userBookId);
}
