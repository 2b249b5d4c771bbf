/*
 * Edits a list of flags in a list editor, in one of two modes. In plain-text mode, used by the
 * dialog, the full flag list is loaded from the flag servlet at construction and cells are edited
 * as text. Every insert, edit, move or removal then sets the dirty flag that the dialog checks. In
 * section mode the list comes from the section model's "flagList" property, and cells are picked
 * from a tree selection field filled from the server. An action that opens the plain-text dialog
 * is added only for users with the edit-flags permission. The inner model reports each change to
 * the section model as a "flagList" property change, and a listener on that same property calls
 * refresh.
 */
package com.calnolio.adam.client.sections.sales;

import com.calnolio.adam.shared.FlagTreeDataNode;
import com.calnolio.adam.shared.communication.servlet.imdb.FlagServlet;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.combobox.SimpleTreeSelectionField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorSelection;
import com.calnolio.lisa.widgets.listeditor.ListEditorUserAction;
import com.calnolio.lisa.widgets.listeditor.SimpleListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.Nullable;

/**
 * Adds and deletes flags.
 *
 */
public class FlagSheetPanel extends InnerFormPanel {

	/**
	 * Root of the selection tree, with id 0 and a NIL path. insertRow and setValue ignore it, so
	 * it can never become a row.
	 */
	private static final FlagTreeDataNode allFlagsNode =
			new FlagTreeDataNode(0, UIName.DE("Alle Flags"), true, URIPath.NIL);

	static {
		allFlagsNode.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
		allFlagsNode.setSymbol(Symbol.FLAG_CHECKERED_16);
	}

	private boolean dirty = false;

	private final boolean plainText;

	private final UIContext uiContext;

	private final DPSectionModel sectionModel;

	private final FlagListModel model = new FlagListModel();

	private final ListEditor listEditor = new ListEditor(this.model);

	/**
	 * Rooted at allFlagsNode; its tree is filled with the server's flags by updateCellEditor and
	 * refresh.
	 */
	private FlagSelectionField selectionField = new FlagSelectionField(allFlagsNode);

	private final ListEditorUserAction editAction = new ListEditorUserAction(this.listEditor, UIText.DE("Flags verwalten"), Symbol.CONFIG_16, null) { //
		@Override
		protected void execute(ListEditorSelection listEditorSelection) {
			// The dialog's result is not used here. Firing a model change afterwards notifies the
			// section model, whose listener refreshes and reloads the selection field from the
			// server.
			FlagSheetDialogCreator.show(listEditor, uiContext, true, UIText.DE("Flags verwalten"));
			model.fireModelChanged();
		}

		@Override
		protected boolean isVisible(boolean mouseOver) {
			// The action is always shown and usable, whatever is selected.
			return true;
		}

		@Override
		protected boolean isUsable(ListEditorSelection listEditorSelection) {
			return true;
		}
	};

	//creates flag sheet for section.
	static FlagSheetPanel createForSection(DPSectionModel sectionModel, UIContext context) {
		return new FlagSheetPanel(sectionModel, context, false);
	}

	//creates flag sheet dialog
	static FlagSheetPanel create(UIContext context) {
		return new FlagSheetPanel(context, true);
	}

	private FlagSheetPanel(DPSectionModel sectionModel, UIContext context, boolean plainText) {
		this.uiContext = context;
		this.plainText = plainText;
		this.sectionModel = sectionModel;

		setUp();
		buildLayout();
	}

	private FlagSheetPanel(UIContext context, boolean plainText) {
		// Delegates with no section model, so refresh returns at once and no property listener is
		// registered.
		this(null, context, plainText);
	}

	public void refresh() {
		// Plain-text panels, and panels without a section model, keep their own list and are never
		// reloaded.
		if (this.sectionModel == null || this.plainText) {
			return;
		}
		// Adopts the section model's list instance as the model's list; setList ignores the call
		// when it is already that instance.
		this.model.setList((List<FlagTreeDataNode>) this.sectionModel.get("flagList"));
		this.selectionField.initSelectionField(loadFlagList());
	}

	List<FlagTreeDataNode> getFlags() {
		return this.model.getList();
	}

	boolean isDirty() {
		return this.dirty;
	}

