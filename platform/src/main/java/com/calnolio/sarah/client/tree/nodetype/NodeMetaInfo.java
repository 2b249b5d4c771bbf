package com.calnolio.sarah.client.tree.nodetype;

import com.calnolio.lisa.application.preview.FeaturePreviewKey;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.sarah.client.misc.CreateNodeUserAction;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.sarah.shared.misc.TreeDimension;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ServiceLoader;
import java.util.function.BiFunction;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.modeling.node.NodeID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the client knows about a node type: its name and symbol, how a node of it is created,
 * the licence module it needs and the tree dimensions it spans.
 */
public final class NodeMetaInfo {

	/** How a user action creating a node is made. */
	public enum CreationKind {
		/** The client's generic action for creating a node. */
		DEFAULT,
		/** The node type's own action. */
		CUSTOM,
		/** The user cannot create such nodes. */
		NONE
	}

	private static volatile Map<NodeID, NodeMetaInfo> registry;

	private final NodeID nodeId;
	private final Data<?> typeName;
	private final Symbol symbol;
	private final CreationKind creationKind;
	@Nullable
	private final BiFunction<UIContext, NodeCreationConfig, ? extends UserAction> userActionFactory;
	@Nullable
	private final LicenseModule licenseModule;
	private final boolean parentIndependent;
	@Nullable
	private final FeaturePreviewKey requiredPreviewKey;
	private final boolean symbolEditable;
	private final boolean nameEditable;
	private final boolean rowFormatEditable;
	private final byte[] unsupportedPasteTypes;
	private final List<TreeDimension> treeDimensions;

	private NodeMetaInfo(Builder builder) {
		this.nodeId = builder.nodeId;
		this.typeName = Objects.requireNonNull(builder.name, "name");
		this.symbol = builder.symbol;
		this.creationKind = builder.creationKind;
		this.userActionFactory = builder.userActionFactory;
		this.licenseModule = builder.licenseModule;
		this.parentIndependent = builder.parentIndependent;
		this.requiredPreviewKey = builder.requiredPreviewKey;
		this.symbolEditable = builder.symbolEditable;
		this.nameEditable = builder.nameEditable;
		this.rowFormatEditable = builder.rowFormatEditable;
		this.unsupportedPasteTypes = builder.unsupportedPasteTypes.clone();
		this.treeDimensions = builder.treeDimensions;
	}

	@NotNull
	public static Builder builder(@NotNull NodeID nodeId) {
		return new Builder(nodeId);
	}

	/** The meta information the services contribute for the node type, or null if none does. */
	@Nullable
	public static NodeMetaInfo getNodeMetaInfo(@NotNull NodeID nodeId) {
		return registry().get(nodeId);
	}

	/** The meta information of all node types the services contribute. */
	@NotNull
	public static Collection<NodeMetaInfo> getNodeMetaInfos() {
		return Collections.unmodifiableCollection(registry().values());
	}

	@NotNull
	private static Map<NodeID, NodeMetaInfo> registry() {
		Map<NodeID, NodeMetaInfo> infos = registry;
		if (infos == null) {
			synchronized (NodeMetaInfo.class) {
				if (registry == null) {
					Map<NodeID, NodeMetaInfo> loaded = new HashMap<>();
					for (NodeMetaInfoService service : ServiceLoader.load(NodeMetaInfoService.class, NodeMetaInfo.class.getClassLoader())) {
						loaded.putAll(service.getNodeMetaInfos());
					}
					registry = loaded;
				}
				infos = registry;
			}
		}
		return infos;
	}

	@NotNull
	public NodeID getNodeId() {
		return nodeId;
	}

	@NotNull
	public Data<?> getTypeName() {
		return typeName;
	}

	@Nullable
	public Symbol getSymbol() {
		return symbol;
	}

	@NotNull
	public CreationKind getCreationKind() {
		return creationKind;
	}

	/** The node type's own creating action (CUSTOM), the client's generic one (DEFAULT), or null (NONE). */
	@Nullable
	public UserAction createUserAction(@NotNull UIContext context, @NotNull NodeCreationConfig config) {
		if (creationKind == CreationKind.DEFAULT) {
			return new CreateNodeUserAction(context, config);
		}
		return userActionFactory == null ? null : userActionFactory.apply(context, config);
	}

