/*
 * Holds per-book reading settings parsed by Simple XML: trial and expiry flags, a registration
 * URL, a relaunch preference and highlight colours. Every attribute is optional, so absent
 * booleans stay false and absent strings stay null. The relaunch preference is stored as the raw
 * yes/no string, and its getter and setter convert it through the inherited helpers.
 */
package com.melvivik.android.etext.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class UserBookSettings extends XmlDerivedObject
{
	/**
	 * The three subscription flags mirror those on UserBook but are optional here, defaulting to
	 * false when the attribute is missing.
	 */
	@Attribute(name="istrial", required=false)
	private boolean trial;

	@Attribute(name="isexpiringwithinwarningperiod", required=false)
	private boolean expiringWithinWarningPeriod;

	@Attribute(name="isexpired", required=false)
	private boolean expired;

	@Attribute(name="registrationurl", required=false)
	private String  registrationUrl;
	
	@Attribute(name="relaunchbooktolastpagevisited", required=false)
	private String launchesToLastPageVisited;
	
	/**
	 * Colours are kept exactly as given in the attribute, with no parsing or checking in this
	 * class.
	 */
	@Attribute(name="defaulthighlightcolor", required=false)
	private String defaultHighlightColor;
	
	@Attribute(name="highlightcolor1", required=false)
	private String highlightColor1;

	public boolean getTrial() {
		return trial;
	}

	public void setTrial(boolean trial) {
		this.trial = trial;
	}

	public boolean getExpiringWithinWarningPeriod() {
		return expiringWithinWarningPeriod;
	}

	public void setExpiringWithinWarningPeriod(boolean expiringWithinWarningPeriod) {
		this.expiringWithinWarningPeriod = expiringWithinWarningPeriod;
	}

	public boolean getExpired() {
		return expired;
	}

	public void setExpired(boolean expired) {
		this.expired = expired;
	}

	public String getRegistrationUrl() {
		return registrationUrl;
	}

	public void setRegistrationUrl(String registrationUrl) {
		this.registrationUrl = registrationUrl;
	}

	public boolean launchesToLastPageVisited() {
		return yesNoBooleanStringToBoolean(launchesToLastPageVisited);
	}

	public void setLaunchesToLastPageVisited(boolean value) {
		this.launchesToLastPageVisited = booleanToYesNoBooleanString(value);
	}
	
	public String getDefaultHighlightColor() {
		return defaultHighlightColor;
	}

	public void setDefaultHighlightColor(String defaultHighlightColor) {
		this.defaultHighlightColor = defaultHighlightColor;
	}

	public String getHighlightColor1() {
		return highlightColor1;
	}

	public void setHighlightColor1(String highlightColor1) {
		this.highlightColor1 = highlightColor1;
	}
}