	/**
	 * The order is: register the listener, choose the cell editor, then refresh. updateCellEditor
	 * fires a model change before refresh has filled the list.
	 */
	private void setUp() {
		if (this.sectionModel != null) {
			this.sectionModel.getPropertyChangeFacade()
					.addPropertyChangeListener("flagList", event -> {
						if (event.getPropertyName().equals("flagList")) {
							refresh();
						}
					});
		}
		if (this.plainText) {
			// Plain-text mode shows every flag from the server and edits rows through a
			// StringField.
			this.model.setList(loadFlagList());
			this.model.updateCellEditor(true);
		} else {
			this.model.updateCellEditor(false);

			// Only users with the edit-flags permission get the dialog action; plain-text panels
			// never get it.
			if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.EDIT_FLAGS_PERMISSION)) {
				this.listEditor.addListEditorUserAction(this.editAction);
			}
		}

		// When a row editor gains focus inside a dialog, the dialog is repacked and kept on screen
		// so the editor fits. Outside a dialog nothing happens.
		this.listEditor.addListEditorFocusedRowEditorListener(focusedRowEditor -> {
			if (listEditor.getXWindowOrNull() == null) {
				return;
			}

			if (!(listEditor.getXWindowOrNull() instanceof XDialog)) {
				return;
			}
			listEditor.getXWindowOrNull().pack();
			listEditor.getXWindowOrNull().ensureVisibility();

		});

		this.listEditor.setButtonOrientation(ListEditor.ButtonOrientation.NORTH);
		//Call refresh() for the first load
		refresh();
	}

	private List<FlagTreeDataNode> loadFlagList() {
		try {
			return ((FlagServlet) ServletAccess.get(FlagServlet.class)).readFlagList();
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(this.uiContext, e);
			// The error is shown first and then rethrown unchecked, so a failed load aborts
			// building the panel.
			throw new IllegalStateException("FATAL: Failed to load flag-selection-field from server: " + e.getMessage(), e);
		}
	}

	private void buildLayout() {
		VerticalFormFlowLayout.createEmbeddedDefault(this)//
				.addFillableRow(this.listEditor);
	}

	private final class FlagListModel extends SimpleListEditorModel<FlagTreeDataNode> {
		private final LNCellFormat leftFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

		private FlagListModel() {
			super(new ArrayList<>(), UIText.DE("Flags"), null, new LNTableCellType("flagCellType"));
		}

		@Override
		public boolean isMasterColumnValueInsertable(Object value) {
			for (FlagTreeDataNode nameData : getList()) {
				// A value counts as a duplicate if it equals an existing node or that node's name,
				// so the same flag cannot be added twice.
				if (nameData.equals(value) || nameData.getName().equals(value)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void moveRow(int srcIndex, int dstIndex) {
			super.moveRow(srcIndex, dstIndex);
			// dirty only ever becomes true in plain-text mode; in section mode this assignment
			// keeps it false.
			dirty = plainText;
		}

		@Override
		public void insertRow(int row, Object value) {
			// The root node and empty input are dropped silently, with no row added.
			if (value.equals(allFlagsNode) || value.equals("")) {
				return;
			}
			FlagTreeDataNode node;

			// Existing nodes are inserted as they are. Other values become a new flag: NameData is
			// used directly, Data goes through its display string, and anything else through
			// toString. For example, typed text "Urgent" becomes Name.safeValueOf("Urgent") and
			// then createNewFlag.
			if (value instanceof FlagTreeDataNode) {
				node = (FlagTreeDataNode) value;
			} else {
				NameData data;

				if (value instanceof NameData) {
					data = (NameData) value;
				} else if (value instanceof Data) {
					data = (NameData) Name.safeValueOf(DisplayDataFormatContextManager.toDisplayString((Data) value));
				} else {
					data = (NameData) Name.safeValueOf(value.toString());
				}

				node = FlagTreeDataNode.createNewFlag(data);
			}
			super.insertRow(row, node);
			dirty = plainText;

		}

		@Override
		public void setValue(int row, int col, @Nullable Object value) {
			if (allFlagsNode.equals(value) || "".equals(value)) {
				return;
			}
			if (value instanceof FlagTreeDataNode) {
				super.setValue(row, col, value);
			} else {
				// A non-node value must be a String. It renames the node already in that row in
				// place, so the change is fired by hand.
				getList().get(row).setNameData((NameData) Name.safeValueOf((String) value));
				fireModelChanged();
			}
			dirty = plainText;
		}

		@Override
		public Object getValue(int row, int col) {
			if (plainText) {
				// Plain-text mode hands the StringField the node's text rather than the node
				// itself.
				return super.getValue(row, col).toString();
			}
			return super.getValue(row, col);
		}

		@Override
		public void removeRows(List<Integer> rows) {
			super.removeRows(rows);
			dirty = plainText;
		}

		@Override
		public LNCellFormat getCellFormat(int row, int col) {
			// Every cell shares this one format, whose editor updateCellEditor swaps between the
			// selection field and a StringField.
			return this.leftFormat;
		}

		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			return this.leftFormat;
		}

		@Override
		protected void setList(List<FlagTreeDataNode> list) {
			// The identity check means only a different list instance replaces the model's data.
			if (getList() != list) {
				super.setList(list);
			}
		}

		@Override
		protected List<FlagTreeDataNode> getList() {
			return super.getList();
		}

		@Override
		protected void fireModelChanged() {
			super.fireModelChanged();
			// Each model change is also announced to the section model as "flagList", which
			// triggers the panel's own refresh listener.
			if (sectionModel != null) {
				sectionModel.firePropertyChange("flagList");
			}

		}

		private void updateCellEditor(boolean plain) {
			if (!plain) {
				// Section mode fills the selection field from the server before installing it as
				// the editor.
				selectionField.initSelectionField(loadFlagList());
				this.leftFormat.setCellEditor(selectionField);
			} else {
				this.leftFormat.setCellEditor(new StringField());
			}
			fireModelChanged();
		}
	}

	private static final class FlagSelectionField extends SimpleTreeSelectionField {
		private FlagSelectionField(FlagTreeDataNode data) {
			super(null, data, true);

			// The popup size is kept in the user's view configuration under this key.
			setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeFalgs",
					getUIScaleContext()));
		}
	}
}
