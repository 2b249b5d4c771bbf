package com.calnolio.sarah.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.server.communication.framework.datamodel.ImdbAccessDataModelGenerator;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Serves a filtered copy of the tree of another generator of the same session, which must be a
 * {@link FilteringDataModelGenerator}.
 */
public abstract class FilteredDelegatingTreeDataModelGeneratorImpl extends AbstractIMDBGenerator<TreeDataModel> {

	/**
	 * The interface of the generator whose tree is filtered.
	 */
	protected abstract Class<? extends DataModelGenerator> getGeneratorClass();

	@Override
	@SuppressWarnings("unchecked")
	public TreeDataModel executeReadingDataModel(@NotNull DataModelGeneratorParameter parameter) throws ServerAccessException {
		this.dataModelGeneratorParameter = parameter;
		ImdbAccessDataModelGenerator generator = ((LNFCSession) getSession())
				.getDataModelGenerator((Class<? extends ImdbAccessDataModelGenerator>) getGeneratorClass());
		generator.init(getSession());
		FilteringDataModelGenerator<?> filtering = (FilteringDataModelGenerator<?>) generator;
		TreeDataModel original = filtering.createOriginalModel();
		DataModelFilter filter = filtering.getDataModelFilter();
		TreeDataNode root = original.getRoot();
		filterChildren(root, filter);
		return filtering.createFilteredModel(parameter, root);
	}

	/**
	 * Removes the hidden children below the node; returns whether a descendant stays shown.
	 */
	private static boolean filterChildren(TreeDataNode node, DataModelFilter filter) {
		boolean anyShown = false;
		for (TreeDataNode child : new ArrayList<>(node.getChildren())) {
			boolean childShown = filter.showTreeElement(child);
			boolean descendantShown = filterChildren(child, filter);
			if (childShown || (descendantShown && filter.showParentInCaseOfVisibleChild())) {
				anyShown = true;
			} else {
				node.removeChild(child);
			}
		}
		return anyShown;
	}
}
