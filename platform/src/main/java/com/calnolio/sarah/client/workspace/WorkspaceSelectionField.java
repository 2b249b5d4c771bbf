package com.calnolio.sarah.client.workspace;

import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceAccessFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;

import java.util.function.Function;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A field for choosing an element of the workspaces the user may access. The tree shown can be
 * narrowed by a view decorator; the choice can be checked further.
 */
public class WorkspaceSelectionField extends TreeSelectionField {

	/** A further check of the chosen element; it throws to refuse it. */
	@FunctionalInterface
	public interface SelectionCheck {

		void check(@NotNull WorkspaceElementTreeDataNode node) throws SelectionException;
	}

	@NotNull
	private final Function<TreeViewModel, ? extends AbstractLNTreeTableViewModel> viewDecorator;
	@Nullable
	private SelectionCheck selectionCheck;
	@Nullable
	private AbstractLNTreeTableViewModel viewModel;

	public WorkspaceSelectionField() {
		this(model -> model);
	}

	/** @param viewDecorator makes the view shown from the plain tree of the workspaces */
	public WorkspaceSelectionField(@NotNull Function<TreeViewModel, ? extends AbstractLNTreeTableViewModel> viewDecorator) {
		this.viewDecorator = viewDecorator;
	}

	public void setSelectionCheck(@Nullable SelectionCheck selectionCheck) {
		this.selectionCheck = selectionCheck;
	}

	/** Loads the tree and sets the field up; call once before use. */
	public void initSelectionField() {
		TreeDataModel workspaces = DataModelAccess.get(WorkspaceAccessFilteredDataModelGenerator.class);
		viewModel = viewDecorator.apply(new TreeViewModel(workspaces));
		DefaultTreeSelectionFieldModel model = new DefaultTreeSelectionFieldModel(new SortedLNTreeTableModel(viewModel), new NodeFormatModel(),
				null, true);
		model.setSelectionValidator(path -> check(model, path));
		setTreeSelectionFieldModel(model);
	}

	private void check(DefaultTreeSelectionFieldModel model, TreeSelectionFieldTreePath path) throws SelectionException {
		if (path == null || TreeSelectionFieldTreePath.EMPTY.equals(path)) {
			return;
		}
		Object selected = model.toObject(path);
		if (!(selected instanceof WorkspaceElementTreeDataNode)) {
			throw new SelectionException(UIText.DE("Bitte wählen Sie ein Element eines Arbeitsbereichs!"));
		}
		if (selectionCheck != null) {
			selectionCheck.check((WorkspaceElementTreeDataNode) selected);
		}
	}

	@Override
	public void activate() {
		if (viewModel != null) {
			viewModel.activate();
		}
		super.activate();
	}

	@Override
	public void deactivate() {
		if (viewModel != null) {
			viewModel.deactivate();
		}
		super.deactivate();
	}
}
