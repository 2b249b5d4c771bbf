/*
 * Presents the FixedOutputToInputMapping list as a table with one row per mapping and two columns:
 * the output column and the input column chosen for it. The input cell uses a choice list filled
 * once, in the constructor, from the input metadata the section model holds under INPUT_DATA. Only
 * input-column edits are stored: each edit changes the mapping in place and then sets the whole
 * list back into the panel model under the property. No row can be inserted or removed.
 */
package com.calnolio.common.dom.script.elements.transformers;

import com.calnolio.common.dom.base.detailpanel.DOMDPSectionModel;
import com.calnolio.common.dom.script.elements.ColumnMetaData;
import com.calnolio.common.dom.script.util.InternalScriptUtil;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Edits mappings to fixed output columns, one row each: the output column (by its display name)
 * and the input column chosen for it from the element's input. Edits are written back to the
 * section model under the property.
 */
public class FixedOutputToInputMappingListEditorModel extends AbstractPanelModelListEditorModel<FixedOutputToInputMapping>
{
	public static final int OUTPUT_COLUMN = 0;
	public static final int INPUT_COLUMN = 1;

	private final String property;
	/**
	 * Cloned so that the input cells can get their own cell editor without changing the shared
	 * FORMAT_TRAVERSABLE_LEFT, which the other cells still use.
	 */
	private final LNCellFormat inputFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();


	public FixedOutputToInputMappingListEditorModel(DOMDPSectionModel model, String property)
	{
		// Column 0 (OUTPUT_COLUMN) is the master column, and 2 columns are shown.
		super(model, OUTPUT_COLUMN, 2, LNTableCellType.NO_COPY_PASTE_SUPPORTED, property);
		this.property = property;
		ColumnMetaData input = model.get(TransformerElement.TransformerElementEditController.INPUT_DATA);
		// The choices are the input column names as they are when this model is built; nothing in
		// this class fills the list again.
		inputFormat.setCellEditor(new ListSelectionField<>(new DefaultLNComboBoxModel<>(InternalScriptUtil.getColumnNames(input))));
	}


	/** The heading of the output column. */
	protected Data getOutputColumnHeader()
	{
		return UIText.DE("Ausgabe");
	}


	@Override
	public Object getValue(int row, int col)
	{
		FixedOutputToInputMapping mapping = getList().get(row);
		// The output cell falls back to the column name when there is no display name; the input
		// cell is null while no input column is chosen.
		return col == OUTPUT_COLUMN ? Text.safeValueOf(mapping.getOutputDisplayName()) : mapping.getInputColumn();
	}


	@Override
	public void setValue(int row, int col, Object value)
	{
		if (col == INPUT_COLUMN)
		{
			// Writes to any other column are ignored, and null clears the choice. Setting the list
			// back under the property afterwards is what records the edit in the model.
			getList().get(row).setInputColumn(value == null ? null : value.toString());
			getPanelModel().set(property, getList());
		}
	}


	@NotNull
	@Override
	public LNCellFormat getCellFormat(int row, int col)
	{
		// Only the input cells get the format with the choice list; every other cell uses the
		// plain shared format.
		return col == INPUT_COLUMN ? inputFormat : LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
	}


	@NotNull
	@Override
	public LNCellFormat getCellFormatForMasterColumnInEmptyRow()
	{
		return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
	}


	@NotNull
	@Override
	public Data getColumnLabel(int col, int labelRow)
	{
		return col == OUTPUT_COLUMN ? getOutputColumnHeader() : UIText.DE("Eingabespalte");
	}


	/** The rows are the element's fixed output columns; none are entered here. */
	@Override
	public boolean isMasterColumnValueInsertable(Object value)
	{
		return false;
	}


	@Override
	public void insertRow(int rowPosition, Object value)
	{
		// Never reached through the editor, because isMasterColumnValueInsertable refuses every
		// value.
		throw new IllegalStateException("the rows are the fixed output columns");
	}


	@Override
	public boolean isRowRemovable(int row)
	{
		return false;
	}
}
