/*
 * Edits a counter-booking-line transformation configuration in a detail panel section with two
 * list editors. One holds the dimension codes; the other holds dummy configurations with a code
 * and a name. Both models bind to the section model's "transformationList" property, read the
 * inherited transformationConfiguration, and are refreshed together when it changes. Each editor
 * offers an empty row only while its list is empty. Dimension rows cannot be removed, and neither
 * editor can move rows.
 */
package com.calnolio.summa.client.etl.fsa.transformation;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractNotifyPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseLNCellFormatFactory;
import com.calnolio.summa.shared.etl.fsa.transformation.CounterBookingLineTransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.CounterBookingLineTransformationConfiguration.DummyConfiguration;

import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

public class CounterBookingLineDelegate extends TransformationConfigDelegate<CounterBookingLineTransformationConfiguration> {

	private final LNLabel dimensionLabel = LNLabel.createMenuLabel(UIText.DE("Dimension"),	true);
	/**
	 * Null until initDPSection runs.
	 */
	private DimensionListEditorModel dimensionModel;
	private final ListEditor dimensionEditor = new ListEditor();

	private final LNLabel dummyCodeLabel = LNLabel.createMenuLabel(UIText.DE("Dummy-Code"),	true);
	/**
	 * Null until initDPSection runs.
	 */
	private DummyConfigurationListEditorModel dummyModel;
	private final ListEditor dummyEditor = new ListEditor();

	@Override
	public void initDPSection(DPSectionModel dpSectionModel) {
		super.initDPSection(dpSectionModel);

		dimensionModel = new DimensionListEditorModel(dpSectionModel, "transformationList");
		dimensionEditor.setModel(dimensionModel);

		// Both models use the same property name.
		dummyModel = new DummyConfigurationListEditorModel(dpSectionModel, 	"transformationList");
		dummyEditor.setModel(dummyModel);
	}

	@Override
	protected int initTransformationUI(FormLayout transformationFormLayout) {
		// Row moving is switched off for both editors before they are laid out.
		dummyEditor.setMoveAvailable(false);
		dimensionEditor.setMoveAvailable(false);
		int row = 0;
		// The dimension label and editor share a nested panel that fills one outer row, so the
		// layout uses rows 0 to 2 and returns 2.
		InnerFormPanel dimensionPanel = new InnerFormPanel();
		FormLayout dimensionFormLayout = FormLayout.createEmbeddedDefault(dimensionPanel);
		dimensionFormLayout.add(0, 0, dimensionLabel);
		dimensionFormLayout.add(0, 1, dimensionEditor, FormLayout.HORIZONTAL_FILL);

		dummyEditor.setNoElementsText(UIText.DE("Kein Dummy-Code gesetzt."));
		transformationFormLayout.add(0, row, dimensionPanel, FormLayout.HORIZONTAL_FILL);
		row++;
		transformationFormLayout.add(0, row, dummyCodeLabel);
		row++;
		transformationFormLayout.add(0, row, dummyEditor, FormLayout.BOTH_FILL);
		return row;
	}

	@Override
	protected void transformationConfigurationChanged() {
		// Each model is refreshed on its own, between suspend and resume; one that is still null
		// is skipped.
		if (dimensionModel != null) {
			dimensionModel.suspendNotifications();
			dimensionModel.fireModelChanged();
			dimensionModel.resumeNotifications();
		}
		if (dummyModel != null) {
			dummyModel.suspendNotifications();
			dummyModel.fireModelChanged();
			dummyModel.resumeNotifications();
		}
	}

	private class DimensionListEditorModel extends AbstractNotifyPanelModelListEditorModel<String> {

		protected DimensionListEditorModel(
				PanelModel panelModel,
				String propertiesName
		) {
			// A single string column; unlike the dummy model, no column range is passed.
			super(panelModel, LNTableCellType.STRING_CELL_TYPE, propertiesName);
		}
		
		@Override
		protected List<String> getList() {
			return transformationConfiguration == null
					? Collections.emptyList()
							: transformationConfiguration.getDimensionList();
		}

		@Override
		public boolean isRowRemovable(int row) {
			// Dimension rows can never be removed from the editor.
			return false;
		}

		@Override
		public void insertRow(int row, Object model) {
			// The model must be a DimensionContainer; its code is appended at the end whatever the
			// row argument.
			getList().add(((DimensionContainer) model).getCode());
			fireModelChanged();
		}

