/*
 * Adds a context-menu action that launches the selected agent sources under a debugger.
 * selectionChanged reduces the workbench selection to in-sync files and enables the action only
 * when there are some and the plugin reports ready. run then turns each .java or .xml file of a
 * Java project into an AgentParam, prefilled from plugin preferences, and lets the user edit the
 * list in AgentNameWizard. After the wizard it writes the values back to preferences, encodes
 * every agent as a ';'-terminated entry and hands the string to the debug method of a JADE or
 * Jadex platform. selectedFiles is the state passed from selectionChanged to run, and init clears
 * it.
 */
package it.fbk.sra.ejade.popup;

import it.fbk.sra.ejade.EjadePlugin;
import it.fbk.sra.ejade.platform.IPlatform;
import it.fbk.sra.ejade.platform.JADEPlatform;
import it.fbk.sra.ejade.platform.JADEXPlatform;
import it.fbk.sra.ejade.popup.AgentParam.AgentType;
import it.fbk.sra.ejade.preferences.PreferenceConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionDelegate;

public class Debug extends ActionDelegate implements IObjectActionDelegate {
	/**
	 * Part the action is contributed to; run takes the shell for its error dialogs from its site,
	 * so setActivePart must have been called before those dialogs can open.
	 */
	IWorkbenchPart targetPart;
	/**
	 * Files kept by the last selectionChanged call; null stands for no usable selection and makes
	 * run do nothing.
	 */
	IFile[] selectedFiles;

