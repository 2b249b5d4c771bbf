/*
 * Shows an OK/Cancel dialog listing the closed SuSa imports read from the server as a checkbox
 * table. The OIDs of the ticked imports are returned in a ResultMap under
 * selectedClosedSuSaImportsForOID, together with the cancel flag. The list is loaded once while
 * the dialog is built, before the editor receives its model. A select-all link ticks each loaded
 * row. The nested table model maps each row to three columns: checkbox, name linked to the import,
 * and OID.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions;

import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;
import com.calnolio.summa.shared.container.ReopenClosedSuSaImportsContainer;

import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

final class SuSaImportReopenDialog {

	private final FormPanel formPanel;
	private final UIContext context;
	private final LNHyperlink selectAllLink = new LNHyperlink(Text.valueOf("Alle Datenimporte wählen"));
	private SuSaImportTableModel model;
	private final ListEditor listEditor = new ListEditor();

	/**
	 * initEditor performs the server read, so an access error is reported while the dialog is
	 * being constructed, before showDialog displays it.
	 */
	private SuSaImportReopenDialog(UIContext context) {
		this.formPanel = new FormPanel(true);
		this.context = context;
		initEditor();
		setUpListeners();
		layoutForm();
	}

	/**
	 * The OID list is put into the map whether the user pressed OK or Cancel. Callers distinguish
	 * the outcome only through the map's cancel flag.
	 */
	static ResultMap<String> showDialog(UIContext context, @NotNull Data dialogTitle) {
		SuSaImportReopenDialog dialog = new SuSaImportReopenDialog(context);
		XOKCancelDialog oKCancelDialog = DialogBuilder.forOKCancel(context)
				.owner(context)
				.content(dialog.formPanel)
				.title(dialogTitle)
				.create();
		oKCancelDialog.show();
		ResultMap<String> map = new ResultMap<>(oKCancelDialog.isCanceled());
		map.set("selectedClosedSuSaImportsForOID", dialog.getMarkedSuSaImportOIDs());
		return map;
	}

	private List<Long> getMarkedSuSaImportOIDs() {
		return ReopenClosedSuSaImportsContainer.getMarkedSuSaImportsOIDs(model.getList());
	}

	private void layoutForm() {
		// The editor sits in the first grid row, with the select-all link and the export hint
		// below it.
		formPanel.add(0, 0, listEditor);
		formPanel.setRowToCrunchIfNecessary(listEditor, 35);
		formPanel.add(0, 1, selectAllLink, FormAlignment.WEST);
		formPanel.add(0, 2,
				LNLabel.createCaption(Text.valueOf("Hinweis: Die Datenimporte werden erst beim Export der Datenbank geöffnet.")),
				FormPanel.WEST);
	}

	private void setUpListeners() {
		// The source check makes the listener act only on clicks of selectAllLink.
		ActionListener selectAllListener =
				event -> {
					if (event.getSource() == selectAllLink) {
						selectAllSuSaImports();
					}
				};
		selectAllLink.addActionListener(selectAllListener);
	}

	private void initEditor() {
		model = new SuSaImportTableModel();
		// The rows are set on the model before setModel, so the editor starts out with the loaded
		// imports.
		List<ReopenClosedSuSaImportsContainer> list = readClosedSuSaImports();
		model.setList(list);
		listEditor.setModel(model);
		listEditor.setHyperlinkHandler(new DefaultOIDNavigationHyperlinkHandler(context));
		listEditor.setMoveAvailable(false);
		listEditor.setAddAndRemoveAvailable(false);
		listEditor.setPrintAvailable(true);
		// The editor opens with no row selected.
		listEditor.clearSelection();
	}

	@NotNull
	private List<ReopenClosedSuSaImportsContainer> readClosedSuSaImports() {
		List<ReopenClosedSuSaImportsContainer> list;
		try {
			var developActionsServlet = ServletAccess.get(DevelopActionsServlet.class);
			list = developActionsServlet.readSortedClosedSuSaImports();
		} catch (ServerAccessException sx) {
			ServerAccessUIUtil.showErrorMessage(context, sx);
			list = Collections.emptyList();
		}
		return list;
	}

	/**
	 * Sets each container's assigned flag in place, then passes the same list to setList only to
	 * fire a model change that repaints the checkboxes.
	 */
	private void selectAllSuSaImports() {
		List<ReopenClosedSuSaImportsContainer> list = model.getList();
		for (ReopenClosedSuSaImportsContainer container : list) {
			container.setAssigned(true);
		}
		model.setList(list);
	}

	/**
	 * The list is empty until initEditor sets the loaded rows. Rows are edited only through the
	 * checkbox column and are never inserted.
	 */
	private final static class SuSaImportTableModel extends AbstractListEditorModel<ReopenClosedSuSaImportsContainer> {

		private List<ReopenClosedSuSaImportsContainer> list = Collections.emptyList();
		/**
		 * The formats are static and shared across model instances. Every constructor call
		 * reassigns rightFormat's checkbox renderer and editor.
		 */
		private static final LNCellFormat rightFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
		private static final LNCellFormat leftFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();


		SuSaImportTableModel() {
			super(1, 3, LNTableCellType.NO_COPY_PASTE_SUPPORTED);
			configureCheckBox();
		}

		@Override
		public Object getValue(int rowIndex, int columnIndex) {
			switch (columnIndex) {
				case 0:
					return getList().get(rowIndex).isAssigned();
				case 1:
					return getList().get(rowIndex).getSuSaImportName();
				case 2:
					return getList().get(rowIndex).getSuSaImportOID();
				default:
					throw new IllegalArgumentException("snh: invalid columnIndex");
			}
		}

		@Override
		public void setValue(int rowIndex, int columnIndex, Object obj) {
			if (columnIndex == 0) {
				// Column 0 receives a Boolean from the checkbox editor, stores it in the row's
				// container and fires a change so the table refreshes.
				getList().get(rowIndex).setAssigned((Boolean) obj);
				fireModelChanged();
			} else {
				throw new IllegalStateException("snh: unhandle columnIndex");
			}
		}

		@Override
		public String getReference(int rowIndex, int columnIndex) {
			// The name cell links to the internal URL built from the import's OID, which the
			// navigation handler set in initEditor follows.
			if (columnIndex == 1) {
				return InternalURL.create(getList().get(rowIndex).getSuSaImportOID()).toString();
			} else {
				return super.getReference(rowIndex, columnIndex);
			}
		}

		@Override
		protected List<ReopenClosedSuSaImportsContainer> getList() {
			return this.list;
		}

		@Override
		public void setList(List<ReopenClosedSuSaImportsContainer> list) {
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
				default:
					throw new IllegalArgumentException("snh: invalid columnIndex");
			}
		}

		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			return leftFormat;
		}

		@NotNull
		@Override
		public Data getColumnLabel(int maxLevel, int currentColumn) {
			// The label is picked by maxLevel. Case 0 is a blank header over the checkbox column.
			switch (maxLevel) {
				case 0:
					return Text.valueOf("   ");
				case 1:
					return Text.valueOf("Abgeschlossene Datenimporte");
				case 2:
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
		 * A single checkbox renders and edits column 0, the only column formatted with
		 * rightFormat.
		 */
		private void configureCheckBox() {
			LNCheckBox checkBox = new LNCheckBox();
			rightFormat.setCellRenderer(checkBox.getCellRenderer());
			rightFormat.setCellEditor(checkBox);
		}
	}
}
