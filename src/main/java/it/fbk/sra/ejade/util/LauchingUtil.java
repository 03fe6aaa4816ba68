/*
 * Both methods print a CoreException and return null instead of throwing, so callers must check
 * the result before using it. Neither method saves or launches anything.
 */
package it.fbk.sra.ejade.util;

import it.fbk.sra.ejade.EjadePlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaRuntime;

/**
 * Prepares the Java Application launch configurations that the platforms fill in and launch.
 */
public class LauchingUtil {

	/**
	 * A new working copy of a Java Application launch configuration named name, or null when
	 * none can be made. A configuration name may not hold ':' and a few other characters: each
	 * becomes '_', as the launch manager does, and a configuration of the same name is replaced.
	 */
	public static ILaunchConfigurationWorkingCopy prepareWorkingConfig(String name) {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		try {
			// The null container keeps the configuration in workspace metadata instead of a
			// project file. The class replaces @ & \ / : * ? " < > | and NUL, so "a:b" becomes
			// "a_b".
			return manager.getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION)
					.newInstance(null, name.replaceAll("[@&\\\\/:*?\"<>|\\x00]", "_"));
		} catch (CoreException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The classpath mementos of a launch: every jar of each folder of libPaths under the plug-in
	 * home, then, with a project, the project's runtime classpath. Null when a library folder
	 * can't be read.
	 */
	public static List<String> prepareClasspath(IJavaProject project, String[] libPaths) {
		List<String> classpath = new ArrayList<String>();
		try {
			for (String libPath : libPaths) {
				// getHome is joined with each folder name. listFiles gives null for a missing
				// folder or a non-folder, and then the whole classpath is dropped, including jars
				// already collected.
				File[] members = new File(EjadePlugin.getDefault().getHome(), libPath).listFiles();
				if (members == null)
					return null;
				for (File f : members) {
					// The match is case-sensitive and subfolders are not searched.
					if (f.getName().endsWith(".jar"))
						classpath.add(JavaRuntime.newArchiveRuntimeClasspathEntry(
								new Path(f.getAbsolutePath())).getMemento());
				}
			}
			if (project != null) {
				// These are resolved file-system paths of the project's output folders and
				// libraries. Each becomes an archive entry, folders too, which puts the compiled
				// classes and resources in bin on the launch's classpath.
				for (String entry : JavaRuntime.computeDefaultRuntimeClassPath(project))
					classpath.add(JavaRuntime.newArchiveRuntimeClasspathEntry(new Path(entry))
							.getMemento());
			}
		} catch (CoreException e) {
			e.printStackTrace();
			return null;
		}
		return classpath;
	}
}
