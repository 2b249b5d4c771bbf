/*
 * Builds an OK/Cancel dialog whose content is a two-column form of label and component rows, one
 * of which can be a tree selection field for picking a node of type T. The constructor creates the
 * selection field first, filling its model from the current section's tree through the overridable
 * fillSelectionFieldModel, and then lays the form panel into the root panel. Subclasses add rows
 * with addRow or addFieldRow and then obtain the dialog through getBuilder. A selection is checked
 * by checkSelectedObject twice: when it is made in the field, and again on commit. When the dialog
 * is shown the field is activated, and when it is closed the field is deactivated.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.resources.SymbolOwner;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.combobox.DefaultPopupSizeController;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.communication.datamodel.TreeDMG;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.TreeSectionClass;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;

import ln.base_data.Data;
import ln.base_data.IconService;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.dialog.OKCancelDialogBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * An abstract base builder for a dialog in which a node is chosen.
 * 
 * @param T
 *            The type of the nodes being chosen of.
 */
abstract class AbstractPublishNodeChooserDialogBuilder<T> {
	private final UIContext uiContext;
	private final LNPanel rootPanel = new LNPanel();
	private final FormPanel formPanel = new FormPanel(true);
	private final TreeSelectionField selectionField;
	/**
	 * Index of the next free form row; addRow places its pair there and then increments it.
	 */
	private int rowCount = 0;
	private final Data titleData;

	/**
	 * Uses the title given to the constructor.
	 */
	protected OKCancelDialogBuilder getBuilder(UIContext ctx) {
		return getBuilder(ctx, getTitleData());
	}

	/**
	 * Commit goes through checkSelectionAndRun, so the dialog's commit action runs only when
	 * checkSelectedObject accepts the current selection.
	 */
	protected OKCancelDialogBuilder getBuilder(UIContext ctx, @NotNull Data titleData) {
		return OKCancelDialogBuilder.forOKCancel(ctx) //
				.owner(ctx.getXWindow())
				.content(rootPanel) //
				.title(titleData) //
				.onCommit(this::checkSelectionAndRun) //
				.onShow(this::activateAndRun) //
				.onClose(this::deactivateSelectionField);

	}

	/**
	 * The selection field is created before titleData is assigned, and creating it calls the
	 * overridable fillSelectionFieldModel. A subclass override therefore runs before the subclass
	 * constructor body, and it must not rely on the subclass's own fields or on getTitleData.
	 */
	AbstractPublishNodeChooserDialogBuilder(UIContext uiContext, @NotNull Data titleData) {
		this.uiContext = uiContext;
		this.selectionField = createSelectionField(uiContext);
		this.titleData = titleData;

		// Column 1, which holds the components, takes any extra width; column 0 holds the labels.
		this.formPanel.addColToFillIfSpaceAvailable(1);
		this.rootPanel.setLayout(new java.awt.BorderLayout());
		this.rootPanel.add(this.formPanel, java.awt.BorderLayout.CENTER);
	}

	/**
	 * Throws a {@link SelectionException} if the given {@code selectedNode} is not valid for selection.
	 * 
	 * @param selectedNode
	 *            The selected node.
	 * @throws SelectionException
	 */
	protected abstract void checkSelectedObject(Object selectedNode) throws SelectionException;

	/**
	 * The check receives null when nothing is selected. On a SelectionException an error box
	 * titled with the dialog title shows the exception's message, and the commit action is not
	 * run.
	 */
	private void checkSelectionAndRun(Runnable action) {
		try {
			checkSelectedObject(getSelectedObject());
			action.run();
		} catch (SelectionException e) {
			LNOptionPane.showErrorMessage(rootPanel.getXWindow(), titleData, LNException.getMessageDataFrom(e));
		}
	}

	protected UIContext getUiContext() {
		return uiContext;
	}

	protected Data getTitleData() {
		return titleData;
	}

	protected LNPanel getRootPanel() {
		return rootPanel;
	}

	protected FormPanel getFormPanel() {
		return formPanel;
	}

	/**
	 * Returns the last component of the selected path, or null for an empty selection. The cast to
	 * T is unchecked and does nothing at runtime, so a node of another type fails only where the
	 * caller uses it as T.
	 */
	@SuppressWarnings("unchecked")
	T getSelectedObject() {
		TreeSelectionFieldTreePath selectedPath = selectionField.getTreeSelectionFieldModel().getSelection();
		return selectedPath.isEmpty() ? null : (T) selectedPath.getTreePath().getLastPathComponent();
	}

	/**
	 * Converts the item to a field path through the model and makes that path the selection.
	 */
	final void selectObject(T item) {
		TreeSelectionFieldTreePath path = selectionField.getTreeSelectionFieldModel().toTreePath(item);
		selectionField.getTreeSelectionFieldModel().setSelection(path);
	}

	/**
	 * For example, the first call fills row 0 and the second fills row 1. With horizontalFill the
	 * component spans its column; otherwise it sits at the west edge.
	 */
	protected final void addRow(@NotNull Data labelContent, JComponent component, boolean horizontalFill) {
		formPanel.add(0, rowCount, LNLabel.createCaption(labelContent), FormAlignment.LABEL_WEST);
		formPanel.add(1, rowCount, component, horizontalFill ? FormAlignment.HORIZONTAL_FILL : FormAlignment.WEST);
		rowCount++;
	}

