/*
 * Builds a single wizard page as a four-column grid: a header row, then one row per AgentParam.
 * The row widgets go into three lists kept parallel to agents, so index i in names, params and
 * clones belongs to agents.get(i). performFinish relies on that shared order to copy each widget's
 * value back to the matching agent. Nothing reaches the AgentParams before Finish.
 */
package it.fbk.sra.ejade.popup;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * One page listing each agent to launch with its agent name, arguments and number of clones.
 * Finish writes them back into the AgentParams; Cancel leaves them as they were.
 */
public class AgentNameWizard extends Wizard {

	private List<AgentParam> agents;
	private List<Text> names = new ArrayList<Text>();
	private List<Text> params = new ArrayList<Text>();
	private List<Spinner> clones = new ArrayList<Spinner>();

	public AgentNameWizard(List<AgentParam> agents) {
		this.agents = agents;
		setWindowTitle("Launch agents");
	}

	public void addPages() {
		addPage(new WizardPage("agents", "Agents", null) {
			public void createControl(Composite parent) {
				Composite table = new Composite(parent, SWT.NONE);
				table.setLayout(new GridLayout(4, false));
				for (String title : new String[] { "Agent", "Name", "Arguments", "Clones" })
					new Label(table, SWT.NONE).setText(title);
				for (AgentParam agent : agents) {
					new Label(table, SWT.NONE).setText(agent.getFullClassName());
					names.add(field(table, agent.getName()));
					params.add(field(table, agent.getParam()));
					Spinner spinner = new Spinner(table, SWT.BORDER);
					// The selection starts at the agent's clone count. The range is 1 to 1000,
					// with no decimal digits, a step of 1 and a page step of 10, so at least one
					// clone is always chosen.
					spinner.setValues(agent.getNumClones(), 1, 1000, 0, 1, 10);
					clones.add(spinner);
				}
				setDescription("Name the agents and give their arguments");
				setControl(table);
			}
		});
	}

	private static Text field(Composite table, String value) {
		Text text = new Text(table, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// A null value shows as an empty field, so after Finish an agent whose name or param was
		// null holds the empty string instead.
		text.setText(value == null ? "" : value);
		return text;
	}

	public boolean performFinish() {
		for (int i = 0; i < agents.size(); i++) {
			agents.get(i).setName(names.get(i).getText());
			agents.get(i).setParam(params.get(i).getText());
			agents.get(i).setNumClones(clones.get(i).getSelection());
		}
		// Returning true lets the dialog close once every row has been copied.
		return true;
	}
}
