/*
 * Describes one node type by values fixed in the constructor, and the getters return them
 * unchanged. Nodes come from two sources: createNode() asks the optional creator, while
 * createNode(element) always goes to the XML creator, so even a type the user can't create can
 * still be read from XML. isCreatable tells whether a creator was given, and callers should check
 * it before createNode(), which throws otherwise.
 */
package com.calnolio.sarah.database.model.nodetype;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import com.calnolio.lisa.application.preview.FeaturePreviewKey;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.shared.misc.TreeDimension;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node type given by its values and the constructors of its node class.
 */
public class DefaultNodeMetaInfo extends NodeMetaInfo {

	private final NodeID nodeID;
	private final UIName typeName;
	private final Symbol symbol;
	private final Supplier<? extends Node> creator;
	private final Function<LNElement, ? extends Node> xmlCreator;
	private final LicenseModule licenseModule;
	private final List<TreeDimension> treeDimensions;
	private final FeaturePreviewKey featurePreviewKey;

	public DefaultNodeMetaInfo(@NotNull NodeID nodeID, @NotNull UIName typeName, @NotNull Symbol symbol,
			@Nullable Supplier<? extends Node> creator, @NotNull Function<LNElement, ? extends Node> xmlCreator,
			@NotNull LicenseModule licenseModule) {
		// An empty dimension list means any tree may hold the nodes, and a null preview key marks
		// a released type.
		this(nodeID, typeName, symbol, creator, xmlCreator, licenseModule, Collections.emptyList(), null);
	}

	/**
	 * @param creator makes a new node; null where the user can't make nodes of the type
	 * @param treeDimensions the dimensions a multidimensional tree needs to hold such nodes
	 */
	public DefaultNodeMetaInfo(@NotNull NodeID nodeID, @NotNull UIName typeName, @NotNull Symbol symbol,
			@Nullable Supplier<? extends Node> creator, @NotNull Function<LNElement, ? extends Node> xmlCreator,
			@NotNull LicenseModule licenseModule, @NotNull List<TreeDimension> treeDimensions,
			@Nullable FeaturePreviewKey featurePreviewKey) {
		this.nodeID = nodeID;
		this.typeName = typeName;
		this.symbol = symbol;
		this.creator = creator;
		this.xmlCreator = xmlCreator;
		this.licenseModule = licenseModule;
		// List.copyOf keeps an unmodifiable copy, so later changes to the caller's list don't
		// reach this type; it throws NullPointerException for a null list or a null element.
		this.treeDimensions = List.copyOf(treeDimensions);
		this.featurePreviewKey = featurePreviewKey;
	}

	@NotNull
	@Override
	public NodeID getNodeId() {
		return nodeID;
	}

	@NotNull
	@Override
	public UIName getTypeName() {
		return typeName;
	}

	@NotNull
	@Override
	public Symbol getSymbol() {
		return symbol;
	}

	@NotNull
	@Override
	public LicenseModule getLicenseModule() {
		return licenseModule;
	}

	@NotNull
	@Override
	public List<TreeDimension> getTreeDimensions() {
		// The copy is unmodifiable, so callers that try to change it get an exception.
		return treeDimensions;
	}

	@Nullable
	@Override
	public FeaturePreviewKey getFeaturePreviewKey() {
		return featurePreviewKey;
	}

	@Override
	public boolean isCreatable() {
		// True exactly when the constructor got a non-null creator.
		return creator != null;
	}

	/**
	 * @throws IllegalStateException if the user can't make nodes of the type
	 */
	@NotNull
	@Override
	public Node createNode() {
		if (creator == null) {
			throw new IllegalStateException("nodes of type " + nodeID + " can't be created");
		}
		return creator.get();
	}

	@NotNull
	@Override
	public Node createNode(@NotNull LNElement element) {
		// Unlike createNode(), there is no null check here, because the XML creator is a required
		// constructor argument.
		return xmlCreator.apply(element);
	}
}