		@Override
		public Object getValue(int row, int column) {
			// Each row and column shows the configuration's getDimension value, not the list entry
			// at that row.
			return transformationConfiguration.getDimension();
		}

		@Override
		public void setValue(int row, int column, Object value) {
			// Accepts a DimensionContainer, whose code is stored, or a plain String; any other
			// type fails the cast.
			if (value instanceof DimensionContainer) {
				getList().set(row, ((DimensionContainer) value).getCode());
			} else {
				getList().set(row, (String) value);
			}
			fireModelChanged();
		}

		@Override
		public LNCellFormat getCellFormat(int row, int column) {
			// The format depends only on the first entry: an empty list or an empty first code,
			// such as [""], gives the select-dimension format, while ["ACC"] gives the string
			// format.
			if (getList().isEmpty() || StringUtil.isEmpty(getList().get(0))) {
				return FinancialWarehouseLNCellFormatFactory.FORMAT_SELECT_DIMENSION_LEFT
						.cloneFormat();
			} else {
				return FinancialWarehouseLNCellFormatFactory.FORMAT_STRING_LEFT.cloneFormat();
			}
		}

		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			// An empty row uses the select-dimension format, the same one getCellFormat returns
			// while no code is set.
			return FinancialWarehouseLNCellFormatFactory.FORMAT_SELECT_DIMENSION_LEFT
					.cloneFormat();
		}

		@NotNull
		@Override
		public Data getColumnLabel(int column, int row) {
			return UIText.DE("Dimension");
		}

		/**
		 * eine leere Zeile darf nur an erster Stelle auswählbar sein, wenn noch kein Eintrag für
		 * die Dimension gesetzt wurde
		 */
		@Override
		public boolean isEmptyRowAddableAfter(int row) {
			// The row argument is not consulted; only whether the list is empty counts.
			return getList().isEmpty();
		}

	}

	private class DummyConfigurationListEditorModel extends AbstractNotifyPanelModelListEditorModel<DummyConfiguration> {

		private DummyConfigurationListEditorModel(PanelModel panelModel, String propertiesName) {
			super(panelModel, 0, 2, LNTableCellType.STRING_CELL_TYPE, propertiesName);
		}
	
		@Override
		protected List<DummyConfiguration> getList() {
			return transformationConfiguration == null
					? Collections.emptyList()
							: transformationConfiguration.getDummyConfiguration();
		}

		@Override
		public void insertRow(int row, Object model) {
			// The model must be a String; it becomes the code of a new DummyConfiguration appended
			// at the end, whatever the row argument.
			getList().add(new DummyConfiguration((String) model));
			fireModelChanged();
		}

		@Override
		public Object getValue(int row, int column) {
			// Values come from the configuration's getDummyCode and getDummyName rather than from
			// the row's entry; a column above 1 throws.
			switch (column) {
			case 0: 
				return transformationConfiguration.getDummyCode();
			case 1:
				return transformationConfiguration.getDummyName(); 
			default:
				throw new IllegalArgumentException("invalid column index: " + column);
			}
		}

		@Override
		public void setValue(int row, int column, Object value) {
			// Writes go to the entry at the given row; any other column changes nothing, yet the
			// event still fires.
			switch (column) {
			case 0:
				getList().get(row).setDummyCode((String) value); break;
			case 1:
				getList().get(row).setDummyName((String) value); break;
			}
			fireModelChanged();
		}

		@Override
		public LNCellFormat getCellFormat(int row, int column) {
			// Every cell, including the master column of an empty row, gets its own clone of the
			// string format.
			return FinancialWarehouseLNCellFormatFactory.FORMAT_STRING_LEFT
					.cloneFormat();
		}

		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			return FinancialWarehouseLNCellFormatFactory.FORMAT_STRING_LEFT
					.cloneFormat();
		}

		@NotNull
		@Override
		public Data getColumnLabel(int column, int row) {
			// Column 0 is the code and column 1 the name, matching getValue and setValue.
			switch (column) {
			case 0: 
				return UIText.DE("Code");
			case 1: 
				return UIText.DE("Name");
			default: 
				throw new IllegalArgumentException("invalid column index: " + column);		}
		}

		/**
		 * eine leere Zeile darf nur an erster Stelle auswählbar sein, wenn noch kein Eintrag gesetzt wurde
		 */
		@Override
		public boolean isEmptyRowAddableAfter(int row) {
			// As in the dimension model, the row is ignored and only an empty list offers an empty
			// row.
			return getList().isEmpty();
		}
		
	}
}
