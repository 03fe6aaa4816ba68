/*
 * Test helpers that poll from the test thread and hop onto the UI thread through ui, since SWT
 * widgets may only be touched there. await is the single wait behind awaitShell, launch and
 * awaitOutput. It polls every 100 ms, 600 times, and fails the test when the time runs out. launch
 * and awaitOutput depend on the launch manager and the console, so they only work once an action
 * has issued a launch.
 */
package it.fbk.sra.ejade;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;

/** What the tests do in the workbench as a user would: projects, dialogs and launches. */
public class Workbench {

	public static <T> T ui(Supplier<T> call) {
		// Blocks the calling thread until the UI thread has run the call, then returns its result.
		return Display.getDefault().syncCall(call::get);
	}

	/** Waits up to a minute for a non-null value. */
	public static <T> T await(String what, Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			T result = value.get();
			// Boolean.FALSE also counts as not ready, so checks that return a boolean, such as
			// isTerminated or awaitOutput's, keep polling until they turn true.
			if (result != null && !Boolean.FALSE.equals(result))
				return result;
			Thread.sleep(100);
		}
		// fail throws; the return only satisfies the type.
		return fail("timed out waiting for " + what);
	}

	/** Every control below root, in the order the user sees them. */
	public static <T extends Control> List<T> controls(Control root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Depth first, parent before children, children in getChildren order. The root itself is
		// included when it matches.
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof Composite)
			for (Control child : ((Composite) root).getChildren())
				found.addAll(controls(child, type));
		return found;
	}

	/** The open shell of a dialog of the given type. */
	public static Shell awaitShell(Class<?> dialog) throws InterruptedException {
		// A JFace Window stores itself as its shell's data, which is how a shell is tied to its
		// dialog class. The first match wins if several are open.
		return await(dialog.getSimpleName(), () -> ui(() -> Arrays.stream(Display.getDefault().getShells())
				.filter(s -> dialog.isInstance(s.getData())).findFirst().orElse(null)));
	}

	public static void press(Shell shell, String label) {
		ui(() -> {
			// Strips the mnemonic marker, so "&Finish" matches "Finish". The selection event goes
			// straight to the listeners instead of a real click, and get throws when no button has
			// that label.
			controls(shell, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(label)).findFirst()
					.get().notifyListeners(SWT.Selection, new Event());
			return null;
		});
	}

	/** A built Java project with these natures besides Java's, sources in src, output in bin. */
	public static IJavaProject javaProject(String name, String... natures) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		// Java's nature comes first, along with the classpath, and the other natures only
		// afterwards. A nature that edits the classpath, as JADENatureTest shows for the JADE one,
		// then has one to edit.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		project.getFolder("src").create(true, true, null);
		IJavaProject javaProject = JavaCore.create(project);
		javaProject.setRawClasspath(new IClasspathEntry[] {
				JavaCore.newSourceEntry(project.getFullPath().append("src")),
				JavaRuntime.getDefaultJREContainerEntry() }, project.getFullPath().append("bin"), null);
		addNatures(project, natures);
		return javaProject;
	}

	/** Adds natures as the Project Natures page does. */
	public static void addNatures(IProject project, String... natures) throws Exception {
		IProjectDescription description = project.getDescription();
		// Appended after the existing natures; duplicates are not filtered.
		List<String> ids = new ArrayList<>(Arrays.asList(description.getNatureIds()));
		ids.addAll(Arrays.asList(natures));
		description.setNatureIds(ids.toArray(new String[0]));
		project.setDescription(description, null);
	}

	public static void build() throws Exception {
		// A full build of the whole workspace that returns when it is done.
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.FULL_BUILD, null);
	}

	public interface Step {
		void run() throws Exception;
	}

	/** Takes the user's steps, then waits for the launch that they issue. */
	public static ILaunch launch(String name, Step steps) throws Exception {
		// The snapshot excludes earlier launches of the same name. The filter also requires a
		// process, so launch returns only once a JVM has started.
		List<ILaunch> before = Arrays.asList(DebugPlugin.getDefault().getLaunchManager().getLaunches());
		steps.run();
		return await(name, () -> Arrays.stream(DebugPlugin.getDefault().getLaunchManager().getLaunches())
				.filter(l -> !before.contains(l) && l.getLaunchConfiguration().getName().equals(name)
						&& l.getProcesses().length > 0)
				.findFirst().orElse(null));
	}

	/** Waits until the launch's console shows text. */
	public static void awaitOutput(ILaunch launch, String text) throws Exception {
		await(text, () -> ui(() -> {
			// The first process's console may not exist yet; null then counts as not ready.
			IConsole console = DebugUITools.getConsole(launch.getProcesses()[0]);
			return console != null && ((TextConsole) console).getDocument().get().contains(text);
		}));
	}
}
