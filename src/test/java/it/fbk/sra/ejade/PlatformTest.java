/*
 * Drives the plug-in's actions through the live workbench UI against a real JADE platform on
 * localhost, port 1099. The tests share static state: the "agents" project, built once before all
 * tests, and started, the latest Start launch, whose end the Shutdown tests wait for.
 * OrderAnnotation runs Start before Deploy and Debug, which need the running main container, and
 * Shutdown after them. The unordered test runs last, since JUnit gives it a default order after
 * all numbered ones. Each test resets the preferences it set so that later tests see the defaults.
 */
package it.fbk.sra.ejade;

import static it.fbk.sra.ejade.Workbench.await;
import static it.fbk.sra.ejade.Workbench.awaitOutput;
import static it.fbk.sra.ejade.Workbench.awaitShell;
import static it.fbk.sra.ejade.Workbench.build;
import static it.fbk.sra.ejade.Workbench.controls;
import static it.fbk.sra.ejade.Workbench.javaProject;
import static it.fbk.sra.ejade.Workbench.launch;
import static it.fbk.sra.ejade.Workbench.press;
import static it.fbk.sra.ejade.Workbench.ui;
import static org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants.ATTR_CLASSPATH;
import static org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS;
import static org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS;
import static org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.fbk.sra.ejade.actions.Shutdown;
import it.fbk.sra.ejade.actions.Start;
import it.fbk.sra.ejade.builder.JADENature;
import it.fbk.sra.ejade.popup.Debug;
import it.fbk.sra.ejade.popup.Deploy;
import it.fbk.sra.ejade.preferences.PreferenceConstants;
import it.fbk.sra.ejade.util.CommonUtil;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The platform jobs in the order a user takes them: Start, Deploy, Debug, Shutdown. */
@TestMethodOrder(OrderAnnotation.class)
class PlatformTest {

	/**
	 * The plug-in's own preference store, so values set here change the arguments of the next
	 * launch.
	 */
	static IPreferenceStore store = EjadePlugin.getDefault().getPreferenceStore();
	static IJavaProject project;
	/**
	 * Set by the Start tests, first and sixth, and awaited by the Shutdown steps until its process
	 * ends.
	 */
	static ILaunch started;

	@BeforeAll
	static void agents() throws Exception {
		// The JADE nature puts jade.jar on the project's classpath, so A compiles against
		// jade.core.Agent.
		project = javaProject("agents", JADENature.NATURE_ID);
		// A prints its local name and arguments, which is the text that awaitOutput looks for.
		file("src/p/A.java", "package p; public class A extends jade.core.Agent { protected void setup() {"
				+ " System.out.println(\"agent \" + getLocalName() + \" \" + java.util.Arrays.toString(getArguments())); } }");
		// Foo.agent.xml is the Jadex model the sixth test deploys. The build copies it to bin
		// beside the compiled A.
		file("src/a/b/Foo.agent.xml", "<agent name=\"Foo\"/>");
		build();
	}

	static IFile file(String path, String text) throws Exception {
		IFile file = project.getProject().getFile(path);
		// Creates each missing parent folder first. "src/a/b/Foo.agent.xml" has four segments, so
		// src, src/a and src/a/b are checked in turn. The file itself must not exist yet, because
		// create then fails.
		for (int i = 1; i < file.getProjectRelativePath().segmentCount(); i++) {
			IFolder folder = project.getProject().getFolder(file.getProjectRelativePath().uptoSegment(i));
			if (!folder.exists())
				folder.create(true, true, null);
		}
		file.create(new ByteArrayInputStream(text.getBytes()), true, null);
		return file;
	}

	static void run(IWorkbenchWindowActionDelegate action) {
		// Runs on the UI thread asynchronously, so the test thread stays free to poll for the
		// launch while the action works.
		Display.getDefault().asyncExec(() -> {
			action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
			action.run(null);
		});
	}

	/**
	 * Right-click on the selection, choose the action, and finish the wizard with this name and
	 * these arguments for 2 clones. The selection is an element or a list of them. Returns the name
	 * and arguments that the wizard offered.
	 */
	static List<String> popup(IObjectActionDelegate popup, Object selected, String name, String args)
			throws Exception {
		// An empty action serves as the IAction that the delegate is handed.
		Action action = new Action() {
		};
		// Asynchronous because run opens a modal wizard that holds the UI thread until it closes;
		// the test thread has to find and press it meanwhile.
		Display.getDefault().asyncExec(() -> {
			popup.setActivePart(action, PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPartService()
					.getActivePart());
			popup.selectionChanged(action, new StructuredSelection(
					selected instanceof List ? ((List<?>) selected).toArray() : new Object[] { selected }));
			popup.run(action);
		});
		Shell wizard = awaitShell(WizardDialog.class);
		List<String> offered = new ArrayList<>();
		ui(() -> {
			// The Text fields come row by row, Name then Arguments, and only the first agent's row
			// is read and edited. With no agent rows there are no fields, so nothing is offered
			// and Finish is pressed as it is.
			List<Text> fields = controls(((WizardDialog) wizard.getData()).getCurrentPage().getControl(), Text.class);
			if (!fields.isEmpty()) {
				offered.add(fields.get(0).getText());
				offered.add(fields.get(1).getText());
				fields.get(0).setText(name);
				fields.get(1).setText(args);
				// The first spinner in the shell belongs to the first row.
				controls(wizard, Spinner.class).get(0).setSelection(2);
			}
			return null;
		});
		press(wizard, "Finish");
		return offered;
	}

