/*
 * Edits one adjust booking line transformation in a detail section. Three fields write the base
 * dimension, its data type and the target dimension into the current configuration, and a list
 * editor shows and edits its matching lines. A field edit reaches the configuration only when the
 * value really differs, and fireConfigurationChanged then reports it.
 * transformationConfigurationChanged works the other way, filling the fields and reloading the
 * lines from the configuration, or clearing them when there is none. The list editor model exists
 * only after initDPSection.
 */
package com.calnolio.summa.client.etl.fsa.transformation;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractNotifyPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseLNCellFormatFactory;
import com.calnolio.summa.shared.etl.fsa.transformation.AdjustBookingLineTransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.AdjustBookingLineTransformationConfiguration.AdjustBookingMatchingTransformationLine;
import com.calnolio.summa.shared.etl.fsa.transformation.DataType;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Edits an "adjust booking line" transformation: the value of the base dimension is looked up in
 * the matching lines (from/to, compared as the data type says), and the first match sets the
 * target dimension to the line's destination.
 */
public class AdjustBookingLineDelegate extends TransformationConfigDelegate<AdjustBookingLineTransformationConfiguration> {

	private final StringField baseDimensionField = new StringField();
	private final ListSelectionField<DataType> dataTypeField = new ListSelectionField<>(new DefaultLNComboBoxModel<>(DataType.values()));
	private final StringField targetDimensionField = new StringField();
	/**
	 * Created in initDPSection and null before that, which refreshMatchingLines checks.
	 */
	private MatchingLineListEditorModel matchingModel;
	private final ListEditor matchingEditor = new ListEditor();

	@Override
	public void initDPSection(DPSectionModel dpSectionModel) {
		super.initDPSection(dpSectionModel);
		// The model is bound to the section model under the properties name "transformationList";
		// this is the only place the editor gets its model.
		matchingModel = new MatchingLineListEditorModel(dpSectionModel, "transformationList");
		matchingEditor.setModel(matchingModel);
	}

