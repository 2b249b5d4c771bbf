/*
 * Edits an adjust-posting transformation configuration in a detail panel section: a menu label
 * above a list editor of header value lines, each with a dimension, a code and a name.
 * initDPSection binds the list editor model to the section model's "transformationList" property.
 * The model reads and writes the inherited transformationConfiguration.
 * transformationConfigurationChanged refreshes the editor when that configuration changes and does
 * nothing before initDPSection has created the model.
 */
package com.calnolio.summa.client.etl.fsa.transformation;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractNotifyPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseLNCellFormatFactory;
import com.calnolio.summa.shared.etl.fsa.transformation.AdjustPostingTransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.AdjustPostingTransformationConfiguration.HeaderValueLine;
import com.calnolio.summa.shared.etl.fsa.transformation.BundleDimensionType;

import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class AdjustPostingDelegate extends TransformationConfigDelegate<AdjustPostingTransformationConfiguration> {

	/**
	 * One shared cell type serves as the model's constructor cell type and as the type of column
	 * 0.
	 */
	private static final LNTableCellType bundleDimensionCellType = new LNTableCellType("BundleDimensionType");

	private final LNLabel headerLabel = LNLabel
			.createMenuLabel(UIText.DE("Anpassungen im Belegkopf"), true);
	/**
	 * Null until initDPSection runs.
	 */
	private HeaderValueListEditorModel headerModel;
	private final ListEditor listEditor = new ListEditor();

	@Override
	public void initDPSection(DPSectionModel dpSectionModel) {
		super.initDPSection(dpSectionModel);

		// The model is bound to the panel model property "transformationList".
		headerModel = new HeaderValueListEditorModel(dpSectionModel, "transformationList");
		listEditor.setModel(headerModel);
	}

	@Override
	protected int initTransformationUI(FormLayout transformationFormLayout) {
		// The label goes in row 0 and the editor in row 1; the method returns 1, the row of the
		// last component added.
		int row = 0;
		transformationFormLayout.add(0, row, headerLabel);
		row++;
		transformationFormLayout.add(0, row, listEditor, FormLayout.BOTH_FILL);
		return row;
	}

	@Override
	protected void transformationConfigurationChanged() {
		if (headerModel != null) {
			// The refresh runs between suspendNotifications and resumeNotifications.
			headerModel.suspendNotifications();
			headerModel.fireModelChanged();
			headerModel.resumeNotifications();
		}
	}


	private class HeaderValueListEditorModel extends AbstractNotifyPanelModelListEditorModel<HeaderValueLine> {

		private HeaderValueListEditorModel(PanelModel panelModel, String propertiesName) {
			super(panelModel, 0, 3, bundleDimensionCellType, propertiesName);
		}
		
		@Override
		protected List<HeaderValueLine> getList() {
			// Without a configuration the editor sees an immutable empty list and shows no rows.
			return transformationConfiguration == null
					? Collections.emptyList()
							: transformationConfiguration.getHeaderValueList();
		}

		@Override
		public void insertRow(int row, Object model) {
			// The inserted model must be a BundleDimensionType; the configuration adds the line at
			// the given row, so a configuration must be set.
			transformationConfiguration.addHeaderValueLine(row, (BundleDimensionType) model);
		}

		@Override
		public Object getValue(int row, int column) {
			// Columns 0, 1 and 2 map to dimension, code and name; any other index throws.
			HeaderValueLine headerValueLine = getHeaderValueLine(row);
			switch (column) {
			case 0: return headerValueLine.getDimension();
			case 1: return headerValueLine.getCode(); 
			case 2: return headerValueLine.getName(); 
			default:
				throw new IllegalArgumentException("invalid column index: " + column);
			}
		}

		@Override
		public void setValue(int row, int column, Object value) {
			HeaderValueLine headerValueLine = getHeaderValueLine(row);
			// An unknown column changes nothing, but fireModelChanged still runs.
			switch (column) {
			case 0: headerValueLine.setDimension((BundleDimensionType) value); break;
			case 1: headerValueLine.setCode((String) value); break;
			case 2: headerValueLine.setName((String) value); break;
			}
			fireModelChanged();
		}

		@Override
		public LNCellFormat getCellFormat(int row, int column) {
			// The dimension column gets a cloned bundle-dimension format; the code and name
			// columns get the FORMAT_STRING_LEFT instance itself.
			if (column == 0) {
				return FinancialWarehouseLNCellFormatFactory.FORMAT_BUNDLE_DIMENSION_LEFT
						.cloneFormat();
			} else {
				return FinancialWarehouseLNCellFormatFactory.FORMAT_STRING_LEFT;
			}
		}

		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			// An empty row shows its master column with the same cloned bundle-dimension format as
			// column 0.
			return FinancialWarehouseLNCellFormatFactory.FORMAT_BUNDLE_DIMENSION_LEFT
					.cloneFormat();
		}

		@Override
		public LNTableCellType getCellType(int row, int column) {
			// Column 0 uses the bundle dimension cell type; every other column edits a string.
			if (column == 0) {
				return bundleDimensionCellType;
			} else {
				return LNTableCellType.STRING_CELL_TYPE;
			}
		}

		@NotNull
		@Override
		public Data getColumnLabel(int column, int row) {
			// The labels match the column mapping in getValue, and other indexes throw.
			switch (column) {
				case 0: 
					return UIText.DE("Dimension");
				case 1: 
					return UIText.DE("Code");
				case 2: 
					return UIText.DE("Name");
				default: 
					throw new IllegalArgumentException("invalid column index: " + column);		}
		}
		
		private HeaderValueLine getHeaderValueLine(int row) {
			// Indexes the configuration's header list directly; a row outside the list throws an
			// IndexOutOfBoundsException.
			return transformationConfiguration.getHeaderValueList().get(row);
		}

	}
	

}
