/*
 * A Session backed by the values given to its constructor. Scenario, language and platform are
 * read through the UserSessionInfo on each call, and two HashMaps hold local user info and local
 * session ids under the keys callers pass in.
 */
package com.melvivik.android.etext.webservice;

import com.melvivik.android.etext.model.User;
import com.melvivik.android.etext.model.UserInfo;
import com.melvivik.android.etext.model.UserSessionInfo;

import java.util.HashMap;

public class LiveSession extends Session {

	private User user;
	private String id;
	private UserSessionInfo sessionInfo;
	private HashMap<String, UserInfo> localUserIds;
	private HashMap<Long, String> localSessionIds;
	
	/**
	 * sessionInfo must not be null, because the three int getters dereference it.
	 */
	public LiveSession(User user, String id, UserSessionInfo sessionInfo) {
		this.user = user;
		this.id = id;
		this.sessionInfo = sessionInfo;
		this.localUserIds = new HashMap<String, UserInfo>();
		this.localSessionIds = new HashMap<Long, String>();
	}
	
	@Override
	public User getUser() {
		return user;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public int getScenario() {
		return sessionInfo.getScenario();
	}

	@Override
	public int getLanguageId() {
		return sessionInfo.getLanguageId();
	}  
	
	@Override
	public int getPlatformId() {
		return sessionInfo.getPlatformId();
	}  
	
	@Override
	public UserSessionInfo getSessionInfo() {
		return sessionInfo;
	}

	@Override
	public void addLocalUserId(String id, UserInfo userInfo) {
		// Adding an existing key replaces its value; looking up a key that was never added returns
		// null.
		localUserIds.put(id, userInfo);
	}

	@Override
	public UserInfo getLocalUserId(String id) {
		return localUserIds.get(id);
	}

	@Override
	public void addLocalSessionId(long key, String id) {
		localSessionIds.put(key, id);
	}

	@Override
	public String getLocalSessionId(long key) {
		return localSessionIds.get(key);
	}
}
