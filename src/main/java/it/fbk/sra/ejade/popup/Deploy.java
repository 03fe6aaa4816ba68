/*
 * Adds a context-menu action that deploys the selected agent sources onto a running platform.
 * selectionChanged narrows the workbench selection to in-sync files and enables the action only
 * when some remain and the plugin reports ready. run builds one AgentParam per .java or .xml file
 * of a Java project, prefilled from plugin preferences, and shows them in AgentNameWizard. Once
 * the wizard is accepted it stores the edited values, joins every agent into one ';'-terminated
 * string and passes it to the deploy method of a JADE or Jadex platform. selectedFiles carries the
 * files from selectionChanged to run and is cleared by init.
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

public class Deploy extends ActionDelegate implements IObjectActionDelegate {
	/**
	 * Source of the shell used by run's error dialogs, so it has to be set through setActivePart
	 * before any of them is shown.
	 */
	IWorkbenchPart targetPart;
	/**
	 * Files from the most recent selectionChanged; null means no usable selection, and run then
	 * returns without doing anything.
	 */
	IFile[] selectedFiles;

	public Deploy() {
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
		
		// This stays null after init or an unusable selection, so run does nothing in that case.
		if (selectedFiles != null) {
			List<AgentParam> deployList = new ArrayList<AgentParam>();

			IJavaProject myJavaProject = null;
			// Files in projects without the Java nature are passed over silently, and a
			// CoreException while handling one file is printed before moving to the next.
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
							// A null element means JADE cannot be given a class for this file; an
							// error is shown and only this file is skipped.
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

								// Package q and class B.java give "q." and "B", hence agentClass
								// "q.B"; for the default package the name is empty and no dot is
								// added.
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
							// Names ending in ".agent.xml" lose that suffix, so "Foo.agent.xml"
							// gives "Foo", and other names lose ".xml".
							if (tmp.endsWith(".agent.xml")) {
								nameWithoutExtention = tmp.substring(0, tmp.length() - ".agent.xml".length());
							} else {
								nameWithoutExtention = tmp.substring(0, tmp.length() - ".xml".length());
							}

							// get the package name of the xml file
							IPath path = file.getFullPath();
							int k=1; // k = 1 for looking for package name from second segment of path
							boolean match = false;
							// The first source folder whose segments prefix the file's full path
							// decides where the package starts. With /proj/src/x/Bar.xml and
							// source folder /proj/src, k becomes 2 and the loop below appends
							// "x.", giving x.Bar.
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
									// k equals the source folder's segment count only when all of
									// its segments matched, and it then points at the first
									// package segment.
									if (k == rootPath.segmentCount())
									{
										match = true;
										break;
									}
								}
							}
							// In the example above the fallback start of 2 leads to the same
							// package, "x.".
							if (!match)
								k = 2; // try looking from third segment (after project and first folder)

							// The final segment is the file name and so is not part of the
							// package.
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
						// Parameters are kept under agentClass + "_params" and saved back to that
						// key once the wizard is accepted.
						String params = EjadePlugin.getDefault().getPluginPreferences().getString(agentClass+"_params");
						// Without a stored name, the file name without its extension is proposed.
						if (agentName == null || agentName == "")
							agentName = nameWithoutExtention;

						AgentParam agentParam = new AgentParam(agentName,agentClass);
						// Only .xml files reach here as Jadex models; the rest are .java classes
						// deployed as JADE agents.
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

			// open returns only when the wizard is closed and runs even if deployList is empty;
			// the loop below reads each entry's name, parameters and clone count as they stand
			// afterwards.
			WizardDialog dialog = new WizardDialog(EjadePlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(),nameWizard);
			int result = dialog.open();

			// When the wizard is cancelled, neither preferences nor the platform are touched.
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
					// Storing first means the values entered here are proposed on the next deploy
					// of the same class.
					EjadePlugin.getDefault().getPluginPreferences().setValue(agentClass+"_params", params);

					// An agent yields getNumClones() entries, and none when the count is zero.
					if (agent.getType().equals(AgentType.JADE_AGENT)) {
						if (params==null || params.equals("")) {
							// The first clone keeps the plain name and later ones get "_1", "_2"
							// and so on. Each entry ends with the ';' that JADE puts between agents.
							for (int i=0; i<agent.getNumClones(); i++) {
								if (i==0)
									agentList += agentName + ":" + agentClass + ";";
								else
									agentList += agentName+"_"+i + ":" + agentClass + ";";
							}
						} else {
							// Parameters follow the class in parentheses, so name ag, class q.B
							// and params y give ag:q.B(y);.
							for (int i=0; i<agent.getNumClones(); i++) {
								if (i==0)
									agentList += agentName + ":" + agentClass + "(" + params + ");";
								else
									agentList += agentName+"_"+i + ":" + agentClass + "(" + params + ");";	
							}
						}
					} else {
						// Jadex models are wrapped in the JADE adapter; without parameters its
						// second argument is default, as in
						// ag:jadex.adapter.jade.JadeAgentAdapter(q.B,default);.
						if (params==null || params.equals("")) {
							for (int i=0; i<agent.getNumClones(); i++) {
								if (i==0)									
									agentList += agentName + ":jadex.adapter.jade.JadeAgentAdapter(" + agentClass + ",default);";
								else
									agentList += agentName+"_"+i + ":jadex.adapter.jade.JadeAgentAdapter(" + agentClass + ",default);";
							}
						} else {
							// With parameters they replace default and are wrapped in double
							// quotes.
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
					// deploy also gets myJavaProject, the project of the last file processed, and
					// agentName, the name of the last agent in deployList.
					IPlatform platform;
					
					// Only a platform preference ending in PLATFORM_JADE selects JADEPlatform; any
					// other value selects JADEXPlatform.
					if (EjadePlugin.getDefault().getPlatform().endsWith(PreferenceConstants.PLATFORM_JADE))
						platform = new JADEPlatform();
					else
						platform = new JADEXPlatform();

					// deploy the agent in jade or jadex platform
					platform.deploy(agentList, myJavaProject, agentName);
				} else {
					// The same message is shown when the wizard was accepted with no entries, as
					// when none of the files was a .java or .xml file in a Java project.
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
		// The triggering event is not used.
		run(action);
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// The action cannot be enabled before the plugin reports ready.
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
				// Objects that are not files qualify by adapting to an IResource that is a file;
				// anything else is ignored.
				if (obj instanceof IFile) {
					file = (IFile) obj;
				} else if (obj instanceof IAdaptable) {
					IAdaptable adaptable = (IAdaptable) obj;
					IResource res = adaptable.getAdapter(IResource.class);
					if (res instanceof IFile)
						file = (IFile) res;
				}
				// A file not in sync with the file system at depth zero is not collected.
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
		// No files are held until selectionChanged supplies them.
		selectedFiles = null;
	}
}
