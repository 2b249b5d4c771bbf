/*
 * Combines a ListEditor over the mapping model, with adding, removing and moving turned off, with
 * a read-only overview table below it and an optional caption above it. Subclasses supply the
 * caption text, the input metadata and the mappings. syncWithSimpleTableReport reads them,
 * rebuilds the overview from scratch and sets the model on the editor again. The panel registers
 * no listeners itself, so that call is what brings the display up to date.
 */
package com.calnolio.common.dom.script.sections.pipeline.transformers;

import com.calnolio.common.dom.script.elements.ColumnMetaData;
import com.calnolio.common.dom.script.elements.transformers.OutputToInputMapping;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.Nullable;

/**
 * The editor of a transformer's mappings, with an overview below it that shows for every output
 * column where its value comes from and marks input columns the input doesn't have.
 */
public abstract class OutputToInputMappingPanel extends JPanel
{
	/** Where the overview's column headings are shown. */
	public enum HeaderOrientation
	{
		NONE, TOP
	}

	private final AbstractListEditorModel<? extends OutputToInputMapping> model;
	private final ListEditor editor;
	private final HeaderOrientation headerOrientation;
	/**
	 * Three columns: the output column, the source of its value, and a problem note that stays
	 * empty when the mapping has no problem.
	 */
	private final DefaultTableModel overview = new DefaultTableModel(new Object[] {"Ausgabe", "Quelle", ""}, 0)
	{
		@Override
		public boolean isCellEditable(int row, int column)
		{
			return false;
		}
	};
	@Nullable
	private final LNLabel headline;


	/**
	 * @param showHeadline whether {@link #getHeadline()} is shown above the editor
	 */
	protected OutputToInputMappingPanel(AbstractListEditorModel<? extends OutputToInputMapping> model, boolean showHeadline,
			HeaderOrientation headerOrientation)
	{
		super(new BorderLayout());
		this.model = model;
		this.headerOrientation = headerOrientation;
		editor = new ListEditor(model);
		// The rows follow the output columns, so the editor offers no way to add, remove or
		// reorder them.
		editor.setAddAndRemoveAvailable(false);
		editor.setMoveAvailable(false);
		add(editor, BorderLayout.CENTER);

		JTable overviewTable = new JTable(overview);
		if (headerOrientation == HeaderOrientation.NONE)
		{
			// With NONE the overview shows no headings at all.
			overviewTable.setTableHeader(null);
		}
		add(new JScrollPane(overviewTable), BorderLayout.SOUTH);
		// The caption starts empty; each sync sets its text from getHeadline.
		headline = showHeadline ? LNLabel.createCaption(Text.NIL) : null;
		if (headline != null)
		{
			add(headline, BorderLayout.NORTH);
		}
	}


	protected abstract Data getHeadline();


	@Nullable
	protected abstract ColumnMetaData getInputMetaData();


	protected abstract List<? extends OutputToInputMapping> getOutputToInputMappingList();


	public HeaderOrientation getHeaderOrientation()
	{
		return headerOrientation;
	}


	/** Shows the current mappings again, in the editor and in the overview. */
	public void syncWithSimpleTableReport()
	{
		if (headline != null)
		{
			headline.setText(getHeadline());
		}
		ColumnMetaData input = getInputMetaData();
		overview.setRowCount(0);
		List<? extends OutputToInputMapping> mappings = getOutputToInputMappingList();
		// A null list leaves the overview empty.
		if (mappings != null)
		{
			for (OutputToInputMapping mapping : mappings)
			{
				String source;
				String problem = "";
				if (mapping.isUseInputColumn())
				{
					// A null and an empty input column both become "", so the checks below treat
					// them alike.
					source = StringUtil.isEmpty(mapping.getInputColumn()) ? "" : mapping.getInputColumn();
					if (source.isEmpty())
					{
						problem = "keine Eingabespalte";
					}
					else if (input != null && !input.containsColumnName(source))
					{
						problem = "Eingabespalte fehlt";
					}
				}
				else
				{
					// A fixed value is shown in its display form, and no problem is checked for
					// it.
					source = DisplayDataFormatContextManager.toDisplayString(mapping.getFixedValue());
				}
				overview.addRow(new Object[] {mapping.getOutputColumn(), source, problem});
			}
		}
		// shows the mapping anew
		editor.setModel(model);
	}
}
