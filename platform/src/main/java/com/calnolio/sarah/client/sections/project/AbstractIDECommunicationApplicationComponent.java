package com.calnolio.sarah.client.sections.project;

import com.calnolio.common.ide.external.IDECommunicationHandler;

import org.jetbrains.annotations.NotNull;

/**
 * The client's component for the server communication of running programs; one per client.
 */
public class AbstractIDECommunicationApplicationComponent {

	private static final AbstractIDECommunicationApplicationComponent INSTANCE = new AbstractIDECommunicationApplicationComponent();

	@NotNull
	private final IDECommunicationHandler communicationHandler = new IDECommunicationHandler();

	protected AbstractIDECommunicationApplicationComponent() {
	}

	@NotNull
	public static AbstractIDECommunicationApplicationComponent getInstance() {
		return INSTANCE;
	}

	/** The handler all programs of the client share. */
	@NotNull
	public IDECommunicationHandler getIDECommunicationHandler() {
		return communicationHandler;
	}
}