	/**
	 * Adds the shared selection field as a row without horizontal fill.
	 */
	final void addFieldRow(@NotNull Data labelContent) {
		addRow(labelContent, selectionField, false);
	}

	/**
	 * Takes a {@link DefaultTreeSelectionFieldModel} of unknown exact type at this point and can configure it as
	 * required.
	 *
	 * @param model
	 *            The model to configure.
	 * @param uiContext
	 *            The UI context.
	 */
	protected void fillSelectionFieldModel(DefaultTreeSelectionFieldModel model, UIContext uiContext) {
		// The assert needs a current section. With assertions disabled, a null section instead
		// fails with a NullPointerException on the next statement.
		SectionManager sectionManager = uiContext.getUiContainer().getSectionManager();
		assert sectionManager.getCurrentSection() != null;

		// The current section's class must be a TreeSectionClass; its tree OID selects which tree
		// data model is fetched.
		TreeSectionClass sectionClass = (TreeSectionClass) sectionManager
				.getSectionClass(sectionManager.getCurrentSection().getKey());
		TreeDataModel tree = (TreeDataModel) DataModelAccess.get(TreeDMG.class,
				new ObjectDataModelGeneratorParameter(TreeDMG.class, sectionClass.getTreeOID()));
		TreeViewModel topicsTreeViewModel = new TreeViewModel(tree);

		// The single TreeViewModel fills three roles in the model, alongside a default node format
		// and NIL texts and symbol.
		model.add(topicsTreeViewModel, topicsTreeViewModel, new NodeFormatModel(), topicsTreeViewModel,
				(Data) UIText.NIL, Symbol.NIL, UIText.NIL, true);
	}

	/**
	 * The model is filled before the field is built around it, so the field starts with the
	 * section's tree.
	 */
	private TreeSelectionField createSelectionField(UIContext uiContext) {
		ValidatingSelectionFieldModel selectionFieldModel = new ValidatingSelectionFieldModel();
		fillSelectionFieldModel(selectionFieldModel, uiContext);
		TreeSelectionField selectionField = new TreeSelectionField(selectionFieldModel);
		selectionField.setPopupSizeController(new DefaultPopupSizeController());
		selectionField.setRenderer(new SymbolListCellRenderer());
		return selectionField;
	}

	/**
	 * The field is activated before the dialog's own show action runs.
	 */
	private void activateAndRun(Runnable action) {
		selectionField.activate();
		action.run();
	}

	private void deactivateSelectionField() {
		selectionField.deactivate();
	}

	/**
	 * An inner class so that the validator can call the outer checkSelectedObject. An empty path
	 * passes without a check; a rejected node makes the validator throw the original
	 * SelectionException.
	 */
	private class ValidatingSelectionFieldModel extends DefaultTreeSelectionFieldModel {
		private ValidatingSelectionFieldModel() {
			setSelectionValidator(selectionPath -> {
				try {
					if (!selectionPath.isEmpty()) {
						checkSelectedObject(selectionPath.getTreePath().getLastPathComponent());
					}
				} catch (SelectionException e) {
					throw passException(e);
				}
			});
		}

		/**
		 * Returns the exception unchanged.
		 */
		private static SelectionException passException(SelectionException e) {
			return e;
		}
	}

	/**
	 * Keeps the default text rendering and adds the symbol icon when the value, or the last node
	 * of a path value, is a SymbolOwner.
	 */
	private static class SymbolListCellRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			Object actualValue = value;
			if (value instanceof TreeSelectionFieldTreePath) {
				TreeSelectionFieldTreePath treePath = (TreeSelectionFieldTreePath) value;
				actualValue = treePath.getTreePath().getLastPathComponent();
			}

			if (actualValue instanceof SymbolOwner) {
				SymbolOwner symbolOwner = (SymbolOwner) actualValue;
				Symbol symbol = symbolOwner.getSymbol();
				setIcon(IconService.get().createIcon(symbol));
			}

			return this;
		}
	}

	/**
	 * Base for a one-column tree model whose cell value is the node itself, with no column label
	 * rows. Editing and column labels throw UnsupportedOperationException. isLeaf is true when
	 * getChildCount returns 0, and an UnsupportedOperationException from getChildCount is rethrown
	 * unchanged.
	 */
	protected abstract static class AbstractPublishingNodeTreeViewModel extends AbstractLNTreeTableViewModel {
		AbstractPublishingNodeTreeViewModel(Object root) {
			super(root);
		}

		public final int getColumnCount() {
			return 1;
		}

		protected final boolean setDataItem(Object node, int column, Object dataItem) {
			throw new UnsupportedOperationException("");
		}

		public final boolean isLeaf(Object node) {
			try {
				return getChildCount(node) == 0;
			} catch (UnsupportedOperationException e) {
				throw passUnsupported(e);
			}
		}

		@Override
		public final Object getDataItem(Object node, int column) {
			return node;
		}

		public final int getColumnLabelRowCount() {
			return 0;
		}

		public final Object getColumnLabel(int column, int row) {
			throw new UnsupportedOperationException("");
		}

		private static UnsupportedOperationException passUnsupported(UnsupportedOperationException e) {
			return e;
		}
	}
}
