/*
 * Builds an OK/Cancel dialog where the user picks an accounting area and sees that area's closed
 * business events in a checkbox table. Choosing an area reads the events from the server and
 * replaces the table model's list. The select-all link ticks every loaded row. On close, the OIDs
 * of the ticked rows are returned in a ResultMap under selectedClosedBusinessEventsForOID. The
 * nested table model holds the rows and maps each one to four columns: checkbox, name linked to
 * the event, number and OID.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions;

import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionFieldConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;
import com.calnolio.summa.shared.container.businessevent.ReopenClosedBusinessEventsContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

/**
 * Only showDialog creates instances, through the private constructor. Each instance owns one form,
 * one table model and the listeners wired to them.
 */
final class BusinessEventReopenDialog {

	private final FormPanel formPanel;
	private final UIContext context;
	private AccountingAreaSelectionField accountingAreaField = new AccountingAreaSelectionField();
	private LNHyperlink selectAllLink = new LNHyperlink(Text.valueOf("Alle Belege wählen"));
	private BusinessEventTableModel model;
	private ListEditor listEditor = new ListEditor();

	/**
	 * initEditor runs first so the model exists before any selection event reaches the listener
	 * that calls model.setList. The listener fields are already set here because field
	 * initializers run before the constructor body.
	 */
	private BusinessEventReopenDialog(UIContext context) {
		this.formPanel = new FormPanel(true);
		this.context = context;
		initEditor();
		setUpListeners();
		layoutForm();
	}

	/**
	 * Shows the dialog, then builds the result map from the cancel flag and the ticked OIDs. The
	 * OID list is filled on both OK and Cancel, so callers tell the two outcomes apart only by the
	 * flag.
	 */
	static ResultMap<String> showDialog(UIContext context, @NotNull Data dialogTitle) {
		BusinessEventReopenDialog dialog = new BusinessEventReopenDialog(context);
		XOKCancelDialog oKCancelDialog = DialogBuilder.forOKCancel(context)
				.owner(context)
				.content(dialog.formPanel)
				.title(dialogTitle)
				.create();
		oKCancelDialog.show();
		ResultMap<String> map = new ResultMap<>(oKCancelDialog.isCanceled());
		map.set("selectedClosedBusinessEventsForOID", dialog.getMarkedBusinessEventOIDs());
		return map;
	}

	private void layoutForm() {
		formPanel.add(0, 0, LNLabel.createCaption(Text.valueOf("Buchungskreis:")), FormPanel.WEST);
		formPanel.add(1, 0, accountingAreaField, FormPanel.WEST);
		// The list editor spans three grid columns below the area label and field, with the link
		// and the hint below it.
		formPanel.add(0, 1, 3, 1, listEditor);
		formPanel.setRowToCrunchIfNecessary(listEditor, 35);
		formPanel.add(0, 2, 3, 1, selectAllLink, FormAlignment.WEST);
		formPanel.add(0, 3, 3, 1,
				LNLabel.createCaption(Text.valueOf("Hinweis: Die Belege werden erst beim Export der Datenbank geöffnet.")), FormPanel.WEST);
	}

	private void setUpListeners() {
		accountingAreaField.initSelectionField(AccountingAreaSelectionFieldConfig.CONSOLIDATION_ACCOUNTING_AREA_OR_ACCOUNTING_AREA_OR_NULL);
		accountingAreaField.activate();
		// The listener is registered on the field's tree model, so every change of selection
		// reloads the table.
		accountingAreaField.getTreeSelectionFieldModel().addSelectionListener(selectionListener);
		selectAllLink.addActionListener(selectAllListener);
	}

