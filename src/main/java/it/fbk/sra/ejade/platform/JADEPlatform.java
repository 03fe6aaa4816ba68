/*
 * Launches JADE through Eclipse Java launch configurations that all run jade.Boot. The classpath
 * comes from the library folders returned by libPaths under the plug-in home. start runs the main
 * container with its GUI. deploy and debug add a peripheral container carrying the given agent
 * list. shutdown joins a container running KillerAgent. Each method reads its settings from the
 * shared plug-in, so the plug-in must be started. A missing working copy makes a method return
 * quietly, a null classpath shows an error dialog, and a CoreException is printed.
 */
package it.fbk.sra.ejade.platform;

import it.fbk.sra.ejade.EjadePlugin;
import it.fbk.sra.ejade.util.CommonUtil;
import it.fbk.sra.ejade.util.LauchingUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.internal.launching.JavaSourceLookupDirector;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.sourcelookup.containers.JavaProjectSourceContainer;
import org.eclipse.jface.dialogs.MessageDialog;

@SuppressWarnings("restriction")
public class JADEPlatform implements IPlatform, IJavaLaunchConfigurationConstants {

	public JADEPlatform() {
	}

	/**
	 * The library folders, under the plug-in home, whose jars every launch puts on its classpath.
	 */
	protected String[] libPaths() {
		return new String[] { "lib" + File.separatorChar + "libjade" };
	}

