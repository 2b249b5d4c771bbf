package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.combobox.SelectionFieldValidator;
import com.calnolio.lisa.widgets.combobox.SimpleTreeSelectionField;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

/**
 * Specific selection field for choosing the set of consolidation circles.
 * 
 */
public class ConsolidationCircleSelectionField extends SimpleTreeSelectionField {

	/**
	 * One root node shared by all instances, built once when the class is loaded.
	 */
	private static final TreeDataNode ROOT_NODE;

	static {
		ROOT_NODE = new TreeDataNode(UIName.DE("Konsolidierungskreise"), null); //$NON-NLS-1$
		ROOT_NODE.setSymbol(Symbol.TRIANGLE_RED_16);
		ROOT_NODE.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
	}

	/**
	 * Creates a new {@link com.calnolio.lisa.widgets.combobox.TreeSelectionField} with the given tree selection
	 * field validator.
	 *
	 * @param treeSelectionFieldValidator a given
	 *                                    {@link SelectionFieldValidator}.
	 */
	public ConsolidationCircleSelectionField(final SelectionFieldValidator treeSelectionFieldValidator) {
		// The field receives the result of stripToTreeDataNode, not the shared static node.
		super(treeSelectionFieldValidator, ROOT_NODE.stripToTreeDataNode());

		// The popup size is stored under this key, so every field using the same key shares the
		// remembered size.
		setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizePartnerCodes", getUIScaleContext())); //$NON-NLS-1$
	}

}
