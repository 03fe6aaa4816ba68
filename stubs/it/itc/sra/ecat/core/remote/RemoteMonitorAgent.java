/*
 * Stand-in for the eCAT testing tool's remote monitor agent, which no registry serves: it only
 * says that it monitors the platform.
 */
package it.itc.sra.ecat.core.remote;

import jade.core.Agent;

public class RemoteMonitorAgent extends Agent {

	private static final long serialVersionUID = 1L;

	protected void setup() {
		System.out.println(getName() + " monitors the platform " + getHap());
	}
}
