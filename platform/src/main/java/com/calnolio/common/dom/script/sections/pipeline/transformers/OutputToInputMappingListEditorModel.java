package com.calnolio.common.dom.script.sections.pipeline.transformers;

import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionModel;
import com.calnolio.common.dom.script.elements.transformers.OutputToInputMapping;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Edits the mappings of a transformer's output columns, one row each: the output column, whether
 * the value comes from an input column, the input column and the fixed value. The rows follow the
 * output columns, so none are added or removed here. Every edit is written back to the section
 * model under the property.
 */
public abstract class OutputToInputMappingListEditorModel extends AbstractPanelModelListEditorModel<OutputToInputMapping>
{
	public static final int OUTPUT_COLUMN = 0;
	public static final int USE_INPUT_COLUMN = 1;
	public static final int INPUT_COLUMN = 2;
	public static final int FIXED_VALUE = 3;

	private final DOMUIContext uiContext;
	private final String property;


	protected OutputToInputMappingListEditorModel(DOMUIContext uiContext, DOMDPSectionModel model, String property,
			LNTableCellType masterCellType)
	{
		super(model, OUTPUT_COLUMN, 4, masterCellType, property);
		this.uiContext = uiContext;
		this.property = property;
	}

	/** Public: the mapping is shown again when the columns it maps change outside the model. */
	@Override
	public void fireModelChanged()
	{
		super.fireModelChanged();
	}


	public DOMUIContext getUIContext()
	{
		return uiContext;
	}


	/** The format of the input column cells (e.g. with a field to choose the column). */
	protected abstract LNCellFormat getInputFormat();


	protected abstract Data getOutputColumnLabelName();


	protected abstract Data getInputColumnLabelName();


	/** The format of the fixed value cell of the mapping. */
	protected LNCellFormat getValueFormat(OutputToInputMapping mapping, boolean selected)
	{
		return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
	}


	@Override
	public Object getValue(int row, int col)
	{
		OutputToInputMapping mapping = getList().get(row);
		switch (col)
		{
			case OUTPUT_COLUMN:
				return mapping.getOutputColumn();
			case USE_INPUT_COLUMN:
				return mapping.isUseInputColumn();
			case INPUT_COLUMN:
				return mapping.getInputColumn();
			default:
				return mapping.getFixedValue();
		}
	}


	@Override
	public void setValue(int row, int col, Object value)
	{
		OutputToInputMapping mapping = getList().get(row);
		switch (col)
		{
			case USE_INPUT_COLUMN:
				mapping.setUseInputColumn(Boolean.TRUE.equals(value));
				break;
			case INPUT_COLUMN:
				mapping.setInputColumn(value == null ? null : value.toString());
				break;
			case FIXED_VALUE:
				mapping.setFixedValue(toFixedValue(mapping, value));
				break;
			default:
				// the output column is given by the element
				return;
		}
		getPanelModel().set(property, getList());
	}


	/** The entered value as a value of the mapping's type (text entered is converted). */
	@SuppressWarnings("rawtypes")
	private static Data toFixedValue(OutputToInputMapping mapping, Object value)
	{
		Data current = mapping.getFixedValue();
		Data entered = value instanceof Data ? (Data) value : Text.valueOf(value == null ? null : value.toString());
		return current == null ? entered : current.getDataType().convert(entered);
	}


	@NotNull
	@Override
	public LNCellFormat getCellFormat(int row, int col)
	{
		switch (col)
		{
			case INPUT_COLUMN:
				return getInputFormat();
			case FIXED_VALUE:
				return getValueFormat(getList().get(row), false);
			default:
				return LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT;
		}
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
		switch (col)
		{
			case OUTPUT_COLUMN:
				return getOutputColumnLabelName();
			case USE_INPUT_COLUMN:
				return UIText.DE("Eingabespalte verwenden");
			case INPUT_COLUMN:
				return getInputColumnLabelName();
			default:
				return UIText.DE("Fester Wert");
		}
	}


	@Override
	public boolean isMasterColumnValueInsertable(Object value)
	{
		return false;
	}


	@Override
	public void insertRow(int rowPosition, Object value)
	{
		throw new IllegalStateException("the rows follow the output columns");
	}


	@Override
	public boolean isRowRemovable(int row)
	{
		return false;
	}
}
