/*
 * Shows a list-editor dialog for picking consolidation-dimension elements. Each element is an
 * organisation element, an accounting area, or free text entered as a user-defined entry. The cell
 * editor is a tree selection field that combines a user-defined placeholder tree with the filtered
 * organisation tree and the accounting-area tree. The list model turns every entered value into a
 * stripped TreeDataNode, wraps typed text in a renamed copy of the placeholder, and shows the bare
 * placeholder as an empty, editable text cell. showDialog returns the chosen views, excluding
 * placeholder entries, plus the state of the partner checkbox.
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.group;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidator;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.base.NewMultipleElementDialogCreator;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.MultipleTreeDataViewModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.datamodel.OrganisationElementDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NewConsolidationDimensionElementDialogCreator extends NewMultipleElementDialogCreator<IdentifiableView> {

	/**
	 * Keys of the ResultMap returned by showDialog.
	 */
	public enum Key {
		IDENTIFIABLE_VIEWS,
		PARTNER_CHECKBOX_SELECTED
	}

	/**
	 * Shared placeholder node for user-defined entries. It is the root of its own tree in the
	 * selection field, and typed names are stored on stripped copies of it.
	 */
	private static final TreeDataNode USER_DEFINED_NODE = new TreeDataNode((NameData) UIName.DE("Benutzerdefiniert"), null);

	static {
		// Gives the placeholder the bold folder row format in the selection tree.
		USER_DEFINED_NODE.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
	}
	
	private final LNCheckBox partnerCheckBox;

	public static ResultMap<Key> showDialog(@NotNull final UIContext uiContext, @Nullable List<IdentifiableView> oldDimensionElementList) {
		final NewConsolidationDimensionElementDialogCreator list = new NewConsolidationDimensionElementDialogCreator(uiContext);
		if (oldDimensionElementList != null) {
			list.setInputList(oldDimensionElementList);
		}
		final XOKCancelDialog dialog = list.getBuilder(uiContext).create();
		dialog.show();
		// Both values are set whether or not the dialog was canceled; callers must check the
		// cancel flag.
		final ResultMap<Key> result = new ResultMap<>(dialog.isCanceled());
		result.set(Key.IDENTIFIABLE_VIEWS, list.getInputList());
		result.set(Key.PARTNER_CHECKBOX_SELECTED, list.isPartnerCheckboxSelected());
		return result;
	}

	private NewConsolidationDimensionElementDialogCreator(UIContext uiContext) {
		super(uiContext, ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT.getLabelName());
		partnerCheckBox = new LNCheckBox(UIText.DE("Partner automatisch erzeugen und zuordnen"), false);
	}
	
	private boolean isPartnerCheckboxSelected() { return partnerCheckBox.isSelected(); }

	@Nullable
	@Override
	public HelpID getHelpID() {
		return HelpID.create("ConsolidationDimensionElementDPSection");
	}

	@Override
	public List<IdentifiableView> getInputList() {
		// Removes every entry that Util.equals finds equal to the placeholder before returning the
		// list.
		return super.getInputList().stream().filter(view -> !Util.equals(view, USER_DEFINED_NODE)).collect(Collectors.toList());
	}

	@Override
	protected LNCellEditor createCellEditor() {
		return new ElementSelectionField();
	}

	@Override
	protected boolean isValueValid(Object value) {
		// The placeholder itself is accepted even though it names no real element.
		if (isUserDefinedNode(value)) {
			return true;
		}
		if (value instanceof IdentifiableView) {
			final IdentifiableView identifiableView = (IdentifiableView)value;
			// Folder nodes of the organisation and accounting-area trees are rejected, judged by
			// the suffix of the delegate class name.
			return !identifiableView.getDelegateClass().endsWith("OrganisationFolder") && !identifiableView.getDelegateClass().endsWith("AccountingAreaFolder");
		}
		// Anything else is treated as typed text and is valid only if non-blank after trimming; a
		// non-String throws ClassCastException.
		return StringUtil.trimToNull((String)value) != null;
	}

	@NotNull
	@Override
	protected Data getListEditorLabelText() {
		return UIText.DE("Name:");
	}

	@Override
	protected void addAdditionalUIComponent(int baseY) {
		// Puts the partner checkbox in the row at baseY, spanning three columns.
		getFormPanel().add(0, baseY, 3, 1, partnerCheckBox, FormAlignment.HORIZONTAL_FILL);
	}

	@Override
	protected ListEditorModel createListEditorModel(List<IdentifiableView> list) {
		return new ElementListEditorModel(list, getListEditorColumnLabel(), getCellFormat(), LNTableCellType.createUnique());
	}
	
	/**
	 * Only TreeDataNode values are compared with the placeholder; any other type is never treated
	 * as user-defined.
	 */
	private static boolean isUserDefinedNode(Object value) {
		if (value instanceof TreeDataNode) {
			return Util.equals(value, USER_DEFINED_NODE);
		}
		return false;
	}

	/**
	 * Tree selection editor over three trees, each rooted at its model's root: the placeholder
	 * tree, the filtered organisation elements, and the accounting areas.
	 */
	private static class ElementSelectionField extends TreeSelectionField {
		private ElementSelectionField() {
			DefaultTreeSelectionFieldModel model = new DefaultTreeSelectionFieldModel();
			// selectionValidator is already set here, because Java runs instance field
			// initialisers right after the superclass constructor and before this body.
			model.setSelectionValidator(selectionValidator);
			final MultipleTreeDataViewModel mdvm = new MultipleTreeDataViewModel();
			final OrganisationElementDataModel filteredOrganisationDataModel = DimensionAccess.getInstance().getFilteredOrganisationElementDataModel();
			final AccountingAreaDataModel accountingAreaDataModel = DimensionAccess.getInstance().getAccountingAreaDataModel();
			mdvm.addTreeDataModel(new TreeDataModel(new DataModelGeneratorParameter(), USER_DEFINED_NODE), USER_DEFINED_NODE);
			mdvm.addTreeDataModel(filteredOrganisationDataModel, filteredOrganisationDataModel.getRoot());
			mdvm.addTreeDataModel(accountingAreaDataModel, accountingAreaDataModel.getRoot());
			model.add(mdvm, null, mdvm, new NodeFormatModel(), null, UIText.GLOBAL("NO_TITLE"), Symbol.NIL, UIText.NIL, false);
			setTreeSelectionFieldModel(model);
			setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeConsolidatables", uiScaleContext));
		}

		/**
		 * Blocks picking the root (a node without a parent) of the organisation or accounting-area
		 * tree by throwing SelectionException. Empty paths, non-TreeDataNode objects and the
		 * placeholder root pass.
		 */
		private final TreeSelectionValidator selectionValidator = selection -> {
			final TreePath treePath = selection.getTreePath();
			if (treePath != null) {
				final Object userObject = treePath.getLastPathComponent();
				if (userObject instanceof TreeDataNode && !isUserDefinedNode(userObject)) {
					final TreeDataNode node = (TreeDataNode)userObject;
					if (node.getParent() == null) {
						throw new SelectionException(UIText.DE("Bitte w\u00e4hlen Sie ein Organisationselement oder einen Buchungskreis!"));
					}
				}
			}
		};
	}

	/**
	 * List model that shows the bare placeholder as an editable empty text cell and stores every
	 * value as a stripped TreeDataNode without a symbol.
	 */
	private class ElementListEditorModel extends MultipleElementListEditorModel {
		private final LNCellFormat traversableFormat;

		private ElementListEditorModel(List<IdentifiableView> list, @NotNull Data masterColumnName, LNCellFormat masterCellFormat, LNTableCellType masterValueIdentityStrategy) {
			super(list, masterColumnName, masterCellFormat, masterValueIdentityStrategy);
			// Works on a clone of the factory format before giving it its own editor.
			traversableFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
			traversableFormat.setCellEditor(new StringField() {
				@Override
				public void setValue(Object value) {
					// The placeholder is edited as an empty string instead of its label.
					super.setValue(isUserDefinedNode(value) ? "" : value);
				}
			});
		}

		@Override
		public Object getValue(int rowIndex, int columnIndex) {
			final Object value = super.getValue(rowIndex, columnIndex);
			// The placeholder shows as an empty cell rather than its label.
			if (isUserDefinedNode(value)) {
				return "";
			}
			return value;
		}

		@Override
		public LNCellFormat getCellFormat(int rowIndex, int columnIndex) {
			// Assumes each row holds an IdentifiableView; only placeholder rows get the
			// text-editing format.
			final IdentifiableView node = (IdentifiableView) getList().get(rowIndex);
			if (isUserDefinedNode(node)) {
				return traversableFormat;
			}
			return super.getCellFormat(rowIndex, columnIndex);
		}

		@Override
		public void insertRow(int row, Object value) {
			// Assumes a TreeDataNode, so any other type throws ClassCastException; a stripped copy
			// with its symbol cleared is inserted.
			TreeDataNode node = ((TreeDataNode)value).stripToTreeDataNode();
			node.setSymbol(Symbol.NIL);
			super.insertRow(row, node);
		}

        @Override
        public boolean isMasterColumnValueInsertable(Object value) {
            return true;
        }

		@Override
		public void setValue(int rowIndex, int columnIndex, Object value) {
			// Typed text becomes a stripped copy of the placeholder renamed through
			// Name.safeValueOf; for example, typing North stores a TreeDataNode named North,
			// shaped like a picked node.
			if (value instanceof String) {
				TreeDataNode newNode = USER_DEFINED_NODE.stripToTreeDataNode();
				newNode.setNameData(Name.safeValueOf((String)value));
				super.setValue(rowIndex, columnIndex, newNode);
			} else if (value instanceof TreeDataNode) {
				TreeDataNode node = ((TreeDataNode)value).stripToTreeDataNode();
				node.setSymbol(Symbol.NIL);
				super.setValue(rowIndex, columnIndex, node);
			} else {
				// A null value fails here in getClass() with a NullPointerException.
				throw new IllegalArgumentException("snh: unexpected type " + value.getClass().getName());
			}
		}
	}
}
