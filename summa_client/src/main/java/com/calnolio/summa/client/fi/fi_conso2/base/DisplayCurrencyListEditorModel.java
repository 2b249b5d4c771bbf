package com.calnolio.summa.client.fi.fi_conso2.base;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.DisplayCurrencySelectionField;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

/**
 * List editor model for display currencies.
 */
public class DisplayCurrencyListEditorModel
		extends AbstractPanelModelListEditorModel<DisplayCurrencyTreeDataNode>
{
	/** Cell format for selecting a currency. */
	private static final LNCellFormat leftCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

	/** Cell format for the check box. */
	private static final LNCellFormat centerCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();

	/** This instance's copy of leftCellFormat, holding its own editor. */
	private final LNCellFormat instanceLeftCellFormat = leftCellFormat.cloneFormat();

	/** This instance's copy of centerCellFormat, holding its own editor and renderer. */
	private final LNCellFormat instanceCenterCellFormat = centerCellFormat.cloneFormat();

	/** The cell type for the available display currencies. */
	private static final LNTableCellType availableCurrenciesCellType = new LNTableCellType("availableDisplayCurrencies");

	/**
	 * Creates a new DisplayCurrencyListEditorModel.
	 *
	 * @param model
	 *            the panel model holding the list
	 * @param name
	 *            the name passed on to the list editor model
	 */
	public DisplayCurrencyListEditorModel(@NotNull PanelModel model, final String name)
	{
		// The cell type passed here is also the cell type that AVAILABLE_DISPLAY_CURRENCIES
		// returns.
		super(model, 0, 1, availableCurrenciesCellType, name);

		final DisplayCurrencySelectionField selectionField = DisplayCurrencySelectionField.createWithDefaultDisplayCurrency(false);
		selectionField.initSelectionField();

		// leftCellFormat and centerCellFormat are static and shared by all instances. The editors
		// are set on this instance's own copies, so other instances keep theirs.
		instanceLeftCellFormat.setCellEditor(selectionField);

		final LNCheckBox checkBox = new LNCheckBox();
		instanceCenterCellFormat.setCellEditor(checkBox);
		instanceCenterCellFormat.setCellRenderer(checkBox.getCellRenderer());
	}

	/**
	 * Rejects a currency that is already in the list, compared with equals, so the list holds no
	 * duplicates.
	 */
	public boolean isMasterColumnValueInsertable(final Object value)
	{
		// check if not already available
		return !getList().contains(value);
	}

	@Override
	public void insertRow(final int insertPos, final Object value)
	{
		// Values of any other type are ignored, and no change event is fired.
		if (value instanceof DisplayCurrencyTreeDataNode)
		{
			getList().add(insertPos, (DisplayCurrencyTreeDataNode) value);
			fireModelChanged();
		}
	}

	public boolean isRowRemovable(final int row)
	{
		return true;
	}

	@Override
	public Object getValue(final int row, final int col)
	{
		final ColumnType columnType = ColumnType.forColumnIndex(col);
		return columnType.getValueOf(getList().get(row));
	}

	@Override
	public void setValue(final int row, final int col, final Object value)
	{
		final ColumnType columnType = ColumnType.forColumnIndex(col);
		// Fires a change event only when the column reports that the stored value actually
		// changed.
		if (columnType.setValueInList(getList(), row, value)) fireModelChanged();
	}

	@NotNull
	@Override
	public Data getColumnLabel(final int column, final int row)
	{
		final ColumnType columnType = ColumnType.forColumnIndex(column);
		return columnType.getLabel();
	}

	public LNCellFormat getCellFormat(final int row, final int col)
	{
		final ColumnType columnType = ColumnType.forColumnIndex(col);
		return instanceFormat(columnType.getCellFormat2());
	}

	public LNCellFormat getCellFormatForMasterColumnInEmptyRow()
	{
		return instanceFormat(ColumnType.AVAILABLE_DISPLAY_CURRENCIES.getCellFormat2());
	}

	/**
	 * Maps a shared static cell format to this instance's own copy.
	 */
	private LNCellFormat instanceFormat(final LNCellFormat format)
	{
		if (format == leftCellFormat) return instanceLeftCellFormat;
		if (format == centerCellFormat) return instanceCenterCellFormat;
		return format;
	}


	/**
	 * Defines the technical column names as well as their labels. Implementations provide get/set value in list
	 * methods.
	 */
	private enum ColumnType
	{
		/** The available display currencies. */
		AVAILABLE_DISPLAY_CURRENCIES
				{
					@Override
					Data getLabel()
					{
						return (Data) UIName.DE("Anzeigewährung");
					}

					@Override
					LNCellFormat getCellFormat2()
					{
						return leftCellFormat;
					}

					@Override
					LNTableCellType getCellType()
					{
						return availableCurrenciesCellType;
					}

					@Override
					boolean setValueInList(final List<DisplayCurrencyTreeDataNode> list, final int row,
					                       final Object value)
					{
						// An equal value leaves the list untouched and returns false. A differing
						// value must be a DisplayCurrencyTreeDataNode, or the cast throws.
						if (!list.get(row).equals(value))
						{
							list.set(row, (DisplayCurrencyTreeDataNode) value);
							return true;
						}
						return false;
					}

					@Override
					Object getValueOf(DisplayCurrencyTreeDataNode value)
					{
						return value;
					}
				};

		abstract Data getLabel();

		abstract LNCellFormat getCellFormat2();

		abstract LNTableCellType getCellType();

		abstract boolean setValueInList(List<DisplayCurrencyTreeDataNode> list, int row, Object value);

		abstract Object getValueOf(DisplayCurrencyTreeDataNode value);

		/**
		 * Only column 0 exists. Any other index throws an IllegalArgumentException.
		 */
		static ColumnType forColumnIndex(final int columnIndex)
		{
			try
			{
				switch (columnIndex)
				{
				case 0:
					return AVAILABLE_DISPLAY_CURRENCIES;
				default:
					throw new IllegalArgumentException(
							"snh: count of columns: 1;" + " unexpected columnIndex: " + columnIndex);
				}
			}
			catch (final IllegalArgumentException e)
			{
				throw passThrough(e);
			}
		}
		/**
		 * Returns its argument unchanged, so the exception rethrown is the one created above.
		 */
		private static IllegalArgumentException passThrough(final IllegalArgumentException x)
		{
			return x;
		}
	}
}
