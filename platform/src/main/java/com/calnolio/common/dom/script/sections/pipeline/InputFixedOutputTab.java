/*
 * Shows two read-only tables of column name and data type: one for the input metadata and one for
 * the output metadata, both read from the section model. The tab listens for changes to either
 * property and rebuilds both tables on any change. kill removes the same listener again, so the
 * model stops calling refresh on a discarded tab.
 */
package com.calnolio.common.dom.script.sections.pipeline;

import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionModel;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionTab;
import com.calnolio.common.dom.script.elements.ColumnMetaData;
import com.calnolio.common.dom.script.elements.DataTypeBuilder;
import com.calnolio.common.dom.script.elements.transformers.TransformerElement;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;

import java.beans.PropertyChangeListener;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.Nullable;

/**
 * Shows the columns an element gets as input and the fixed columns it gives as output.
 */
public class InputFixedOutputTab extends DOMDPSectionTab
{
	private final DOMDPSectionModel model;
	private final DefaultTableModel inputTable = createTableModel();
	private final DefaultTableModel outputTable = createTableModel();
	/**
	 * Kept in one field so that kill can remove the very instance that was registered; a new
	 * lambda would not match it.
	 */
	private final PropertyChangeListener refresh = e -> refresh();


	public InputFixedOutputTab(DOMDPSectionModel model, DOMUIContext uiContext)
	{
		super(UIText.DE("Eingabe/Ausgabe"));
		this.model = model;

		// Each table sits in a scroll pane that fills its panel in both directions.
		FormPanel inputPanel = new FormPanel(UIText.DE("Eingabe"), true);
		inputPanel.add(0, 0, new JScrollPane(new JTable(inputTable)), FormAlignment.BOTH_FILL);
		inputPanel.addColToFillIfSpaceAvailable(0);
		inputPanel.addRowToFillIfSpaceAvailable(0);
		FormPanel outputPanel = new FormPanel(UIText.DE("Ausgabe"), true);
		outputPanel.add(0, 0, new JScrollPane(new JTable(outputTable)), FormAlignment.BOTH_FILL);
		outputPanel.addColToFillIfSpaceAvailable(0);
		outputPanel.addRowToFillIfSpaceAvailable(0);

		// The two panels share the first row in grid cells 0 and 1, and both columns take free
		// width.
		add(0, 0, inputPanel, FormAlignment.BOTH_FILL);
		add(1, 0, outputPanel, FormAlignment.BOTH_FILL);
		addColToFillIfSpaceAvailable(0);
		addColToFillIfSpaceAvailable(1);
		addRowToFillIfSpaceAvailable(0);

		model.getPropertyChangeFacade().addPropertyChangeListener(TransformerElement.TransformerElementEditController.OUTPUT_META_DATA, refresh);
		model.getPropertyChangeFacade().addPropertyChangeListener(TransformerElement.TransformerElementEditController.INPUT_DATA, refresh);
		// Fills the tables once at the start, since the listeners fire only on later changes.
		refresh();
	}


	private static DefaultTableModel createTableModel()
	{
		// Two columns, the column name and the display name of its type; no cell can be edited.
		DefaultTableModel table = new DefaultTableModel(new Object[] {"Spalte", "Datentyp"}, 0)
		{
			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};
		return table;
	}


	private void refresh()
	{
		fill(inputTable, model.get(TransformerElement.TransformerElementEditController.INPUT_DATA));
		fill(outputTable, model.get(TransformerElement.TransformerElementEditController.OUTPUT_META_DATA));
	}


	private static void fill(DefaultTableModel table, @Nullable ColumnMetaData metaData)
	{
		// Clears the rows first, so null metadata leaves an empty table.
		table.setRowCount(0);
		if (metaData != null)
		{
			for (int i = 0; i < metaData.getColumnCount(); i++)
			{
				DataTypeBuilder type = metaData.getDataTypeBuilder(i);
				// A column without a type builder shows an empty type.
				String typeName = type == null ? "" : DisplayDataFormatContextManager.toDisplayString(type.getDataType().getUIName());
				table.addRow(new Object[] {metaData.getColumnName(i), typeName});
			}
		}
	}


	@Override
	protected void kill()
	{
		model.getPropertyChangeFacade().removePropertyChangeListener(TransformerElement.TransformerElementEditController.OUTPUT_META_DATA, refresh);
		model.getPropertyChangeFacade().removePropertyChangeListener(TransformerElement.TransformerElementEditController.INPUT_DATA, refresh);
	}
}