	@AfterAll
	static void endLaunches() throws Exception {
		// Ends every launch still running, including all agent containers and any platform left up
		// by a failed test.
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches())
			launch.terminate();
	}

	static String attribute(ILaunch launch, String name) throws Exception {
		// Gives "" when the configuration has no such attribute.
		return launch.getLaunchConfiguration().getAttribute(name, "");
	}

	static String classpath(ILaunch launch) throws Exception {
		// The memento list's text, searched for jar paths with contains.
		return launch.getLaunchConfiguration().getAttribute(ATTR_CLASSPATH, List.of()).toString();
	}

	@Test
	@Order(1)
	void startLaunchesMainContainer() throws Exception {
		started = launch("Start JADE", () -> run(new Start()));
		// -gui plus the default host and port options.
		assertEquals(" -gui -host localhost -port 1099 ", attribute(started, ATTR_PROGRAM_ARGUMENTS));
		awaitOutput(started, "Main-Container@");
		// Checked only after the main container has printed its name.
		assertTrue(EjadePlugin.getDefault().isReady());
	}

	@Test
	@Order(2)
	void deployStartsNamedClonesWithArguments() throws Exception {
		// Proxy preferences become -D system properties in the VM arguments.
		store.setValue(PreferenceConstants.PROXY_HOST, "proxy.example");
		store.setValue(PreferenceConstants.PROXY_PORT, "3128");
		Object agent = JavaCore.create(project.getProject().getFile("src/p/A.java"));
		// The agent's package is selected with it, and is no agent.
		Object pkg = project.getProject().getFolder("src/p");
		ILaunch launch = launch("Deploy JADE Agent_ ag", () -> popup(new Deploy(), List.of(agent, pkg), "ag", "x"));
		assertEquals("run", launch.getLaunchMode());
		// Two clones: the second takes the name with _1 appended. Each entry is name:class(args);
		// and the entries follow one another with no space.
		assertEquals(" -container -host localhost -port 1099 ag:p.A(x);ag_1:p.A(x);",
				attribute(launch, ATTR_PROGRAM_ARGUMENTS));
		assertEquals("-Dhttp.proxyHost=proxy.example -Dhttp.proxyPort=3128", attribute(launch, ATTR_VM_ARGUMENTS));
		// The project's output folder, bin.
		assertEquals(project.getProject().getLocation().append("bin").toOSString(),
				attribute(launch, ATTR_WORKING_DIRECTORY));
		// The clone's line shows that the second agent started with argument x.
		awaitOutput(launch, "agent ag_1 [x]");
		// Reset so later launches carry no proxy arguments.
		store.setToDefault(PreferenceConstants.PROXY_HOST);
		store.setToDefault(PreferenceConstants.PROXY_PORT);
	}

	@Test
	@Order(3)
	void debugOffersTheLastNamesAndLaunchesInDebugMode() throws Exception {
		Object agent = JavaCore.create(project.getProject().getFile("src/p/A.java"));
		List<List<String>> offered = new ArrayList<>();
		// The agents deployed before still run, so these need other names.
		ILaunch launch = launch("Debug JADE Agent_ dbg", () -> offered.add(popup(new Debug(), agent, "dbg", "y")));
		// Debug offered the name and arguments that the earlier Deploy finished with. popup ran
		// once, so there is one list.
		assertEquals(List.of(List.of("ag", "x")), offered);
		assertEquals("debug", launch.getLaunchMode());
		// The debug target exists only after the JVM has attached to the debugger.
		await("the debug target", launch::getDebugTarget);
		// Only the end is checked; the options before the agent list are not.
		assertTrue(attribute(launch, ATTR_PROGRAM_ARGUMENTS).endsWith(" dbg:p.A(y);dbg_1:p.A(y);"));
		awaitOutput(launch, "agent dbg_1 [y]");
	}

	@Test
	@Order(4)
	void agentListRules() throws Exception {
		Object agent = JavaCore.create(project.getProject().getFile("src/p/A.java"));
		ILaunch launch = launch("Deploy JADE Agent_ plain", () -> popup(new Deploy(), agent, "plain", ""));
		// Empty arguments give no parentheses at all.
		assertTrue(attribute(launch, ATTR_PROGRAM_ARGUMENTS).endsWith(" plain:p.A;plain_1:p.A;"));

		// Only the ".agent.xml" suffix is cut from a model's name.
		IFile model = file("src/a/b/Behaviour.xml", "<agent name=\"Behaviour\"/>");
		launch = launch("Deploy JADE Agent_ Behaviour", () -> popup(new Deploy(), model, "Behaviour", ""));
		assertTrue(attribute(launch, ATTR_PROGRAM_ARGUMENTS).contains("(a.b.Behaviour,default);"));

		// A file outside a Java project, or one that is no agent, gives no agent.
		IProject other = ResourcesPlugin.getWorkspace().getRoot().getProject("notjava");
		// The project has no Java nature.
		other.create(null);
		other.open(null);
		IFile outside = other.getFile("B.java");
		outside.create(new ByteArrayInputStream("class B {}".getBytes()), true, null);
		// The same error is expected both for a Java file in a plain project and for a non-agent
		// file inside the Java project.
		for (IFile file : List.of(outside, file("src/p/README", "agents"))) {
			popup(new Deploy(), file, "", "");
			Shell error = awaitShell(MessageDialog.class);
			assertTrue(ui(() -> controls(error, Label.class).stream()
					.anyMatch(l -> l.getText().equals("Selected file(s) are not in a Java Project"))));
			// Closing the error stops the next round's awaitShell from finding this dialog again.
			press(error, "OK");
		}
	}

	@Test
	@Order(5)
	void shutdownEndsThePlatform() throws Exception {
		launch("Shutdown JADE", () -> run(new Shutdown()));
		// Ends the main container launched by the first test.
		await("the platform's end", started::isTerminated);
		// The plug-in no longer reports the platform as ready.
		assertFalse(EjadePlugin.getDefault().isReady());
	}

	@Test
	@Order(6)
	void jadexPlatformWithMonitorAndFixedMtpPort() throws Exception {
		// Jadex with the monitor and a fixed MTP port. The arguments gain -jade_mtp_http_port 7778
		// before launchingParams and the monitor agent after it. The second part starts with a
		// space and launchingParams ends with one, which gives the double space.
		store.setValue(PreferenceConstants.PLATFORM, PreferenceConstants.PLATFORM_JADEX);
		store.setValue(PreferenceConstants.PLATFORM_WITH_ECAT, true);
		store.setValue(PreferenceConstants.USE_RANDOM_MTP_PORT, false);
		started = launch("Start JADE", () -> run(new Start()));
		assertEquals(" -gui -jade_mtp_http_port 7778 -host localhost -port 1099 "
				+ " RemoteMonitorAgent:it.itc.sra.ecat.core.remote.RemoteMonitorAgent",
				attribute(started, ATTR_PROGRAM_ARGUMENTS));
		// The printed line comes from the monitor agent in that jar's package.
		assertTrue(classpath(started).contains("lib/ecatlib/ecat-monitor.jar"));
		awaitOutput(started, "monitors the platform");

		IFile model = project.getProject().getFile("src/a/b/Foo.agent.xml");
		ILaunch launch = launch("Deploy JADE Agent_ Foo", () -> popup(new Deploy(), model, "Foo", ""));
		// The model runs through the adapter class, given its dotted path and the default
		// configuration.
		assertTrue(attribute(launch, ATTR_PROGRAM_ARGUMENTS)
				.contains(" Foo:jadex.adapter.jade.JadeAgentAdapter(a.b.Foo,default);"));
		assertTrue(classpath(launch).contains("lib/libjadex/jadex-adapter.jar"));
		// The output folder on the classpath lets the adapter's class loader find
		// a/b/Foo.agent.xml, which the build copied to bin.
		assertTrue(classpath(launch).contains(project.getOutputLocation().toString()));
		awaitOutput(launch, "(agent Foo), configuration default");

		// Shuts this platform down too and restores the JADE defaults for any later test.
		launch("Shutdown JADE", () -> run(new Shutdown()));
		await("the platform's end", started::isTerminated);
		store.setToDefault(PreferenceConstants.PLATFORM);
		store.setToDefault(PreferenceConstants.PLATFORM_WITH_ECAT);
		store.setToDefault(PreferenceConstants.USE_RANDOM_MTP_PORT);
	}

	@Test
	void launchingParamsFromHostAndPortOrUserDefined() {
		store.setValue(PreferenceConstants.P_HOST, "agents.example");
		// Only the host preference changed, so the port keeps its default of 1099.
		assertEquals(" -host agents.example -port 1099 ", CommonUtil.launchingParams());
		store.setValue(PreferenceConstants.USE_USER_DEFINED, true);
		// The user-defined string replaces host and port entirely, so the host set above no longer
		// appears.
		assertEquals(" -port 1099 -jade_mtp_port 7778 -detect-main false ", CommonUtil.launchingParams());
		store.setToDefault(PreferenceConstants.P_HOST);
		store.setToDefault(PreferenceConstants.USE_USER_DEFINED);
	}
}