	@Override
	protected int initTransformationUI(FormLayout transformationFormLayout) {
		// Each label takes its own row above its field, so the eight widgets fill rows 0 to 7 of
		// column 0; the return value 7 is the last row used, not a count.
		int row = 0;
		transformationFormLayout.add(0, row++, LNLabel.createMenuLabel(UIText.DE("Ausgangsdimension"), true));
		transformationFormLayout.add(0, row++, baseDimensionField, FormLayout.HORIZONTAL_FILL);
		transformationFormLayout.add(0, row++, LNLabel.createMenuLabel(UIText.DE("Datentyp"), true));
		transformationFormLayout.add(0, row++, dataTypeField, FormLayout.WEST);
		transformationFormLayout.add(0, row++, LNLabel.createMenuLabel(UIText.DE("Zieldimension"), true));
		transformationFormLayout.add(0, row++, targetDimensionField, FormLayout.HORIZONTAL_FILL);
		transformationFormLayout.add(0, row++, LNLabel.createMenuLabel(UIText.DE("Zuordnungen"), true));
		transformationFormLayout.add(0, row, matchingEditor, FormLayout.BOTH_FILL);

		// Pressing Enter and losing focus both commit the base dimension; when both happen, the
		// second call finds the value already taken and fires nothing.
		baseDimensionField.addActionListener(e -> takeBaseDimension());
		baseDimensionField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				takeBaseDimension();
			}
		});
		// The target dimension commits the same way as the base dimension.
		targetDimensionField.addActionListener(e -> takeTargetDimension());
		targetDimensionField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				takeTargetDimension();
			}
		});
		// Selecting the type the configuration already holds does nothing, so setting the
		// selection from the configuration causes no change even if it raises an action event; a
		// real change also reloads the matching lines.
		dataTypeField.addActionListener(e -> {
			Object selected = dataTypeField.getSelectedItem();
			if (transformationConfiguration != null && selected instanceof DataType
					&& selected != transformationConfiguration.getBaseDimensionDataType()) {
				transformationConfiguration.setBaseDimensionDataType((DataType) selected);
				fireConfigurationChanged();
				refreshMatchingLines();
			}
		});
		return row;
	}

	private void takeBaseDimension() {
		// Without a configuration, typing does nothing; an equal value, null included through
		// Objects.equals, does not count as a change.
		if (transformationConfiguration != null && !Objects.equals(baseDimensionField.getStringValue(), transformationConfiguration.getBaseDimension())) {
			transformationConfiguration.setBaseDimension(baseDimensionField.getStringValue());
			fireConfigurationChanged();
		}
	}

	private void takeTargetDimension() {
		if (transformationConfiguration != null && !Objects.equals(targetDimensionField.getStringValue(), transformationConfiguration.getTargetDimension())) {
			transformationConfiguration.setTargetDimension(targetDimensionField.getStringValue());
			fireConfigurationChanged();
		}
	}

	@Override
	protected void transformationConfigurationChanged() {
		// A missing configuration or a null dimension shows as an empty field, and no data type is
		// selected when there is no configuration.
		baseDimensionField.setStringValue(transformationConfiguration == null ? "" : Objects.toString(transformationConfiguration.getBaseDimension(), ""));
		targetDimensionField.setStringValue(transformationConfiguration == null ? "" : Objects.toString(transformationConfiguration.getTargetDimension(), ""));
		dataTypeField.setSelectedItem(transformationConfiguration == null ? null : transformationConfiguration.getBaseDimensionDataType());
		refreshMatchingLines();
	}

	private void refreshMatchingLines() {
		// Showing other lines is no change of the section model.
		if (matchingModel != null) {
			// Before initDPSection there is no model to reload; resuming afterwards turns
			// notifications back on for the user's own edits.
			matchingModel.suspendNotifications();
			matchingModel.fireModelChanged();
			matchingModel.resumeNotifications();
		}
	}

	/** The matching lines: from, to, destination code, destination name. */
	private class MatchingLineListEditorModel extends AbstractNotifyPanelModelListEditorModel<AdjustBookingMatchingTransformationLine> {

		private MatchingLineListEditorModel(PanelModel panelModel, String propertiesName) {
			super(panelModel, 0, 4, LNTableCellType.STRING_CELL_TYPE, propertiesName);
		}

		@Override
		protected List<AdjustBookingMatchingTransformationLine> getList() {
			// With no configuration the editor shows no rows; otherwise it works on the list the
			// configuration returns.
			return transformationConfiguration == null
					? Collections.emptyList()
					: transformationConfiguration.getMatchingTransformationLineList();
		}

		/** The value typed into the empty row is the from value of the new line. */
		@Override
		public void insertRow(int row, Object value) {
			// Needs a loaded configuration, since it adds to it directly; the new line goes in at
			// the given row.
			transformationConfiguration.addAdjustBookingMatchingTransformationLine(row, (String) value);
			fireModelChanged();
		}

		@Override
		public Object getValue(int row, int column) {
			// Columns 0 and 1 show the internal from and to values, while setValue writes through
			// setFrom and setTo; any column beyond 3 throws.
			AdjustBookingMatchingTransformationLine line = getList().get(row);
			switch (column) {
				case 0: return line.getInternalFrom();
				case 1: return line.getInternalTo();
				case 2: return line.getDestinationCode();
				case 3: return line.getDestinationName();
				default: throw new IllegalArgumentException("invalid column index: " + column);
			}
		}

		@Override
		public void setValue(int row, int column, Object value) {
			AdjustBookingMatchingTransformationLine line = getList().get(row);
			switch (column) {
				case 0: line.setFrom((String) value); break;
				case 1: line.setTo((String) value); break;
				case 2: line.setDestinationCode((String) value); break;
				case 3: line.setDestinationName((String) value); break;
				default: throw new IllegalArgumentException("invalid column index: " + column);
			}
			// Notifications are on here, unlike in refreshMatchingLines, so inserting a line or
			// editing a cell counts as a change of the section model.
			fireModelChanged();
		}

		@Override
		public LNCellFormat getCellFormat(int row, int column) {
			// Every cell, and the from cell of the empty row, is plain left-aligned text.
			return FinancialWarehouseLNCellFormatFactory.FORMAT_STRING_LEFT;
		}

		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			return FinancialWarehouseLNCellFormatFactory.FORMAT_STRING_LEFT;
		}

		@NotNull
		@Override
		public Data getColumnLabel(int column, int row) {
			// Labels depend only on the column; the row is ignored.
			switch (column) {
				case 0: return UIText.DE("Von");
				case 1: return UIText.DE("Bis");
				case 2: return UIText.DE("Zielcode");
				case 3: return UIText.DE("Zielname");
				default: throw new IllegalArgumentException("invalid column index: " + column);
			}
		}
	}
}
