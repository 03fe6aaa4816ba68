/*
 * Differs from JADEPlatform only in libPaths, which here names the libjade and libjadex folders,
 * in that order, joined with the platform's file separator.
 */
package it.fbk.sra.ejade.platform;

import java.io.File;

/**
 * The Jadex platform runs on JADE: the same launches, with the Jadex jars beside JADE's.
 */
public class JADEXPlatform extends JADEPlatform {

	protected String[] libPaths() {
		return new String[] { "lib" + File.separatorChar + "libjade",
				"lib" + File.separatorChar + "libjadex" };
	}
}