	public Debug() {
		super();
	}

	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.targetPart = targetPart;
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		
		// selectionChanged and init set this to null whenever there is no usable file, so nothing
		// is launched then.
		if (selectedFiles != null) {
			List<AgentParam> deployList = new ArrayList<AgentParam>();

			IJavaProject myJavaProject = null;
			// Each file is handled on its own: files outside Java projects are skipped without a
			// message, and a CoreException from one file is printed while the loop goes on with
			// the next.
			for (int i=0; i<selectedFiles.length; i++) {
				IFile file = selectedFiles[i];
				IProject thisProject = file.getProject();
				
				try {
					if (thisProject.hasNature(JavaCore.NATURE_ID)) {
						// java project

						myJavaProject = JavaCore.create(thisProject);

						// is the selected resource a Java class ?
						String extension = file.getFileExtension();
						String packageName = "";
						String nameWithoutExtention = "";
						if ("java".equals(extension)) {
							// JavaCore.create gives null when the file maps to no Java element;
							// that file is reported and skipped while the remaining files are
							// still processed.
							IJavaElement element = JavaCore.create(file);
							if (element == null) {
								MessageDialog.openError(
										targetPart.getSite().getShell(),
										"Launch error",
										"File " + file.getName() + " need to be compiled before running !");
								continue;
							}
							else {

								ICompilationUnit myJavaClass = (ICompilationUnit)element;
								IJavaElement packageFragment = myJavaClass.getParent();

								// For A.java in package p this yields "p." and "A", so agentClass
								// becomes "p.A"; the default package has an empty name and gets no
								// dot.
								packageName = packageFragment.getElementName();
								if (!packageName.equals("")) {
									packageName += ".";
								}
								String tmp = myJavaClass.getElementName();
								nameWithoutExtention = tmp.substring(0, tmp.length() - ".java".length());

							}
						}
						else if ("xml".equals(extension)) {
							String tmp = file.getName();
							// ".agent.xml" is cut from names ending in it and ".xml" from the others,
							// so "Foo.agent.xml" and "Foo.xml" both give "Foo".
							if (tmp.endsWith(".agent.xml")) {
								nameWithoutExtention = tmp.substring(0, tmp.length() - ".agent.xml".length());
							} else {
								nameWithoutExtention = tmp.substring(0, tmp.length() - ".xml".length());
							}

							// get the package name of the xml file
							IPath path = file.getFullPath();
							int k=1; // k = 1 for looking for package name from second segment of path
							boolean match = false;
							// The package comes from the path segments below the first source
							// folder whose path is a prefix of the file's. For
							// /proj/src/a/b/Foo.agent.xml with source folder /proj/src, k ends at
							// 2 and the loop below appends "a." and "b.", giving a.b.Foo.
							IClasspathEntry[] entry = myJavaProject.getResolvedClasspath(true);
							for (int j=0; j<entry.length; j++) {
								if (entry[j].getEntryKind() == IClasspathEntry.CPE_SOURCE) {
									IPath rootPath  = entry[j].getPath();
									match = false;
									// test if path of file contains path of the sources
									if (rootPath.segmentCount() < path.segmentCount()) {
										for (k=0; k<rootPath.segmentCount(); k++) {
											if ( ! rootPath.segment(k).equals(path.segment(k)) )
												break;
										}
									}
									// A match means every segment of the source folder equals the
									// file's segment at the same place, leaving k on the first
									// segment below that folder.
									if (k == rootPath.segmentCount())
									{
										match = true;
										break;
									}
								}
							}
							// For the layout above the fallback start of 2 gives the same package,
							// "a.b.".
							if (!match)
								k = 2; // try looking from third segment (after project and first folder)

							// The bound stops before the last segment, which is the file name
							// itself.
							for (int j=k; j<path.segmentCount()-1; j++) {
								packageName = packageName + path.segment(j) + ".";
							}
						}
						// Only Java classes and xml agent models are agents.
						else
							continue;
						String agentClass = packageName + nameWithoutExtention;

						// check if previous agent name exists
						String agentName = EjadePlugin.getDefault().getPluginPreferences().getString(agentClass);
						// Parameters are stored under agentClass + "_params", the key they are
						// written back to once the wizard is accepted.
						String params = EjadePlugin.getDefault().getPluginPreferences().getString(agentClass+"_params");
						// A class with no stored name is offered under its file name without
						// extension.
						if (agentName == null || agentName == "")
							agentName = nameWithoutExtention;

						AgentParam agentParam = new AgentParam(agentName,agentClass);
						// .xml files are Jadex agent models; every other file that gets here is a
						// .java class run as a plain JADE agent.
						if (extension.equals("xml")) {
							agentParam.setType(AgentType.JADEX_AGENT);
						} else {
							agentParam.setType(AgentType.JADE_AGENT);
						}
						agentParam.setParam(params);

						deployList.add(agentParam);
					}
				} catch (CoreException e) {					
					e.printStackTrace();
				}
			}

			// open agent name wizard
			AgentNameWizard nameWizard = new AgentNameWizard(deployList);

			// open blocks until the wizard closes, and it opens even when deployList is empty; the
			// name, parameters and clone count each entry holds afterwards are what the loop below
			// uses.
			WizardDialog dialog = new WizardDialog(EjadePlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),nameWizard);
			int result = dialog.open();

