/*
 * Operations a platform implementation supplies: start it, shut it down, and deploy or debug
 * agents in it.
 */
package it.fbk.sra.ejade.platform;

import org.eclipse.jdt.core.IJavaProject;

public interface IPlatform {

	public boolean start();

	public void shutdown();

	public void deploy(String agentList, IJavaProject project, String agentName);

	public void debug(String agentList, IJavaProject project, String agentName);

}
