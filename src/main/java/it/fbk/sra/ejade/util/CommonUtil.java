/*
 * Both methods read the plug-in singleton and its preferences on every call, so each launch sees
 * the current settings.
 */
package it.fbk.sra.ejade.util;

import it.fbk.sra.ejade.EjadePlugin;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Values that every platform launch shares.
 */
public class CommonUtil {

	/**
	 * The jade.Boot options of every launch: the user-defined string when the user chose it,
	 * otherwise the host and port preferences. Callers append it to other options and put the
	 * agent list right after it, so it begins and ends with a space.
	 */
	public static String launchingParams() {
		EjadePlugin plugin = EjadePlugin.getDefault();
		if (plugin.isUseUserDefinedParams())
			return " " + plugin.getUserDefinedParams().trim() + " ";
		return " -host " + plugin.getHost() + " -port " + plugin.getPort() + " ";
	}

	/**
	 * The plug-in's folder on disk, with its trailing separator, so that "lib" can be appended
	 * to its string.
	 */
	public static IPath getPluginPath() {
		// The Optional's get throws when the bundle has no file location on disk.
		return new Path(FileLocator.getBundleFileLocation(EjadePlugin.getDefault().getBundle())
				.get().getAbsolutePath()).addTrailingSeparator();
	}
}
