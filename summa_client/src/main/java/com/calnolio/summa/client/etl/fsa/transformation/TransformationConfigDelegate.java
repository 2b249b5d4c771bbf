/*
 * An abstract panel for editing a TransformationConfiguration: the subclass fills the top rows
 * through initTransformationUI, and initUI appends two filter list editors and a concatenation
 * choice below them. Calls go in a set order: initDPSection binds both list models to the section
 * model, initUI lays out and wires the combo box, and setTransformationConfiguration swaps the
 * shown configuration. The list models read the shared transformationConfiguration field each time
 * they need rows, so they follow every swap without being rebuilt. Edits land directly in the
 * configuration's lists or concatenation, and the section model then hears of them as a change of
 * one property.
 */
package com.calnolio.summa.client.etl.fsa.transformation;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractNotifyPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseLNCellFormatFactory;
import com.calnolio.summa.shared.etl.fsa.transformation.DataType;
import com.calnolio.summa.shared.etl.fsa.transformation.FilterConcatenation;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationFilterLine;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Edits one kind of transformation configuration: the part of its own (laid out by the subclass)
 * and, below it, the filters every configuration has (filters on posting lines and on postings,
 * joined by AND or OR). All editors write into the configuration and tell the section model of it
 * under "transformationList".
 */
public abstract class TransformationConfigDelegate<T extends TransformationConfiguration> extends InnerFormPanel {

	/**
	 * The same property name is passed to both list models and fired by fireConfigurationChanged,
	 * so every kind of edit is reported under one key.
	 */
	private static final String TRANSFORMATION_LIST = "transformationList";

	/** The configuration shown; null until one is set. */
	protected T transformationConfiguration;

	/**
	 * Null until initDPSection runs, and fireConfigurationChanged checks for that.
	 */
	private DPSectionModel dpSectionModel;
	/**
	 * Both models stay null until initDPSection, and refreshWithoutNotification skips a null
	 * model, so a configuration can be set before the section is bound.
	 */
	private FilterListEditorModel postingLineFilterModel;
	private FilterListEditorModel postingFilterModel;
	/**
	 * The editors exist from construction, so initUI can place them whether or not their models
	 * are set yet.
	 */
	private final ListEditor postingLineFilterEditor = new ListEditor();
	private final ListEditor postingFilterEditor = new ListEditor();
	/**
	 * Offers every FilterConcatenation constant.
	 */
	private final ListSelectionField<FilterConcatenation> concatenationField =
			new ListSelectionField<>(new DefaultLNComboBoxModel<>(FilterConcatenation.values()));

	public void initDPSection(DPSectionModel dpSectionModel) {
		this.dpSectionModel = dpSectionModel;
		// The function picks which of the configuration's two lists this model edits; it is
		// applied on each getList call, not once.
		postingLineFilterModel = new FilterListEditorModel(dpSectionModel, TransformationConfiguration::getPostingLineFilterList);
		postingLineFilterEditor.setModel(postingLineFilterModel);
		postingFilterModel = new FilterListEditorModel(dpSectionModel, TransformationConfiguration::getPostingFilterList);
		postingFilterEditor.setModel(postingFilterModel);
	}

	/** Lays out the own part (rows from 0) and the filters below it. */
	public void initUI() {
		FormLayout layout = FormLayout.createEmbeddedDefault(this);
		// The subclass returns its last used row, so one is added: if it fills rows 0 to 3 and
		// returns 3, the filter section starts at row 4.
		int row = initTransformationUI(layout) + 1;
		layout.add(0, row++, LNLabel.createMenuLabel(UIText.DE("Filter auf Buchungszeilen"), true));
		layout.add(0, row++, postingLineFilterEditor, FormLayout.HORIZONTAL_FILL);
		layout.add(0, row++, LNLabel.createMenuLabel(UIText.DE("Filter auf Buchungen"), true));
		layout.add(0, row++, postingFilterEditor, FormLayout.HORIZONTAL_FILL);
		layout.add(0, row++, LNLabel.createMenuLabel(UIText.DE("Verknüpfung der Filter"), true));
		// The final row is not incremented because nothing follows it.
		layout.add(0, row, concatenationField, FormLayout.WEST);
		layout.addColumnToFillIfSpaceAvailable(0);

		concatenationField.addActionListener(e -> {
			Object selected = concatenationField.getSelectedItem();
			// Comparing with the stored value means a selection equal to it, as made when a
			// configuration is shown, is not taken as a user change; a null selection fails the
			// instanceof test and is ignored.
			if (transformationConfiguration != null && selected instanceof FilterConcatenation
					&& selected != transformationConfiguration.getFilterConcatenation()) {
				transformationConfiguration.setFilterConcatenation((FilterConcatenation) selected);
				fireConfigurationChanged();
			}
		});
	}

