/*
 * Tells the generic selection logic in IdentifiableViewSelection which number-range tree items
 * allow which actions. Every NumberRangeContainer can be copied, renamed, get a new child and take
 * a paste. Only containers with a parent can be cut or deleted, so a top-level container stays in
 * place. Paste is enabled only for a single-node selection, when the clipboard holds number-range
 * content and each container in it passes isPastable against the current object.
 */
package com.calnolio.summa.client.sections.importconfiguration.accountframework;

import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.misc.IdentifiableViewSelection;
import com.calnolio.summa.shared.container.accountframework.NumberRangeContainer;

final class NumberRangeSelection extends IdentifiableViewSelection
{
	/**
	 * Child counts come from the tree table model, not from the containers.
	 */
	private final LNTreeTableModel treeModel;

	NumberRangeSelection(LNTreeTableSelection treeTableSelection, LNTreeTableModel treeModel)
	{
		super(treeTableSelection);
		this.treeModel = treeModel;
	}

	@Override
	protected int getChildCount(Object entity)
	{
		return treeModel.getChildCount(entity);
	}

	@Override
	protected boolean isRoot(Object entity)
	{
 		return entity == "ROOT";
	}

	@Override
	protected boolean isNode(Object object)
	{
		return object instanceof NumberRangeContainer;
	}

	@Override
	protected boolean isNewActionable(Object cellItem) {
		return cellItem instanceof NumberRangeContainer;
	}

	@Override
	protected boolean isCuttable(Object object)
	{
		return isDeletable(object);
	}

	@Override
	protected boolean isDeletable(Object object)
	{
		return object instanceof NumberRangeContainer && ((NumberRangeContainer)object).getParent() != null;
	}

	@Override
	protected boolean isCopyable(Object object)
	{
		return object instanceof NumberRangeContainer;
	}

	@Override
	protected boolean isCopyableAsHyperlink(Object object)
	{
		return false;
	}

	@Override
	protected boolean isRenamable(Object object)
	{
		return object instanceof NumberRangeContainer;
	}

	@Override
	protected boolean isPastable(Object currentObject, Object clipboardObject, byte clipboardType)
	{
		// The clipboard type is not considered, so cut and copied content are treated alike.
		return currentObject instanceof NumberRangeContainer && clipboardObject instanceof NumberRangeContainer;
	}
	
	@Override
	public boolean isPasteActionEnabled()
	{
		// A multi-node selection never allows paste, whatever the clipboard holds.
		if ( isMultiNodeSelection() ) return false;
		
		AccountFrameworkUserActions.NumberRangeClipboardContent clipboardContent = AccountFrameworkUserActions.NumberRangeClipboardContent.fromClipboard();
		if (clipboardContent == null)
		{
			return false;
		}
		
		for (NumberRangeContainer elementToCopy : clipboardContent.getContainerList())
		{
			if (!isPastable(getCurrentObject(), elementToCopy, clipboardContent.getType()))
			{
				return false;
			}
		}
		return true;
	}
}
