/*
 * Holds the plug-in's single running instance and gives the rest of the plug-in typed access to
 * its preference store: host, ports, home folder, platform name, proxy and launch options. start
 * publishes the instance and stop withdraws it, so every getter works only between those two
 * calls. The ready flag lives only in memory. The Start and Shutdown actions use it to record
 * whether a platform launch has been requested.
 */
package it.fbk.sra.ejade;

import it.fbk.sra.ejade.preferences.PreferenceConstants;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class EjadePlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "it.fbk.sra.ejade";

	// The shared instance
	private static EjadePlugin plugin;

	/**
	 * Not persisted: a new plug-in instance starts with false. Start sets it after a successful
	 * launch and Shutdown clears it.
	 */
	private boolean ready;

	/**
	 * The constructor
	 */
	public EjadePlugin() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Published only after the superclass has finished starting, so getDefault never hands out
		// a half-started plug-in.
		plugin = this;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext
	 * )
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before the superclass stops, so later getDefault calls return null rather than a
		// stopping instance.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static EjadePlugin getDefault() {
		return plugin;
	}

	public String getHost() {
		// Each getter reads through getDefault instead of this, so calling it before start or
		// after stop dereferences null and throws.
		return EjadePlugin.getDefault().getPreferenceStore().getString(
				PreferenceConstants.P_HOST);
	}

	public String getHome() {
		return EjadePlugin.getDefault().getPreferenceStore().getString(
				PreferenceConstants.EJADE_HOME);
	}

	public String getPort() {
		return EjadePlugin.getDefault().getPreferenceStore().getString(
				PreferenceConstants.P_PORT);
	}
	public String getMtpPort() {
		return EjadePlugin.getDefault().getPreferenceStore().getString(
				PreferenceConstants.P_MTP_PORT);
	}
	public String getPlatform() {
		return EjadePlugin.getDefault().getPreferenceStore().getString(
				PreferenceConstants.PLATFORM);
	}

	public String getProxyHost() {
		return EjadePlugin.getDefault().getPreferenceStore().getString(
				PreferenceConstants.PROXY_HOST);

	}

	public String getProxyPort() {
		return EjadePlugin.getDefault().getPreferenceStore().getString(
				PreferenceConstants.PROXY_PORT);

	}
	public boolean isUseUserDefinedParams(){
		return EjadePlugin.getDefault().getPreferenceStore().getBoolean(
				PreferenceConstants.USE_USER_DEFINED);
		
	}
	public boolean isUseRandomMtp(){
		return EjadePlugin.getDefault().getPreferenceStore().getBoolean(
				PreferenceConstants.USE_RANDOM_MTP_PORT);
	}
	public boolean isStartEcatRemote(){
		return EjadePlugin.getDefault().getPreferenceStore().getBoolean(
				PreferenceConstants.PLATFORM_WITH_ECAT);
	}
	public String getUserDefinedParams(){
		return EjadePlugin.getDefault().getPreferenceStore().getString(
				PreferenceConstants.USER_DEFINED_PARAMS);
	}
	/**
	 * Only reflects what the actions last recorded; it does not check whether a platform process
	 * is actually alive.
	 */
	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

}
