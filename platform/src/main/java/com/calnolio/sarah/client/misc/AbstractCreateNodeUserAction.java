package com.calnolio.sarah.client.misc;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.tree.nodetype.NodeMetaInfo;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;

import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.modeling.node.NodeID;

import org.jetbrains.annotations.NotNull;

/**
 * An action that creates a node of the type its creation config names, below the config's
 * parent. It is named and shown like the node type (see {@link NodeMetaInfo}).
 */
public abstract class AbstractCreateNodeUserAction extends ClientUserAction {

	@NotNull
	private final NodeCreationConfig nodeCreationConfig;

	protected AbstractCreateNodeUserAction(@NotNull UIContext uiContext, @NotNull NodeCreationConfig nodeCreationConfig) {
		this(uiContext, nodeCreationConfig, AbstractCreateNodeUserAction::typeNameOf);
	}

	/**
	 * @param nameFunction gives the action's name for the config
	 */
	protected AbstractCreateNodeUserAction(@NotNull UIContext uiContext, @NotNull NodeCreationConfig nodeCreationConfig,
			@NotNull Function<NodeCreationConfig, ? extends Data<?>> nameFunction) {
		super(uiContext, nameFunction.apply(nodeCreationConfig));
		this.nodeCreationConfig = nodeCreationConfig;
		NodeMetaInfo metaInfo = NodeMetaInfo.getNodeMetaInfo(nodeCreationConfig.getNodeID());
		if (metaInfo != null && metaInfo.getSymbol() != null) {
			setSymbol(metaInfo.getSymbol());
		}
	}

	/** The name of the node type, as its meta information gives it. */
	/** Names a new node like its type (see {@link NodeMetaInfo}). */
	protected static final Function<NodeCreationConfig, NameData> DEFAULT_NAMING_FUNCTION =
			config -> (NameData) Name.safeValueOf(DisplayDataFormatContextManager.toDisplayString(typeNameOf(config)));

	@NotNull
	protected static Data<?> typeNameOf(@NotNull NodeCreationConfig config) {
		NodeMetaInfo metaInfo = NodeMetaInfo.getNodeMetaInfo(config.getNodeID());
		return metaInfo != null ? metaInfo.getTypeName() : Text.safeValueOf(config.getNodeID().toString());
	}

	@NotNull
	public NodeCreationConfig getNodeCreationConfig() {
		return nodeCreationConfig;
	}

	@NotNull
	public TreeDataNode getParentNode() {
		return nodeCreationConfig.getParentNode();
	}

	@NotNull
	public NodeID getNodeIDToCreate() {
		return nodeCreationConfig.getNodeID();
	}

	/** The tree the node is created in, as the config gives it; null where the config names none. */
	@org.jetbrains.annotations.Nullable
	public com.calnolio.sarah.shared.misc.NodeInfoContainer.TreeInfo getTreeInfo() {
		return nodeCreationConfig.getTreeInfo();
	}

	/** The title of the dialog that asks for the new node: the name of the action. */
	@NotNull
	public Data<?> getCreateName() {
		return getName();
	}
}
