/*
 * Checks that the JADE nature puts jade.jar on a project's resolved classpath when it is added and
 * takes it off when it is removed. Removal is done by setting the nature list back to Java's
 * alone, as the Project Natures page would.
 */
package it.fbk.sra.ejade.builder;

import static it.fbk.sra.ejade.Workbench.addNatures;
import static it.fbk.sra.ejade.Workbench.javaProject;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.jdt.core.IJavaProject;
import org.junit.jupiter.api.Test;

class JADENatureTest {

	@Test
	void natureAddsAndRemovesTheJadeJars() throws Exception {
		IJavaProject project = javaProject("natured");
		addNatures(project.getProject(), JADENature.NATURE_ID);
		assertTrue(hasJadeJar(project));

		IProjectDescription description = project.getProject().getDescription();
		description.setNatureIds(new String[] { "org.eclipse.jdt.core.javanature" });
		project.getProject().setDescription(description, null);
		assertFalse(hasJadeJar(project));
	}

	private static boolean hasJadeJar(IJavaProject project) throws Exception {
		// Resolution expands containers and variables into their jars, so a jar that a container
		// supplies counts too.
		return Arrays.stream(project.getResolvedClasspath(true))
				.anyMatch(e -> e.getPath().toString().endsWith("lib/libjade/jade.jar"));
	}
}