	/** Shows the configuration; showing is no change of it. */
	public void setTransformationConfiguration(T transformationConfiguration) {
		this.transformationConfiguration = transformationConfiguration;
		// A null configuration clears the selection.
		concatenationField.setSelectedItem(transformationConfiguration == null ? null : transformationConfiguration.getFilterConcatenation());
		// Notifications are suspended around fireModelChanged, so the editors show the new lists
		// without that refresh being passed on as an edit.
		refreshWithoutNotification(postingLineFilterModel);
		refreshWithoutNotification(postingFilterModel);
		// The subclass hook runs last, once the field and both filter editors already reflect the
		// new configuration.
		transformationConfigurationChanged();
	}

	/** Tells the section model that the shown configuration was changed by the user. */
	protected void fireConfigurationChanged() {
		// Before initDPSection there is no section model, and the change goes unreported.
		if (dpSectionModel != null) {
			dpSectionModel.firePropertyChange(TRANSFORMATION_LIST);
		}
	}

	private static void refreshWithoutNotification(AbstractNotifyPanelModelListEditorModel<?> model) {
		if (model != null) {
			model.suspendNotifications();
			model.fireModelChanged();
			model.resumeNotifications();
		}
	}

	/**
	 * Lays out the configuration's own part from row 0 on.
	 *
	 * @return the last row used
	 */
	protected abstract int initTransformationUI(FormLayout transformationFormLayout);

	/** A new configuration is shown: the own editors show it anew. */
	protected abstract void transformationConfigurationChanged();

	/** The filter lines of one list: dimension, data type, from, to. */
	private final class FilterListEditorModel extends AbstractNotifyPanelModelListEditorModel<TransformationFilterLine> {

		private final Function<TransformationConfiguration, List<TransformationFilterLine>> listOf;

		private FilterListEditorModel(PanelModel panelModel, Function<TransformationConfiguration, List<TransformationFilterLine>> listOf) {
			// The 4 matches the four columns handled by getValue, setValue and getColumnLabel.
			super(panelModel, 0, 4, LNTableCellType.STRING_CELL_TYPE, TRANSFORMATION_LIST);
			this.listOf = listOf;
		}

		@Override
		protected List<TransformationFilterLine> getList() {
			// With no configuration the immutable empty list is returned, so rows can be added
			// only once a configuration is shown.
			return transformationConfiguration == null ? Collections.emptyList() : listOf.apply(transformationConfiguration);
		}

		/** The value is the chosen dimension (or its code). */
		@Override
		public void insertRow(int row, Object value) {
			// getList returns the configuration's own list, so the new line, which carries only
			// the dimension code, goes straight into the configuration.
			getList().add(row, new TransformationFilterLine(codeOf(value)));
			fireModelChanged();
		}

		@Override
		public Object getValue(int row, int column) {
			// A row outside the list makes get throw IndexOutOfBoundsException.
			TransformationFilterLine line = getList().get(row);
			switch (column) {
				case 0: return line.getDimension();
				case 1: return line.getDataType();
				case 2: return line.getInternalFrom();
				case 3: return line.getInternalTo();
				default: throw new IllegalArgumentException("invalid column index: " + column);
			}
		}

		@Override
		public void setValue(int row, int column, Object value) {
			TransformationFilterLine line = getList().get(row);
			switch (column) {
				case 0: line.setDimension(codeOf(value)); break;
				// Values are cast to the column's type, so a value of another type throws
				// ClassCastException.
				case 1: line.setDataType((DataType) value); break;
				case 2: line.setFrom((String) value); break;
				case 3: line.setTo((String) value); break;
				default: throw new IllegalArgumentException("invalid column index: " + column);
			}
			// Every single-cell edit is announced, unlike the refresh done when a configuration is
			// shown.
			fireModelChanged();
		}

		@Override
		public LNCellFormat getCellFormat(int row, int column) {
			switch (column) {
				// The dimension and data type formats are cloned for each call, while the plain
				// string format is returned shared.
				case 0: return FinancialWarehouseLNCellFormatFactory.FORMAT_SELECT_DIMENSION_LEFT.cloneFormat();
				case 1: return FinancialWarehouseLNCellFormatFactory.FORMAT_DATATYPE_LEFT.cloneFormat();
				default: return FinancialWarehouseLNCellFormatFactory.FORMAT_STRING_LEFT;
			}
		}

		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			// The empty row at the end offers a dimension choice, matching insertRow, which builds
			// a new line from a dimension alone.
			return FinancialWarehouseLNCellFormatFactory.FORMAT_SELECT_DIMENSION_LEFT.cloneFormat();
		}

		@NotNull
		@Override
		public Data getColumnLabel(int column, int row) {
			switch (column) {
				case 0: return UIText.DE("Dimension");
				case 1: return UIText.DE("Datentyp");
				case 2: return UIText.DE("Von");
				case 3: return UIText.DE("Bis");
				default: throw new IllegalArgumentException("invalid column index: " + column);
			}
		}

		private String codeOf(Object value) {
			// A DimensionContainer yields its code; any other value must be a String or null (null
			// gives a null code), otherwise the cast throws.
			return value instanceof DimensionContainer ? ((DimensionContainer) value).getCode() : (String) value;
		}
	}
}