			// Cancelling leaves preferences untouched and launches nothing.
			if (result == Window.OK)
			{

				// build agent string
				String agentList = "";
				String agentName = "";
				for (AgentParam agent : deployList) {
					String agentClass = agent.getFullClassName();
					agentName = agent.getName();
					String params = agent.getParam();
					// save the agent name and parameters
					EjadePlugin.getDefault().getPluginPreferences().setValue(agentClass, agentName);
					// Values are saved before the string is built, so the next launch of the same
					// class offers them again.
					EjadePlugin.getDefault().getPluginPreferences().setValue(agentClass+"_params", params);

					// Each agent adds getNumClones() entries, so a clone count of zero adds
					// nothing for it.
					if (agent.getType().equals(AgentType.JADE_AGENT)) {
						if (params==null || params.equals("")) {
							// Clones after the first get an index suffix. Name "ag", class "p.A"
							// and 3 clones give "ag:p.A;ag_1:p.A;ag_2:p.A;".
							for (int i=0; i<agent.getNumClones(); i++) {
								if (i==0)
									agentList += agentName + ":" + agentClass + ";";
								else
									agentList += agentName+"_"+i + ":" + agentClass + ";";
							}
						} else {
							for (int i=0; i<agent.getNumClones(); i++) {
								// Parameters go in parentheses after the class, as in "ag:p.A(x);".
								if (i==0)
									agentList += agentName + ":" + agentClass + "(" + params + ");";
								else
									agentList += agentName+"_"+i + ":" + agentClass + "(" + params + ");";	
							}
						}
					} else {
						if (params==null || params.equals("")) {
							// Jadex agents are wrapped in the JADE adapter with the "default"
							// configuration, as in "ag:jadex.adapter.jade.JadeAgentAdapter(p.A,
							// default);".
							for (int i=0; i<agent.getNumClones(); i++) {
								if (i==0)									
									agentList += agentName + ":jadex.adapter.jade.JadeAgentAdapter(" + agentClass + ",default);";
								else
									agentList += agentName+"_"+i + ":jadex.adapter.jade.JadeAgentAdapter(" + agentClass + ",default);";
							}
						} else {
							// With parameters, the Jadex entry passes them in double quotes as the
							// adapter's second argument in place of default, so name ag, class p.A
							// and params x give ag:jadex.adapter.jade.JadeAgentAdapter(p.A,"x");.
							for (int i=0; i<agent.getNumClones(); i++) {
								if (i==0)
									agentList += agentName + ":jadex.adapter.jade.JadeAgentAdapter(" + agentClass + ",\"" + params + "\");";
								else
									agentList += agentName+"_"+i + ":jadex.adapter.jade.JadeAgentAdapter(" + agentClass + ",\"" + params + "\");";
							}
						}
					}
				}
		
				if (agentList != "") {

					// Besides the whole list, debug receives myJavaProject and agentName, which
					// hold the Java project of the last file processed and the name of the last
					// agent in deployList.
					IPlatform platform;
					
					// The platform preference is matched by suffix: a value ending in
					// PLATFORM_JADE selects JADEPlatform and any other value JADEXPlatform.
					if (EjadePlugin.getDefault().getPlatform().endsWith(PreferenceConstants.PLATFORM_JADE))
						platform = new JADEPlatform();
					else
						platform = new JADEXPlatform();

					// debug the agents in jade or jadex platform
					platform.debug(agentList, myJavaProject, agentName);
				} else {
					// This message also appears when the wizard was accepted but no entry was
					// built, as when no selected file was a .java or .xml file in a Java project.
					MessageDialog.openError(
							targetPart.getSite().getShell(),
							"Launching Error",
					"Selected file(s) are not in a Java Project");
				}
			}

		}
	}

	/**
	 * @see IActionDelegate2#runWithEvent(IAction, Event)
	 */
	public void runWithEvent(IAction action, Event event) {
		// The event is ignored, so this behaves exactly as run.
		run(action);
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// While the plugin reports not ready, the action stays disabled whatever is selected.
		if (!EjadePlugin.getDefault().isReady()) {
			action.setEnabled(false);
			selectedFiles = null;
			return;
		}

		ArrayList<IFile> newFiles = new ArrayList<IFile>();
		if (selection != null && (selection instanceof IStructuredSelection)) {
			IStructuredSelection ss = (IStructuredSelection)selection;
			for (Iterator<?> iter = ss.iterator(); iter.hasNext(); ) {
				Object obj = iter.next();
				IFile file = null;
				// Items that are not files themselves count when they adapt to an IResource that
				// is a file; folders, projects and unadaptable items are dropped.
				if (obj instanceof IFile) {
					file = (IFile) obj;
				} else if (obj instanceof IAdaptable) {
					IAdaptable adaptable = (IAdaptable) obj;
					IResource res = adaptable.getAdapter(IResource.class);
					if (res instanceof IFile)
						file = (IFile) res;
				}
				// Files out of sync with the file system, checked at depth zero, are left out.
				if (file != null && file.isSynchronized(IResource.DEPTH_ZERO)) {
					newFiles.add(file);
				}
			} // for
		}
		if (newFiles.isEmpty()) {
			selectedFiles = null;
			action.setEnabled(false);
		} else {
			selectedFiles = newFiles.toArray(new IFile[newFiles.size()]);
			action.setEnabled(true);
		}
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate2#init(org.eclipse.jface.action.IAction)
	 */
	public void init(IAction action) {
		// The action starts with no files until selectionChanged reports a selection.
		selectedFiles = null;
	}
}
