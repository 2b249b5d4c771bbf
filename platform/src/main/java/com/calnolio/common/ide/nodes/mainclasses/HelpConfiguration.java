package com.calnolio.common.ide.nodes.mainclasses;

import java.util.Objects;

import calnolio.api.dashboard.data.DashboardDataKey;

import com.calnolio.common.ide.IDENode;
import com.calnolio.common.ide.nodes.NodeResolver;
import com.calnolio.common.ide.nodes.documentation.IDEDescriptionNode;
import com.calnolio.common.ide.nodes.structure.ProjectNode;

import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where the help of a program is: none, at a location (an address), or in a description node of
 * the program.
 */
public final class HelpConfiguration {

	public enum HelpType {
		NONE, LOCATION, DESCRIPTION_NODE
	}

	private final HelpType helpType;
	private final Text helpLocation;
	@Nullable
	private final DashboardDataKey helpNodeKey;
	@Nullable
	private IDENode<?> owner;

	/**
	 * @param helpLocation NIL where the help is a description node
	 * @param helpNodeKey the key of the description node; null where there is none
	 */
	public HelpConfiguration(@NotNull HelpType helpType, @NotNull Text helpLocation, @Nullable DashboardDataKey helpNodeKey) {
		this.helpType = Objects.requireNonNull(helpType);
		this.helpLocation = Objects.requireNonNull(helpLocation);
		this.helpNodeKey = helpNodeKey;
	}

	/** Set by the node holding this configuration. */
	void setOwner(@NotNull IDENode<?> owner) {
		this.owner = owner;
	}

	@NotNull
	public HelpType getHelpType() {
		return helpType;
	}

	@NotNull
	public Text getHelpLocation() {
		return helpLocation;
	}

	/** The description node holding the help, found in the holder's project; null where there is none. */
	@Nullable
	public IDEDescriptionNode getHelpNode(@NotNull NodeResolver resolver) {
		ProjectNode project = owner == null ? null : owner.getProjectNode();
		if (helpNodeKey == null || project == null) {
			return null;
		}
		IDENode<?> node = resolver.findNode(project, helpNodeKey);
		return node instanceof IDEDescriptionNode ? (IDEDescriptionNode) node : null;
	}
}
