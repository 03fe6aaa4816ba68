/*
 * Toolbar/menu action that shuts down the platform chosen in the preferences and then marks the
 * plug-in as not ready. Each run builds a fresh platform object.
 */
package it.fbk.sra.ejade.actions;

import it.fbk.sra.ejade.EjadePlugin;
import it.fbk.sra.ejade.platform.IPlatform;
import it.fbk.sra.ejade.platform.JADEPlatform;
import it.fbk.sra.ejade.platform.JADEXPlatform;
import it.fbk.sra.ejade.preferences.PreferenceConstants;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

@SuppressWarnings("restriction")
public class Shutdown implements IWorkbenchWindowActionDelegate {

	public Shutdown() {
	}

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
	}

	public void run(IAction action) {
		// using PLATFORM (JADE OR JADEX)
		IPlatform platform;
		// Any platform preference that does not end with the JADE constant, including an empty
		// one, selects the JADEX implementation.
		if (EjadePlugin.getDefault().getPlatform()
				.endsWith(PreferenceConstants.PLATFORM_JADE)) {
			platform = new JADEPlatform();
		} else {
			platform = new JADEXPlatform();
		}
		platform.shutdown();
		// shutdown returns nothing, so the flag is cleared unconditionally and Start will accept a
		// new launch.
		EjadePlugin.getDefault().setReady(false);
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

}
