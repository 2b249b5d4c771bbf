/*
 * Supplies the change event panel with the workspace tree as its source of objects, filtered by
 * the subclass's isSupportedDelegateClass. The same test decides both which tree nodes the
 * selection field accepts and which nodes the "all" choice collects, so both routes yield the same
 * kinds of objects. initPanel builds or reuses the selection field, reloads its tree model and
 * only then hands it to the base panel.
 */
package com.calnolio.sarah.client.report;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceAccessFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A change event panel over the workspace tree: the objects of the workspaces whose delegate
 * class the subclass supports can be chosen; "all" takes every one of them.
 */
public abstract class AbstractChangeEventDefaultReportPanel extends AbstractChangeEventPanel {

	/**
	 * Set by a subclass through setDefaultSelectionField, or else created on the first initPanel;
	 * it is kept for later calls.
	 */
	@Nullable
	private DefaultSelectionField defaultSelectionField;

	protected AbstractChangeEventDefaultReportPanel(@NotNull Data<?> title, @NotNull Data<?> allText) {
		super(title, allText);
	}

	/** Whether objects with the delegate class may be chosen. */
	protected abstract boolean isSupportedDelegateClass(String delegateClassName);

	protected void setDefaultSelectionField(@NotNull DefaultSelectionField field) {
		this.defaultSelectionField = field;
	}

	@Override
	public void initPanel(DPSectionModel model) {
		if (defaultSelectionField == null) {
			defaultSelectionField = new DefaultSelectionField();
		}
		// Runs on every initPanel, so the field gets a fresh model built from the workspace tree
		// as it is at that moment.
		defaultSelectionField.init();
		initPanel(model, defaultSelectionField);
	}

	@Override
	protected void addAllAvailable() {
		TreeDataModel workspaces = DataModelAccess.get(WorkspaceAccessFilteredDataModelGenerator.class);
		// Collects the supported nodes before the base method shows the list. The base panel's
		// handler for the "all" box clears the list before calling this.
		addSupported(workspaces.getRoot());
		super.addAllAvailable();
	}

	private void addSupported(@Nullable TreeDataNode node) {
		if (node == null) {
			return;
		}
		// The contains check keeps a node from being listed twice. Nodes are visited depth first,
		// each parent before its children: for a root with workspace A whose child is B, both
		// supported, the list becomes A, B. The root is added only if its own class is supported.
		if (isSupportedDelegateClass(node.getDelegateClass()) && !getIdentifiableViewList().contains(node)) {
			getIdentifiableViewList().add(node);
		}
		// Every level is searched, including the levels below nodes that are not supported
		// themselves.
		for (TreeDataNode child : node.getChildren()) {
			addSupported(child);
		}
	}

	/** The field choosing an object of the workspace tree that the panel supports. */
	protected class DefaultSelectionField extends TreeSelectionField {

		/** The message when an unsupported object is chosen. */
		@NotNull
		protected UIText getSelectionErrorMessage() {
			return UIText.DE("Bitte wählen Sie ein passendes Element!");
		}

		void init() {
			TreeDataModel workspaces = DataModelAccess.get(WorkspaceAccessFilteredDataModelGenerator.class);
			DefaultTreeSelectionFieldModel model = new DefaultTreeSelectionFieldModel(new SortedLNTreeTableModel(new TreeViewModel(workspaces)),
					new NodeFormatModel(), null, true);
			// The validator is bound to this model, so each check converts the path with the same
			// model that displays it.
			model.setSelectionValidator(path -> check(model, path));
			setTreeSelectionFieldModel(model);
		}

		private void check(DefaultTreeSelectionFieldModel model, TreeSelectionFieldTreePath path) throws SelectionException {
			// A null or empty path is accepted, so the field can be cleared.
			if (path == null || TreeSelectionFieldTreePath.EMPTY.equals(path)) {
				return;
			}
			Object selected = model.toObject(path);
			// Throwing rejects the choice and carries the message, which subclasses may change by
			// overriding getSelectionErrorMessage.
			if (!(selected instanceof TreeDataNode) || !isSupportedDelegateClass(((TreeDataNode) selected).getDelegateClass())) {
				throw new SelectionException(getSelectionErrorMessage());
			}
		}
	}
}
