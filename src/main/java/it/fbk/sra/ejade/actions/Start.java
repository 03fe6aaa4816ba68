/*
 * Action that starts the platform chosen in the preferences, unless one is already marked ready.
 * It sets the ready flag only when the platform reports a successful start.
 */
package it.fbk.sra.ejade.actions;

import it.fbk.sra.ejade.EjadePlugin;
import it.fbk.sra.ejade.platform.IPlatform;
import it.fbk.sra.ejade.platform.JADEPlatform;
import it.fbk.sra.ejade.platform.JADEXPlatform;
import it.fbk.sra.ejade.preferences.PreferenceConstants;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

@SuppressWarnings("restriction")
public class Start implements IWorkbenchWindowActionDelegate {
	/**
	 * Set by init and used as the parent shell of the warning, so run depends on init having been
	 * called first.
	 */
	IWorkbenchWindow window;

	public Start() {
	}

	public void dispose() {
	}

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	public void run(IAction action) {
		// Refuses a second launch while the flag is set. The flag is cleared only by the Shutdown
		// action.
		if (EjadePlugin.getDefault().isReady()) {
			MessageDialog
					.openWarning(
							window.getShell(),
							"Platform warning",
							"The platform is running, Please shutdown it first (click on Shutdown RMA)!");
			return;
		}
		// using PLATFORM (JADE OR JADEX)
		if (EjadePlugin.getDefault().getPlatform().endsWith(
				PreferenceConstants.PLATFORM_JADE)) {
			IPlatform platform = new JADEPlatform();
			// For JADEPlatform, true means the launch configuration was saved and launched without
			// a CoreException.
			if (platform.start())
				EjadePlugin.getDefault().setReady(true);
		} else {
			IPlatform platform = new JADEXPlatform();
			if (platform.start())
				EjadePlugin.getDefault().setReady(true);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

}
