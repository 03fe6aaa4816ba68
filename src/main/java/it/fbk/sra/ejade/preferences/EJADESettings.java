package it.fbk.sra.ejade.preferences;

import it.fbk.sra.ejade.EjadePlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class represents a preference page that is contributed to the Preferences dialog. By
 * subclassing <samp>FieldEditorPreferencePage</samp>, we can use the field support built into JFace
 * that allows us to create a page that is small and knows how to save, restore and apply itself.
 * <p>
 * This page is used to modify preferences only. They are stored in the preference store that
 * belongs to the main plug-in class. That way, preferences can be accessed directly via the
 * preference store.
 */
public class EJADESettings extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

  /**
   * Constructor
   */
  public EJADESettings() {
    // GRID lays each field editor out across the page's columns, so every label lines up with its
    // input.
    super(GRID);
    // The store must be set before the field editors load. It is the same store
    // PreferenceInitializer fills, so its defaults show here.
    setPreferenceStore(EjadePlugin.getDefault().getPreferenceStore());
    setDescription("EJADE Preferences");
  }

  /**
   * Creates the field editors. Field editors are abstractions of the common GUI blocks needed to
   * manipulate various types of preferences. Each field editor knows how to save and restore itself.
   */
  @Override
  protected void createFieldEditors() {

    // With GRID layout getFieldEditorParent returns the same composite each time, so this and the
    // platform field's call give one parent.
    Composite parent = getFieldEditorParent();

    /*
     * Platform preference
     */
    final String platforms[][] = { { PreferenceConstants.PLATFORM_JADE, PreferenceConstants.PLATFORM_JADE },
	    { PreferenceConstants.PLATFORM_JADEX, PreferenceConstants.PLATFORM_JADEX } };

    // Each platforms row is {label, stored value}, and both are the same constant, so the store
    // holds exactly "JADE" or "JADEX". Two columns; true wraps the buttons in a titled group.
    this.addField(new RadioGroupFieldEditor(PreferenceConstants.PLATFORM, "Platform", 2, platforms,
	    getFieldEditorParent(), true));

    /*
     * Host and port settings
     */

    addField(new StringFieldEditor(PreferenceConstants.P_HOST, "Host:", parent));
    // StringFieldEditor accepts any text, so ports are stored as unchecked strings.
    addField(new StringFieldEditor(PreferenceConstants.P_PORT, "Platform port:", parent));

    // Checking this box leaves the MTP port field below editable; only the label says the port is
    // then omitted.
    BooleanFieldEditor startMtpRamdonField = new BooleanFieldEditor(PreferenceConstants.USE_RANDOM_MTP_PORT,
	    "Use random mtp port (MTP port will be omitted)", parent);
    addField(startMtpRamdonField);

    StringFieldEditor setMtpPort = new StringFieldEditor(PreferenceConstants.P_MTP_PORT, "Platform MTP port:",
	    parent);
    addField(setMtpPort);

    /*
     * Use user defined configuration arguments
     */

    BooleanFieldEditor configParamters = new BooleanFieldEditor(PreferenceConstants.USE_USER_DEFINED,
	    "Use user defined parametters (Following params will be used)", parent);
    StringFieldEditor chosenParamters = new StringFieldEditor(PreferenceConstants.USER_DEFINED_PARAMS,
	    "User-defined params:", parent);

    // Fields appear in addField order, so the checkbox sits above the parameters it enables.
    addField(configParamters);
    addField(chosenParamters);
    
    /*
     * Run with eCAT
     */

    BooleanFieldEditor startEcatRemote = new BooleanFieldEditor(PreferenceConstants.PLATFORM_WITH_ECAT,
	    "Start eCAT monitoring agent", parent);
    addField(startEcatRemote);

    /*
     * Proxy settings
     */
    addField(new StringFieldEditor(PreferenceConstants.PROXY_HOST, "Proxy host:", parent));
    addField(new StringFieldEditor(PreferenceConstants.PROXY_PORT, "Proxy port:", parent));

  }

  /**
   * Initialize the preference page.
   */
  public void init(IWorkbench workbench) {}

}
