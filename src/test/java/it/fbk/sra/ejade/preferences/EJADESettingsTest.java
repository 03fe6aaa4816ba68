/*
 * Opens the plug-in's preference page without blocking and checks the defaults of its six text
 * fields. It then edits the proxy fields, saves through Apply and Close, and reads the values back
 * through EjadePlugin's getters. Finally it resets the proxy preferences it changed so that other
 * tests see the defaults.
 */
package it.fbk.sra.ejade.preferences;

import static it.fbk.sra.ejade.Workbench.controls;
import static it.fbk.sra.ejade.Workbench.press;
import static it.fbk.sra.ejade.Workbench.ui;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.fbk.sra.ejade.EjadePlugin;
import it.fbk.sra.ejade.util.CommonUtil;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

class EJADESettingsTest {

	@Test
	void pageShowsDefaultsAndSavesWhatGettersReturn() throws Exception {
		PreferenceDialog dialog = ui(() -> {
			PreferenceDialog opened = PreferencesUtil.createPreferenceDialogOn(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					"it.fbk.sra.ejade.preferences.EJADESettings", null, null);
			// Without this, open would run a modal loop on the UI thread, and the syncCall in ui
			// would not return until the dialog closed.
			opened.setBlockOnOpen(false);
			opened.open();
			return opened;
		});
		// host, platform port, MTP port, user-defined params, proxy host, proxy port
		List<Text> fields = ui(() -> controls(((PreferencePage) dialog.getSelectedPage()).getControl(), Text.class));
		// The order follows controls' depth-first walk. The user-defined default starts with a
		// space, hence the double space after its comma.
		assertEquals("[localhost, 1099, 7778,  -port 1099 -jade_mtp_port 7778 -detect-main false, , ]",
				ui(() -> fields.stream().map(Text::getText).collect(Collectors.toList())).toString());
		ui(() -> {
			fields.get(4).setText("proxy.example");
			fields.get(5).setText("3128");
			return null;
		});
		// Apply and Close stores the page's values in the preference store before the getters are
		// read.
		press(ui(dialog::getShell), "Apply and Close");

		EjadePlugin plugin = EjadePlugin.getDefault();
		assertEquals("proxy.example", plugin.getProxyHost());
		assertEquals("3128", plugin.getProxyPort());
		assertEquals("JADE", plugin.getPlatform());
		// These two preferences were not touched on the page, so they keep their defaults.
		assertTrue(plugin.isUseRandomMtp());
		// The home default is the plug-in's own folder, which holds the JADE jar.
		assertEquals(CommonUtil.getPluginPath().toOSString(), plugin.getHome());
		// getHome ends with a separator, so plain concatenation with "lib/..." gives a valid path.
		assertTrue(new File(plugin.getHome() + "lib/libjade/jade.jar").isFile());
		plugin.getPreferenceStore().setToDefault(PreferenceConstants.PROXY_HOST);
		plugin.getPreferenceStore().setToDefault(PreferenceConstants.PROXY_PORT);
	}
}
