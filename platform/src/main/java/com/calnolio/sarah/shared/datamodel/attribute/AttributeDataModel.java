package com.calnolio.sarah.shared.datamodel.attribute;

import com.calnolio.identifiable.shared.datamodel.AttributeNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import java.util.ArrayDeque;
import java.util.Deque;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The attributes of the model as a tree of folders and attribute nodes.
 */
public class AttributeDataModel extends TreeDataModel {

	private static final long serialVersionUID = 1L;

	/** Value types of attributes. */
	public static final byte TYPE_TEXT = 1;
	public static final byte TYPE_NUMBER = 2;

	public AttributeDataModel(DataModelGeneratorParameter dataModelGeneratorParameter, @NotNull TreeDataNode root) {
		super(dataModelGeneratorParameter, root);
	}

	/** The display name of an attribute value type. */
	@NotNull
	public static UIText getNameForType(byte type) {
		switch (type) {
			case TYPE_TEXT:
				return UIText.DE("Text");
			case TYPE_NUMBER:
				return UIText.DE("Zahl");
			default:
				return UIText.DE("Unbekannt (" + type + ")");
		}
	}

	/** This model as the tree it is. */
	@NotNull
	public TreeDataModel getAttributeTreeDataModel() {
		return this;
	}

	/** The attribute with the key, or null. */
	@Nullable
	public AttributeNode findAttributeNode(@NotNull String key) {
		Deque<TreeDataNode> open = new ArrayDeque<>();
		open.add(getRoot());
		while (!open.isEmpty()) {
			TreeDataNode node = open.poll();
			if (node instanceof AttributeNode && key.equals(((AttributeNode) node).getKey())) {
				return (AttributeNode) node;
			}
			open.addAll(node.getChildren());
		}
		return null;
	}
}
