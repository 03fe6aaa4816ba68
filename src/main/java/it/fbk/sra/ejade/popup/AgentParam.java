/*
 * A mutable record of one launch choice. Only the class name is fixed; name and param change
 * through the wizard, and type and param stay null until they are set.
 */
package it.fbk.sra.ejade.popup;

/**
 * One agent to launch: its agent name, class, kind, arguments and number of clones.
 */
public class AgentParam {

	public enum AgentType {
		JADE_AGENT, JADEX_AGENT
	}

	private String name;
	private String fullClassName;
	private AgentType type;
	private String param;
	// The callers launch this many copies, so it starts at one.
	private int numClones = 1;

	public AgentParam(String name, String fullClassName) {
		this.name = name;
		this.fullClassName = fullClassName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullClassName() {
		return fullClassName;
	}

	public AgentType getType() {
		return type;
	}

	public void setType(AgentType type) {
		this.type = type;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public int getNumClones() {
		return numClones;
	}

	/**
	 * Takes any int. The wizard's spinner is what keeps the values it writes between 1 and 1000.
	 */
	public void setNumClones(int numClones) {
		this.numClones = numClones;
	}
}
