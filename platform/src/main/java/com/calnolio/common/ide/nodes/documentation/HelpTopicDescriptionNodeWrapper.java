package com.calnolio.common.ide.nodes.documentation;

import com.calnolio.lisa.help.HelpTopic;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * The description node of a program shown as a help page.
 */
public class HelpTopicDescriptionNodeWrapper implements HelpTopic<IDEDescriptionNode> {

	private final String title;
	private final IDEDescriptionNode node;
	private final long programObjectID;

	public HelpTopicDescriptionNodeWrapper(@NotNull String title, @NotNull IDEDescriptionNode node, long programObjectID) {
		this.title = title;
		this.node = node;
		this.programObjectID = programObjectID;
	}

	@NotNull
	@Override
	public String getTitle() {
		return title;
	}

	@NotNull
	@Override
	public IDEDescriptionNode getContent() {
		return node;
	}

	@NotNull
	@Override
	public String getText() {
		return DisplayDataFormatContextManager.toDisplayString(node.getDescription());
	}

	/** The object ID of the program the description belongs to. */
	public long getProgramObjectID() {
		return programObjectID;
	}
}