	/** Launches an agent for debug. 
	 */
	public void debug(String agentList, IJavaProject project,
			String agentName){
		// Used only as the working directory when no project is given.
		String ejadeHome = EjadePlugin.getDefault().getHome();
		try {
			ILaunchConfigurationWorkingCopy wc = LauchingUtil
					.prepareWorkingConfig("Debug JADE Agent: " + agentName);
			// No working copy means nothing is launched and no message is shown.
			if (wc == null)
				return;
			wc.setAttribute(ATTR_MAIN_TYPE_NAME, "jade.Boot");
			// " -container" makes the agent join a running platform as a peripheral container.
			// The common parameters end with a space, so agentList follows them as is.
			wc.setAttribute(ATTR_PROGRAM_ARGUMENTS, " -container"
					+ CommonUtil.launchingParams() + agentList);
			// Proxy values are inserted as stored. Empty preferences yield "-Dhttp.proxyHost=
			// -Dhttp.proxyPort=".
			wc.setAttribute(ATTR_VM_ARGUMENTS, "-Dhttp.proxyHost="
					+ EjadePlugin.getDefault().getProxyHost()
					+ " -Dhttp.proxyPort="
					+ EjadePlugin.getDefault().getProxyPort());

			String[] libPaths = libPaths();

			List<String> classpath = LauchingUtil.prepareClasspath(project,
					libPaths);
			if (classpath == null) {
				MessageDialog.openError(EjadePlugin.getDefault().getWorkbench()
						.getActiveWorkbenchWindow().getShell(), "Error",
						"Can not build classpath, please check JADE lib directory in the plugin home");
				return;
			}
			wc.setAttribute(ATTR_CLASSPATH, classpath);
			// Turning off the default classpath makes the launch use only the list built above.
			wc.setAttribute(ATTR_DEFAULT_CLASSPATH, false);
			wc.setAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES, true);

			// set source locator
			JavaSourceLookupDirector lookupDirector = new JavaSourceLookupDirector();
			// The source containers are saved as a memento in the configuration, so the debugger
			// can map stack frames to the project's sources.
			JavaProjectSourceContainer container = new JavaProjectSourceContainer(
					project);
			lookupDirector.setSourceContainers(container
					.getSourceContainers());
			wc
					.setAttribute(
							ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID,
							"org.eclipse.jdt.launching.sourceLocator.JavaSourceLookupDirector");
			wc
					.setAttribute(
							ILaunchConfiguration.ATTR_SOURCE_LOCATOR_MEMENTO,
							lookupDirector.getMemento());

			File workingDir;
			if (project != null) {

				wc.setAttribute(
						IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
						project.getElementName());
				// The project location is joined with the output folder minus its first segment,
				// the project name. For example, project "/ws/p" with output "/p/bin" gives
				// "/ws/p/bin".
				workingDir = project.getProject().getLocation()
						.append(project.getOutputLocation().removeFirstSegments(1)).toFile();
			} else {
				workingDir = new Path(ejadeHome).toFile();

			}

			wc.setAttribute(ATTR_WORKING_DIRECTORY, workingDir
					.getAbsolutePath());
			ILaunchConfiguration config = wc.doSave();
			// Debug mode is the only difference in how this launch is started compared with
			// deploy, which also sets no source locator.
			DebugUITools.launch(config, ILaunchManager.DEBUG_MODE);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	public void deploy(String agentList, IJavaProject project,
			String agentName){
		String ejadeHome = EjadePlugin.getDefault().getHome();
		try {
			ILaunchConfigurationWorkingCopy wc = LauchingUtil
					.prepareWorkingConfig("Deploy JADE Agent: " + agentName);
			if (wc == null)
				return;
			wc.setAttribute(ATTR_MAIN_TYPE_NAME, "jade.Boot");
			wc.setAttribute(ATTR_PROGRAM_ARGUMENTS, " -container"
					+ CommonUtil.launchingParams() + agentList);
			wc.setAttribute(ATTR_VM_ARGUMENTS, "-Dhttp.proxyHost="
					+ EjadePlugin.getDefault().getProxyHost()
					+ " -Dhttp.proxyPort="
					+ EjadePlugin.getDefault().getProxyPort());
			
			String[] libPaths = libPaths();

			List<String> classpath = LauchingUtil.prepareClasspath(project,
					libPaths);
			if (classpath == null) {
				MessageDialog.openError(EjadePlugin.getDefault().getWorkbench()
						.getActiveWorkbenchWindow().getShell(), "Error",
						"Can not build classpath, please check JADE lib directory in the plugin home");
				return;
			}
			wc.setAttribute(ATTR_CLASSPATH, classpath);
			wc.setAttribute(ATTR_DEFAULT_CLASSPATH, false);
			wc.setAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES, true);
			File workingDir;
			if (project != null) {

				wc.setAttribute(
						IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
						project.getElementName());
				workingDir = project.getProject().getLocation()
						.append(project.getOutputLocation().removeFirstSegments(1)).toFile();
			} else {
				workingDir = new Path(ejadeHome).toFile();

			}
			wc.setAttribute(ATTR_WORKING_DIRECTORY, workingDir
					.getAbsolutePath());
			ILaunchConfiguration config = wc.doSave();

			// Run mode, so breakpoints in the agents are not honoured.
			DebugUITools.launch(config, ILaunchManager.RUN_MODE);
		} catch (CoreException e) {
			e.printStackTrace();
		}

	}

