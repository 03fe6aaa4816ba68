/*
 * Sends a single FIPA-SL REQUEST to the AMS as soon as the agent starts, carrying a
 * ShutdownPlatform action, and waits for no reply.
 */
package it.fbk.sra.ejade.platform;

import jade.content.lang.sl.SLCodec;
import jade.content.onto.basic.Action;
import jade.core.Agent;
import jade.domain.FIPANames;
import jade.domain.JADEAgentManagement.JADEManagementOntology;
import jade.domain.JADEAgentManagement.ShutdownPlatform;
import jade.lang.acl.ACLMessage;

/**
 * Started by JADEPlatform.shutdown in a container of its own: asks the AMS to shut the whole
 * platform down, which ends every container, its own too.
 */
public class KillerAgent extends Agent {

	private static final long serialVersionUID = 1L;

	protected void setup() {
		// Both must be registered before fillContent, which encodes the action with this SL codec
		// against the management ontology and throws otherwise.
		getContentManager().registerLanguage(new SLCodec(), FIPANames.ContentLanguage.FIPA_SL);
		getContentManager().registerOntology(JADEManagementOntology.getInstance());
		ACLMessage request = new ACLMessage(ACLMessage.REQUEST);
		request.addReceiver(getAMS());
		request.setLanguage(FIPANames.ContentLanguage.FIPA_SL);
		request.setOntology(JADEManagementOntology.NAME);
		try {
			getContentManager().fillContent(request, new Action(getAMS(), new ShutdownPlatform()));
			send(request);
		} catch (Exception e) {
			e.printStackTrace();
			// If the request can't be encoded, nothing is sent and the agent removes itself, so
			// the platform keeps running.
			doDelete();
		}
	}
}
