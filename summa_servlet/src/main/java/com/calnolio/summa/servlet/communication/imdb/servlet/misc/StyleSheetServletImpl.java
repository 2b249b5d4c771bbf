/*
 * Lists the style sheet holders that apply to a tree section, as identifiable views ordered by
 * scope and then by object ID. A description starting with "TreeSection_" is resolved to its
 * workspace element, and any other description leaves the workspace null. Holders from the class
 * index are filtered by isValidForWorkspace, sorted, and then converted to views.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.misc.TreeSectionClass;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.stylesheet.StyleSheetHolder;
import com.calnolio.summa.shared.StyleSheetScope;
import com.calnolio.summa.shared.communication.servlet.imdb.StyleSheetServlet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;

public class StyleSheetServletImpl extends AbstractIMDBServlet implements StyleSheetServlet {

	/**
	 * Holders are ordered by scope ordinal first, then by object ID. For example, two holders in
	 * the same scope with IDs 12 and 5 give a diff of 7, which returns 1, so ID 5 sorts first.
	 * Returning the sign avoids narrowing the long difference to an int.
	 */
	private static final Comparator<StyleSheetHolder> holderComparator = (object1, object2) -> {
		StyleSheetScope scope1 = object1.getStyleSheetScope();
		StyleSheetScope scope2 = object2.getStyleSheetScope();

		if (scope1.equals(scope2)) {
			long oid1 = object1.getObjectID();
			long oid2 = object2.getObjectID();
			long diff = oid1 - oid2;
			if (diff == 0) {
				return 0;
			} else {
				return diff > 0 ? 1 : -1;
			}
		} else {
			return scope1.ordinal() - scope2.ordinal();
		}
	};

	@NotNull
	@Override
	public List<IdentifiableView> readStyleSheetList(@NotNull String treeSectionDescription) {

		// only tree sections are bound to a workspace
		final WorkspaceElement currentWorkspace;
		if (treeSectionDescription.startsWith("TreeSection_")) {
			long treeOID = TreeSectionClass.getTreeOID(treeSectionDescription);
			currentWorkspace = (WorkspaceElement) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
				treeOID);
		} else {
			// A null workspace still goes through the filter; which holders accept null is decided
			// by isValidForWorkspace.
			currentWorkspace = null;
		}

		final List<StyleSheetHolder> styleSheets = IteratorUtil.buildList(
			new IteratorUtil.FilterIterator<StyleSheetHolder>(SummaIndexManager.current()
				.getStyleSheetHolderClassIndex().getAllElements()) {
				@Override
				public boolean accept(StyleSheetHolder styleSheetHolder) {
					return styleSheetHolder.isValidForWorkspace(currentWorkspace);
				}
			}, new ArrayList<StyleSheetHolder>());

		// The freshly built list is sorted in place, so the views below come out in comparator
		// order.
		java.util.Collections.sort(styleSheets, holderComparator);

		// The result is pre-sized to hold one view per holder, kept in sorted order.
		final List<IdentifiableView> result = new ArrayList<IdentifiableView>(styleSheets.size());
		for (StyleSheetHolder styleSheetHolder : styleSheets) {
			result.add(styleSheetHolder.createIdentifiableView());
		}

		return result;
	}
}
