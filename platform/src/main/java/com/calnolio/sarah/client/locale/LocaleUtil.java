package com.calnolio.sarah.client.locale;

import com.calnolio.identifiable.shared.datamodel.AttributeNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.datamodel.AttributeDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.attribute.AttributeDataModel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for the model languages (model locales) of the database.
 */
public final class LocaleUtil {

	private LocaleUtil() {
	}

	/** The model languages: the attributes of the attribute data model that are model locales, in tree order. */
	@NotNull
	public static AttributeNode[] getAllModelLocales() {
		AttributeDataModel model = (AttributeDataModel) DataModelAccess.get(AttributeDataModelGenerator.class);
		List<AttributeNode> locales = new ArrayList<>();
		Deque<TreeDataNode> open = new ArrayDeque<>();
		open.add(model.getRoot());
		while (!open.isEmpty()) {
			TreeDataNode node = open.poll();
			if (node instanceof AttributeNode && ((AttributeNode) node).isModelLocale()) {
				locales.add((AttributeNode) node);
			}
			open.addAll(node.getChildren());
		}
		return locales.toArray(new AttributeNode[0]);
	}
}
