package com.calnolio.lisa.widgets.treetable;

import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.sarah.client.tree.TreeDataNodeSelection;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the control models of tree tables of tree data nodes: the popup menu is built from a selection object
 * made of the table's selection; clicks are ignored unless a subclass handles them.
 */
public abstract class AbstractUserInteractionController<S extends AbstractUserInteractionController.Selection>
		implements LNTreeTableControlModel, AbstractLNTreeTableViewModel.UserInteractionController {

	/** The selected nodes the menu is built for. */
	public abstract static class Selection extends TreeDataNodeSelection {

		protected Selection(@NotNull LNTreeTableSelection selection) {
			super(selection);
		}
	}

	/** A selection that allows what the tree data node selection allows. */
	public static class DefaultSelection extends Selection {

		public DefaultSelection(@NotNull LNTreeTableSelection selection) {
			super(selection);
		}
	}

	private AbstractLNTreeTableViewModel viewModel;

	/** The model whose listeners learn of data changes the controller makes. */
	public void setViewModel(@Nullable AbstractLNTreeTableViewModel viewModel) {
		this.viewModel = viewModel;
	}

	@Nullable
	public AbstractLNTreeTableViewModel getViewModel() {
		return viewModel;
	}

	/** The selection the menu is built for; by default a {@link DefaultSelection} of the table's selection. */
	@Nullable
	@SuppressWarnings("unchecked")
	protected S createUserActionSelection(@NotNull LNTreeTableContext context) {
		return (S) new DefaultSelection(context.getSelection());
	}

	/** Adds the actions for the selection; the default adds none. */
	protected void fillUserActionList(@NotNull UserActionList userActions, @NotNull LNTreeTableContext context, @NotNull S selection) {
		// no actions of its own
	}

	@Override
	public UserActionList getUserActionList(LNTreeTableContext context) {
		UserActionList userActions = new UserActionList();
		S selection = createUserActionSelection(context);
		if (selection != null) {
			fillUserActionList(userActions, context, selection);
		}
		return userActions;
	}

	@Override
	public boolean isSingleClickInteractable(LNTreeTableCell cell) {
		return false;
	}

	@Override
	public void userInteracted(LNTreeTableUserInteractionEvent event) {
		// clicks are not handled here
	}

	@Override
	public Data getToolTip(LNTreeTableCell cell, boolean showTooltip) {
		return Text.NIL;
	}

	/** Tells the view model's listeners that the data changed. */
	public void fireTreeTableDataChanged() {
		if (viewModel != null) {
			viewModel.fireTreeTableDataChanged();
		}
	}
}
