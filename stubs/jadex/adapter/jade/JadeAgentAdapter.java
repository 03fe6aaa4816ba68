/*
 * Stand-in for Jadex's JADE adapter, which no registry serves: it runs no Jadex engine. It loads
 * the agent model named in its start arguments and reports what it found.
 */
package jadex.adapter.jade;

import jade.core.Agent;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Started as name:jadex.adapter.jade.JadeAgentAdapter(model configuration): loads
 * model/with/slashes.agent.xml from its class loader and prints the agent's name, the model file,
 * the model's name attribute and the configuration (or arguments).
 */
public class JadeAgentAdapter extends Agent {

	private static final long serialVersionUID = 1L;

	protected void setup() {
		Object[] args = getArguments();
		String model = String.valueOf(args[0]);
		URL file = getClass().getClassLoader().getResource(model.replace('.', '/') + ".agent.xml");
		if (file == null) {
			System.out.println(getLocalName() + ": agent model " + model + " not found");
			doDelete();
			return;
		}
		try (InputStream in = file.openStream()) {
			String name = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getDocumentElement().getAttribute("name");
			System.out.println(getLocalName() + ": model " + file + " (agent " + name
					+ "), configuration " + (args.length > 1 ? args[1] : "default"));
		} catch (Exception e) {
			e.printStackTrace();
			doDelete();
		}
	}
}
