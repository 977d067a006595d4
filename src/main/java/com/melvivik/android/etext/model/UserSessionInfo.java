/*
 * Wraps the usercontext element of a usersession XML document. All user fields live in the nested
 * Info object, and every accessor on the outer class reads or writes through the context field.
 * Context is filled by Simple during parsing or created by setupTestUserSessionInfo. Until one of
 * those happens, the accessors have no object to work on. The role id has no XML mapping and
 * changes only through its setter.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="usersession")
public class UserSessionInfo extends XmlDerivedObject
{
	public static class Info extends XmlDerivedObject
	{
		@Attribute(name="userlogin")
		private String userLogin;
		
		@Attribute(name="userid")
		private int userId;
		
		@Attribute(name="firstname")
		private String firstName;
		
		@Attribute(name="lastname")
		private String lastName;
		
		@Attribute(name="scenario")
		private int scenario;
		
		@Attribute(name="usesecurityviolationcheck")
		private boolean useSecurityViolationCheck;
		
		@Attribute(name="languageid")
		private int languageId;
		
		@Attribute(name="platformid")
		private int platformId;
		
		@Attribute(name="userrole")
		private String role;
		
		/**
		 * Unannotated, so it is not parsed from or written to XML and stays 0 until setUserRoleId
		 * is called.
		 */
		private int roleId;
		
		@Attribute(name="userinfolastmodifieddate")
		private String userInfoLastModifiedDate;
	}
	
	/**
	 * Required element, so a usersession document without usercontext fails to parse.
	 */
	@Element(name="usercontext")
	public Info context;
	
	public void setupTestUserSessionInfo(User testUser)
	{
        // Must come first, because each setter below writes through context and would have no
        // object without it.
        context = new Info();
        
        // Login, scenario, language, platform and the security check are fixed values. Only the id
        // and the names come from testUser. The role id and the modified date keep their defaults.
        setUserLogin("all_scenarios_edu");
        setUserId(testUser.getId());
        setFirstName(testUser.getFirstName());
        setLastName(testUser.getLastName());
        setScenario(14);
        setSecurityViolationCheckInUse(false);
        setLanguageId(1);
        setPlatformId(0);
	}
	
	public String getUserLogin()
	{
		return context.userLogin;
	}
	
	public void setUserLogin(String value)
	{
		context.userLogin = value;
	}
	
	public int getUserId()
	{
		return context.userId;
	}
	
	public void setUserId(int value)
	{
		context.userId = value;
	}

	public String getFirstName()
	{
		return context.firstName;
	}
	
	public void setFirstName(String value)
	{
		context.firstName = value;
	}
	
	public String getLastName()
	{
		return context.lastName;
	}
	
	public void setLastName(String value)
	{
		context.lastName = value;
	}
	
	public int getScenario()
	{
		return context.scenario;
	}
	
	public void setScenario(int value)
	{
		context.scenario = value;
	}
	
	public boolean securityViolationCheckInUse()
	{
		return context.useSecurityViolationCheck;
	}
	
	public void setSecurityViolationCheckInUse(boolean value)
	{
		context.useSecurityViolationCheck = value;
	}
	
	public int getLanguageId()
	{
		return context.languageId;
	}
	
	public void setLanguageId(int value)
	{
		context.languageId = value;
	}
	
	public int getPlatformId()
	{
		return context.platformId;
	}
	
	public void setPlatformId(int value)
	{
		context.platformId = value;
	}

	public int getUserRoleId()
	{
		return context.roleId;
	}
	
	public void setUserRoleId(int value)
	{
		context.roleId = value;
	}
	
	public String getUserInfoLastModifiedDate()
	{
		return context.userInfoLastModifiedDate;
	}
	
	public void setUserInfoLastModifiedDate(String value)
	{
		context.userInfoLastModifiedDate = value;
	}
}
