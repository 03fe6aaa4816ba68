/*
 * Project nature that, on configure, adds a user-library classpath container named after the
 * platform preference. The container lists every jar found directly in the plug-in's lib/libjade
 * folder, plus lib/libjadex for any platform other than JADE. The container is registered through
 * the user-library initializer against a placeholder project and then appended to the project's
 * raw classpath. deconfigure removes container entries with the same path. It therefore relies on
 * the platform preference being unchanged since configure.
 */
package it.fbk.sra.ejade.builder;

import it.fbk.sra.ejade.EjadePlugin;
import it.fbk.sra.ejade.preferences.PreferenceConstants;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.ClasspathContainerInitializer;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

public class JADENature implements IProjectNature {

	public static final String NATURE_ID = "it.fbk.sra.ejade.jadeNature";
	private IProject project;

	/**
	 * Add JADE Library to the class path
	 */
	public void configure() throws CoreException {
		// The home is concatenated directly with "lib", so it must end with a separator. For
		// example, "/opt/ejade/" gives "/opt/ejade/lib/libjade".
		String ejadeHome = EjadePlugin.getDefault().getHome();
		String[] libPaths;
		// An exact match is needed here. Any other value, even one that ends with the JADE name,
		// gets both library folders.
		if (EjadePlugin.getDefault().getPlatform().equals(
				PreferenceConstants.PLATFORM_JADE)) {
			libPaths=new String[]{ejadeHome+"lib"+File.separatorChar+"libjade"};
		}
		else{
			libPaths=new String[]{ejadeHome+"lib"+File.separatorChar+"libjade",ejadeHome+"lib"+File.separatorChar+"libjadex"};
		}
		// Any exception is discarded, including an assertion failure on an empty platform name. In
		// that case configure returns normally and the classpath is left as it was.
		try {
			createLibraryWithAllJar(project, EjadePlugin.getDefault()
					.getPlatform(),libPaths);
		} catch (Exception e) {

		}

	}

	/**
	 * Rebuilds the raw classpath, keeping every non-container entry and every container whose path
	 * differs from USER_LIBRARY/<platform>.
	 */
	public void deconfigure() throws CoreException {

		String userLibName = EjadePlugin.getDefault().getPlatform();
		IJavaProject jproject = JavaCore.create(project);
		IPath userlibPath = new Path(JavaCore.USER_LIBRARY_CONTAINER_ID)
				.append(userLibName);
		ArrayList<IClasspathEntry> newEntries = new ArrayList<IClasspathEntry>();
		for (IClasspathEntry entry : jproject.getRawClasspath()) {
			if (entry.getEntryKind() == IClasspathEntry.CPE_CONTAINER) {
				if (!entry.getPath().equals(userlibPath)) {
					newEntries.add(entry);
				}
			} else {
				newEntries.add(entry);
			}
		}
		jproject.setRawClasspath(newEntries
				.toArray(new IClasspathEntry[newEntries.size()]), null);
		jproject.save(null, false);
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}

	/**
	 * Idempotent. If a container entry with the same path is already on the classpath, nothing is
	 * registered or added.
	 */
	public void createLibraryWithAllJar(IProject project, String userlibName,
			String [] libPaths) throws Exception {

		// checks
		Assert.isNotNull(project);
		Assert.isNotNull(userlibName);
		Assert.isTrue(userlibName.length() > 0);

		IJavaProject jproject = JavaCore.create(project);

		// check existence
		IPath userlibPath = new Path(JavaCore.USER_LIBRARY_CONTAINER_ID)
				.append(userlibName);
		IClasspathEntry[] oldEntries = jproject.getRawClasspath();
		for (IClasspathEntry entry : oldEntries) {
			if (entry.getEntryKind() == IClasspathEntry.CPE_CONTAINER) {
				if (entry.getPath().equals(userlibPath)) {
					return; // already exists
				}
			}
		}
		ClasspathContainerInitializer initializer = JavaCore
				.getClasspathContainerInitializer(JavaCore.USER_LIBRARY_CONTAINER_ID);

		// The initializer is given a project handle that does not exist in the workspace, so the
		// target project itself is never passed to it.
		IJavaProject dummyProject = createPlaceholderProject(); 
		
		ArrayList<IClasspathEntry> jarEntries = new ArrayList<IClasspathEntry>();
		// Missing or unreadable folders make listFiles return null and are skipped. Only direct
		// children whose names end in ".jar" (case-sensitive) are taken, with no recursion.
		for (String libPath : libPaths) {
			IPath pathElement = new Path(libPath);
			File file = pathElement.toFile();
			File[] members = file.listFiles();
			if (members == null)
				continue;
			for (File f : members) {
				if (f.getName().endsWith(".jar")) {
					jarEntries.add(JavaCore.newLibraryEntry(
							new Path(f.getAbsolutePath()), null, null, false));
				}
			}
		}
		JADEClasspathContainer updatedContainter=new JADEClasspathContainer(jarEntries.toArray(new IClasspathEntry[jarEntries.size()]),userlibName,userlibPath);
		
			// A failed update is ignored, and the container entry is still appended below.
			try {
				initializer.requestClasspathContainerUpdate(userlibPath, dummyProject, updatedContainter);
			} catch (CoreException e) {

			}
		
		
		ArrayList<IClasspathEntry> newEntries = new ArrayList<IClasspathEntry>();
		for (IClasspathEntry entry : oldEntries) {
			newEntries.add(entry);
		}
		// The container entry is not exported and goes after all existing entries.
		IClasspathEntry containerEntry = JavaCore.newContainerEntry(userlibPath,
				false);
		newEntries.add(containerEntry);
		jproject.setRawClasspath(newEntries
				.toArray(new IClasspathEntry[newEntries.size()]), null);
		jproject.save(null, true);
		
	
	}

	/**
	 * Fixed, application-kind container whose entries, description and path are exactly the values
	 * it was built with.
	 */
	private class JADEClasspathContainer implements IClasspathContainer {

		private IClasspathEntry[] entries;
		private String libName;
		private IPath libPath;

		public JADEClasspathContainer(IClasspathEntry[] entries,
				String libName, IPath libPath) {
			this.entries = entries;
			this.libName = libName;
			this.libPath = libPath;
		}

		public IClasspathEntry[] getClasspathEntries() {
			return entries;
		}

		public String getDescription() {
			return libName;
		}

		public int getKind() {
			return IClasspathContainer.K_APPLICATION;
		}

		public IPath getPath() {
			return libPath;
		}

	}
	/**
	 * Tries "####internal", then "####internal1", "####internal11" and so on, returning a Java
	 * handle for the first name with no existing project. The project is never created.
	 */
	private static IJavaProject createPlaceholderProject() {
		String projectName = "####internal"; //$NON-NLS-1$
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		while (true) {
			IProject project = root.getProject(projectName);
			if (!project.exists()) {
				return JavaCore.create(project);
			}
			projectName += '1';
		}
	}
}