	public void shutdown() {
		String ejadeHome = EjadePlugin.getDefault().getHome();

		try {
			ILaunchConfigurationWorkingCopy wc = LauchingUtil
					.prepareWorkingConfig("Shutdown JADE");
			if (wc == null)
				return;
			wc.setAttribute(ATTR_MAIN_TYPE_NAME, "jade.Boot");
			// The leading space in " KillerAgent:" separates the agent spec from the common
			// parameters.
			wc.setAttribute(ATTR_PROGRAM_ARGUMENTS, " -container"
					+ CommonUtil.launchingParams() + " KillerAgent:"
					+ KillerAgent.class.getName());
			
			String[] libPaths = libPaths();

			// A null project means the classpath holds only the library jars, before ejade.jar is
			// added below.
			List<String> classpath = LauchingUtil.prepareClasspath(null,
					libPaths);
			if (classpath == null) {
				MessageDialog.openError(EjadePlugin.getDefault().getWorkbench()
						.getActiveWorkbenchWindow().getShell(), "Error",
						"Can not build classpath, please check JADE lib directory in the plugin home");
				return;
			}
			
			// add killer to classpath
			IPath path = CommonUtil.getPluginPath();
			IPath pathElement = path.append("ejade.jar");
			IRuntimeClasspathEntry pathEntry = JavaRuntime
			.newArchiveRuntimeClasspathEntry(pathElement);
			pathEntry.setClasspathProperty(IRuntimeClasspathEntry.USER_CLASSES);
			// ejade.jar is added as user classes because KillerAgent is loaded from it, not from
			// the JADE libraries.
			classpath.add(pathEntry.getMemento());
			
			wc.setAttribute(ATTR_CLASSPATH, classpath);
			wc.setAttribute(ATTR_DEFAULT_CLASSPATH, false);

			// find working dir

			File workingDir = new Path(ejadeHome).toFile();

			wc.setAttribute(ATTR_WORKING_DIRECTORY, workingDir
					.getAbsolutePath());
			ILaunchConfiguration config = wc.doSave();
			DebugUITools.launch(config, ILaunchManager.RUN_MODE);
		} catch (CoreException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Start JADE Platform
	 */
	public boolean start() {
		String ejadeHome = EjadePlugin.getDefault().getHome();
		String mtp_port = EjadePlugin.getDefault().getMtpPort();
	    boolean isStartEcat = EjadePlugin.getDefault().isStartEcatRemote();
		try {
			ILaunchConfigurationWorkingCopy wc = LauchingUtil
					.prepareWorkingConfig("Start JADE");
			if (wc == null)
				return false;
			wc.setAttribute(ATTR_MAIN_TYPE_NAME, "jade.Boot");
            // Launched without -container, so this process hosts the main container with its GUI.
            String arguments = " -gui";
			// With a random MTP port the port option is omitted. Otherwise a port of "7778" gives
			// " -gui -jade_mtp_http_port 7778" followed by the common parameters.
			if (EjadePlugin.getDefault().isUseRandomMtp()){
				arguments += CommonUtil.launchingParams();
			}
			else {
				arguments += " -jade_mtp_http_port "+mtp_port+CommonUtil.launchingParams(); 
			}
			if (isStartEcat){
				// The monitor agent spec is appended after the common parameters.
				arguments +=" RemoteMonitorAgent:it.itc.sra.ecat.core.remote.RemoteMonitorAgent";
			}
			wc.setAttribute(ATTR_PROGRAM_ARGUMENTS,arguments);
			String[] libPaths = libPaths();
			if (isStartEcat){
				// The folder list is widened by one, for example to {"lib/libjade",
				// "lib/ecatlib"}, so the monitor agent's classes can be loaded.
				libPaths = Arrays.copyOf(libPaths, libPaths.length + 1);
				libPaths[libPaths.length - 1] = "lib"+ File.separatorChar+ "ecatlib";
			}

			List<String> classpath = LauchingUtil.prepareClasspath(null,
					libPaths);
			if (classpath == null) {
				MessageDialog.openError(EjadePlugin.getDefault().getWorkbench()
						.getActiveWorkbenchWindow().getShell(), "Error",
						"Can not build classpath, please check JADE lib directory in the plugin home");
				return false;
			}
			wc.setAttribute(ATTR_CLASSPATH, classpath);
			wc.setAttribute(ATTR_DEFAULT_CLASSPATH, false);

			// find working dir

			File workingDir = new Path(ejadeHome).toFile();

			wc.setAttribute(ATTR_WORKING_DIRECTORY, workingDir
					.getAbsolutePath());
			ILaunchConfiguration config = wc.doSave();
			DebugUITools.launch(config, ILaunchManager.RUN_MODE);
		} catch (CoreException e) {
			e.printStackTrace();
			return false;
		}
		// true means the configuration was saved and its launch requested, not that the platform
		// has finished booting.
		return true;
	}

}
