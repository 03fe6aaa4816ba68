package it.fbk.sra.ejade.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {

  /*
   * EJADE home directory
   */
  public static final String EJADE_HOME = "homePreference";
  
	/*
	 * Host name
	 */
	public static final String P_HOST = "hostPreference";
	
	/*
	 * Platform port
	 */
	public static final String P_PORT = "portPreference";
	
	/*
	 * Use Random MTP port
	 */
	public static final String USE_RANDOM_MTP_PORT = "useRandomMTPPreference";
		
	/*
	 * MTP port
	 */
	public static final String P_MTP_PORT = "mtpPortPreference";
	
	/*
	 * Proxy host
	 */
	public static final String PROXY_HOST = "proxyHostPreference";
	
	/*
	 * Proxy port
	 */
	public static final String PROXY_PORT = "proxyPortPreference";
	
	/*
   * Platform
   */
	public static final String PLATFORM = "platformPreference";
  /**
   * These values are both the radio labels and what gets persisted. Renaming one makes previously
   * saved selections stop matching.
   */
  public static final String PLATFORM_JADE = "JADE";
  public static final String PLATFORM_JADEX = "JADEX";
	
	/*
	 * Run with eCAT agent
	 */
	public static final String PLATFORM_WITH_ECAT = "ecatPreference";
  
	/*
	 * Use user defined configuration arguments
	 */
	public static final String USE_USER_DEFINED = "useUserDefinedPreference";
	
	/*
	 * User defined configuration params
	 */
	public static final String USER_DEFINED_PARAMS = "useUserParamsPreference";
	  
}