	private void initEditor() {
		model = new BusinessEventTableModel();
		listEditor.setModel(model);
		listEditor.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(context));
		listEditor.setMoveAvailable(false);
		listEditor.setAddAndRemoveAvailable(false);
		listEditor.setPrintAvailable(true);
	}

	/**
	 * Runs on every area selection change: it either clears the table or loads the chosen area's
	 * events, then resizes the surrounding dialog.
	 */
	private TreeSelectionFieldModel.SelectionListener selectionListener = new TreeSelectionFieldModel.SelectionListener() {
		@Override
		public void selectionChanged(TreeSelectionFieldTreePath TreeSelectionFieldTreePath,
									 TreeSelectionFieldTreePath newselectedPath) {
			// A selected path without a tree path means nothing is chosen, so the table is emptied
			// without a server call.
			if (null == newselectedPath.getTreePath()) {
				model.setList(Collections.emptyList());
			} else {
				// The last path component is the chosen area node, and its object ID keys the
				// server read. A node of any other type fails this cast.
				List<ReopenClosedBusinessEventsContainer> list =
						readClosedBusinessEvents(((FinancialAreaTreeDataNode) newselectedPath.getTreePath().getLastPathComponent()).getObjectID());
				model.setList(list);
			}
			// When the form has no dialog ancestor, getXDialogAncestorOrNull yields null and
			// nothing is packed.
			Optional.ofNullable(LNSwingUtilities.getXDialogAncestorOrNull(formPanel)).ifPresent(xwindow -> xwindow.pack());
		}
	};

	/**
	 * Fetches the area's closed events in the server's order. On a ServerAccessException it shows
	 * the error in this context and returns an empty list, so the caller never gets null.
	 */
	@NotNull
	private List<ReopenClosedBusinessEventsContainer> readClosedBusinessEvents(long financialAreaOID) {
		List<ReopenClosedBusinessEventsContainer> list;
		try {
			DevelopActionsServlet developActionsServlet = ServletAccess.get(DevelopActionsServlet.class);
			list = developActionsServlet.readSortedClosedBusinessEventsForFinancialAreaOID(financialAreaOID);
		} catch (ServerAccessException sx) {
			ServerAccessUIUtil.showErrorMessage(context, sx);
			list = Collections.emptyList();
		}
		return list;
	}

	private ActionListener selectAllListener = (ActionEvent event) -> {
		if (event.getSource() == selectAllLink) {
			selectAllBusinessEvents();
		}
	};

	/**
	 * Marks each loaded container in place, then hands the same list back to setList only to fire
	 * a model change so the checkboxes repaint. With no rows it just fires the event.
	 */
	private void selectAllBusinessEvents() {
		List<ReopenClosedBusinessEventsContainer> editorList = model.getList();
		for (ReopenClosedBusinessEventsContainer container : editorList) {
			container.setAssigned(true);
		}
		model.setList(editorList);
	}

	/**
	 * Delegates to the container class to pick the OIDs from the current rows.
	 */
	private List<Long> getMarkedBusinessEventOIDs() {
		return ReopenClosedBusinessEventsContainer.getMarkedClosedBusinessEventOIDs(model.getList());
	}

	/**
	 * The list starts empty so the editor can render before an area is chosen. Only the checkbox
	 * column is editable and rows are never inserted.
	 */
	private final static class BusinessEventTableModel extends AbstractListEditorModel<ReopenClosedBusinessEventsContainer> {

		private List<ReopenClosedBusinessEventsContainer> list = Collections.emptyList();
		/**
		 * Both formats are static and shared by every model instance. Each model constructor
		 * rewrites rightFormat's renderer and editor through configureCheckBox.
		 */
		private static final LNCellFormat rightFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
		private static final LNCellFormat leftFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();


		BusinessEventTableModel() {
			super(1, 4, LNTableCellType.NO_COPY_PASTE_SUPPORTED);
			configureCheckBox();
		}

		@Override
		public Object getValue(int rowIndex, int columnIndex) {
			switch (columnIndex) {
				case 0:
					return getList().get(rowIndex).isAssigned();
				case 1:
					return getList().get(rowIndex).getBusinessEventName();
				case 2:
					// An event number of 17 is shown as "# 17".
					return "# " + getList().get(rowIndex).getBusinessEventNumber();
				case 3:
					return getList().get(rowIndex).getBusinessEventOID();
				default:
					throw new IllegalArgumentException("snh: invalid columnIndex");
			}
		}

		@Override
		public void setValue(int rowIndex, int columnIndex, Object obj) {
			if (columnIndex == 0) {
				// The checkbox editor supplies a Boolean, which is stored in the row's container
				// and announced so the table refreshes.
				getList().get(rowIndex).setAssigned((Boolean) obj);
				fireModelChanged();
			} else {
				throw new IllegalStateException("snh - unhandle columnIndex!");
			}
		}

		@Override
		public String getReference(int rowIndex, int columnIndex) {
			// The name cell links to the internal URL of the event's OID. The
			// DefaultOIDNavigationHyperlinkHandler set in initEditor opens that link.
			if (columnIndex == 1) {
				return InternalURL.create(getList().get(rowIndex).getBusinessEventOID()).toString();
			} else {
				return super.getReference(rowIndex, columnIndex);
			}
		}

		@Override
		protected List<ReopenClosedBusinessEventsContainer> getList() {
			return this.list;
		}

		@Override
		public void setList(List<ReopenClosedBusinessEventsContainer> list) {
			this.list = list;
			fireModelChanged();
		}

		@Override
		public void insertRow(int rowIndex, Object master) {
			throw new UnsupportedOperationException("snh - not allowed: insertRow");
		}

		@Override
		public LNCellFormat getCellFormat(int rowIndex, int columnIndex) {
			switch (columnIndex) {
				case 0:
					return rightFormat;
				case 1:
					return null;
				case 2:
					return leftFormat;
				case 3:
					return leftFormat;
				default:
					throw new IllegalArgumentException("snh: invalid columnIndex!");
			}
		}

		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			return leftFormat;
		}

		@NotNull
		@Override
		public Data getColumnLabel(int maxLevel, int currentColumn) {
			// The label is picked by maxLevel. Case 0 gives a blank header over the checkbox
			// column.
			switch (maxLevel) {
				case 0:
					return Text.valueOf("   ");
				case 1:
					return Text.valueOf("Abgeschlossene Belege");
				case 2:
					return Text.valueOf("Beleg-Nr.");
				case 3:
					return Text.valueOf("OID");
				default:
					throw new IllegalArgumentException("snh: invalid columnIndex");
			}
		}

		@Override
		public LNTableCellType getCellType(int rowIndex, int columnIndex) {
			return LNTableCellType.NO_COPY_PASTE_SUPPORTED;
		}

		@Override
		public LNTableCellType getCellTypeForMasterColumnInEmptyRow() {
			return LNTableCellType.NO_COPY_PASTE_SUPPORTED;
		}

		/**
		 * One checkbox acts as both renderer and editor for column 0, the only column that uses
		 * rightFormat.
		 */
		private void configureCheckBox() {
			LNCheckBox checkBox = new LNCheckBox();
			rightFormat.setCellRenderer(checkBox.getCellRenderer());
			rightFormat.setCellEditor(checkBox);
		}
	}
}
