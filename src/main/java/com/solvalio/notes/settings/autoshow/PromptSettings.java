package com.solvalio.notes.settings.autoshow;

/**
 * Holds the prompt settings.
 */
public final class PromptSettings {
	/**
	 * Prompt value.
	 */
	static public String promptValue = "prompt"; //$NON-NLS-1$
	
	/**
	 * Always show value.
	 */
	static public String alwaysValue = "always"; //$NON-NLS-1$
	
	/**
	 * Never show value.
	 */
	static public String neverValue = "never"; //$NON-NLS-1$
	
	/**
	 * Starts true and this class has no setter, so isEnabled always returns true.
	 */
	private static boolean enabled = true;
	
	/**
	 * Starts as neverValue; nothing in this class assigns it, so getCurrent always returns that
	 * value.
	 */
	private static String current = neverValue;
	
	/**
	 * Tells if the prompt is enabled or not
	 * @return	true if enabled, false otherwise
	 */
	public static boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Returns the value of the current prompt settings
	 * @return	One of {@link #alwaysValue}, {@link #neverValue}, {@link #promptValue}.
	 */
	public static String getCurrent() {
		return current;
	}
}