	@Nullable
	public LicenseModule getLicenseModule() {
		return licenseModule;
	}

	/**
	 * Whether nodes of the type may be made below every node that takes children, not only below those whose
	 * kinds name the type; true unless set otherwise.
	 */
	public boolean isParentIndependent() {
		return parentIndependent;
	}

	@Nullable
	public FeaturePreviewKey getRequiredPreviewKey() {
		return requiredPreviewKey;
	}

	public boolean isSymbolEditable() {
		return symbolEditable;
	}

	/** Whether the user may rename nodes of the type. */
	public boolean isNameEditable() {
		return nameEditable;
	}

	/** Whether the user may change the row format of nodes of the type. */
	public boolean isRowFormatEditable() {
		return rowFormatEditable;
	}

	/** Whether nodes of the type refuse a paste of the given kind. */
	public boolean isPasteTypeUnsupported(byte pasteType) {
		for (byte unsupported : unsupportedPasteTypes) {
			if (unsupported == pasteType) {
				return true;
			}
		}
		return false;
	}

	/** The kinds of paste nodes of the type refuse (a copy). */
	@NotNull
	public byte[] getUnsupportedPasteTypes() {
		return unsupportedPasteTypes.clone();
	}

	@NotNull
	public List<TreeDimension> getTreeDimensions() {
		return treeDimensions;
	}

	@Override
	public String toString() {
		return "NodeMetaInfo[" + nodeId + " " + typeName + "]";
	}

	public static final class Builder {

		private final NodeID nodeId;
		private Data<?> name;
		private Symbol symbol;
		private CreationKind creationKind = CreationKind.DEFAULT;
		private BiFunction<UIContext, NodeCreationConfig, ? extends UserAction> userActionFactory;
		private LicenseModule licenseModule;
		private boolean parentIndependent = true;
		private FeaturePreviewKey requiredPreviewKey;
		private boolean symbolEditable = true;
		private boolean nameEditable = true;
		private boolean rowFormatEditable = true;
		private byte[] unsupportedPasteTypes = new byte[0];
		private List<TreeDimension> treeDimensions = List.of();

		private Builder(@NotNull NodeID nodeId) {
			this.nodeId = Objects.requireNonNull(nodeId);
		}

		public Builder name(@NotNull Data<?> name) {
			this.name = name;
			return this;
		}

		public Builder symbol(@Nullable Symbol symbol) {
			this.symbol = symbol;
			return this;
		}

		public Builder defaultUserAction() {
			this.creationKind = CreationKind.DEFAULT;
			this.userActionFactory = null;
			return this;
		}

		public Builder noUserAction() {
			this.creationKind = CreationKind.NONE;
			this.userActionFactory = null;
			return this;
		}

		public Builder userAction(@NotNull BiFunction<UIContext, NodeCreationConfig, ? extends UserAction> factory) {
			this.creationKind = CreationKind.CUSTOM;
			this.userActionFactory = Objects.requireNonNull(factory);
			return this;
		}

		public Builder licenseModule(@Nullable LicenseModule licenseModule) {
			this.licenseModule = licenseModule;
			return this;
		}

		public Builder isParentIndependent(boolean parentIndependent) {
			this.parentIndependent = parentIndependent;
			return this;
		}

		public Builder requiredPreviewKey(@Nullable FeaturePreviewKey requiredPreviewKey) {
			this.requiredPreviewKey = requiredPreviewKey;
			return this;
		}

		public Builder symbolEditable(boolean symbolEditable) {
			this.symbolEditable = symbolEditable;
			return this;
		}

		public Builder nameEditable(boolean nameEditable) {
			this.nameEditable = nameEditable;
			return this;
		}

		public Builder rowFormatEditable(boolean rowFormatEditable) {
			this.rowFormatEditable = rowFormatEditable;
			return this;
		}

		/** The kinds of paste the nodes refuse. */
		public Builder unsupportedPasteType(@NotNull byte[] pasteTypes) {
			this.unsupportedPasteTypes = pasteTypes.clone();
			return this;
		}

		public Builder treeDimensions(@NotNull TreeDimension... treeDimensions) {
			this.treeDimensions = List.of(treeDimensions);
			return this;
		}

		@NotNull
		public NodeMetaInfo build() {
			return new NodeMetaInfo(this);
		}
	}
}
