/*
 * Maps input columns onto account-row output columns, which by default are an account code and a
 * value, with an optional TechnicalPostingID column placed first. When the pipeline runs under an
 * LNScriptDrillDownEngine in ACCOUNT_ROWS mode, each row is also fed into that engine's
 * ExternalBookingBuilder. The accountRowMappings list and the technical posting ID settings are
 * saved to XML and loaded from it, validated, and pruned when input columns disappear. Edit
 * controller operations change these settings through private setters, which refresh the output
 * and signal the change. At runtime init registers one builder column per mapping and transform
 * writes one output row and one builder row per input row.
 */
package com.calnolio.summa.shared.parsers.lnscript.drilldown;

import com.calnolio.common.dom.base.DOMExecutionContext;
import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.detailpanel.DOMDPSection;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionModel;
import com.calnolio.common.dom.base.detailpanel.DOMGUIController;
import com.calnolio.common.dom.base.io.DOMVersion;
import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.base.node.DOMNodeListener;
import com.calnolio.common.dom.base.section.AbstractDOMEditController;
import com.calnolio.common.dom.base.section.DOMEditController;
import com.calnolio.common.dom.script.elements.ColumnMetaData;
import com.calnolio.common.dom.script.elements.DataTypeBuilder;
import com.calnolio.common.dom.script.elements.ScriptEngine;
import com.calnolio.common.dom.script.elements.ScriptExecutionContext;
import com.calnolio.common.dom.script.elements.StaticDataTypeBuilder;
import com.calnolio.common.dom.script.elements.properties.ColumnConfiguration;
import com.calnolio.common.dom.script.elements.tasks.pipeline.PipelineEntryElement;
import com.calnolio.common.dom.script.elements.transformers.DataRowTransformer;
import com.calnolio.common.dom.script.elements.transformers.FixedOutputToInputMapping;
import com.calnolio.common.dom.script.elements.transformers.OutputToInputMapping;
import com.calnolio.common.dom.script.elements.transformers.TransformerElement;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.InputDataRow;
import com.calnolio.lisa.datawrapper.data.OutputDataRow;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.num.DecimalData;
import ln.base_data.num.Float64;
import ln.base_data.num.IntData;
import ln.base_data.num.NumericData;
import ln.base_data.other.Symbol;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.Text;
import ln.base_data.text.VarChar;
import ln.base_data.time.point.Date;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.source.api.ScriptExecutionException;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import calnolio.api.dashboard.fidataaccess.engines.drilldown.LNScriptDrillDownEngine;
import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingBuilderColumnUtil;
import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingValueRow;
import calnolio.api.dashboard.fidataaccess.engines.externalbooking.ExternalBookingBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FI_LoadAccountLinesTransformerElement extends TransformerElement {

	/**
	 * List order matters: it is the output column order after the optional ID column, and each
	 * position is the index used for builder columns.
	 */
	private List<FixedOutputToInputMapping> accountRowMappings = new ArrayList<>();
	private boolean loadTechnicalPostingIDs = false;
	private String technicalPostingIdColumn;
	private DOMEditController editController;

	public FI_LoadAccountLinesTransformerElement() {
		super(PipelineEntryElement.OutputType.FIXED);
		// The default constructor seeds two fixed mappings, AccountCode first and Value second, so
		// by default the account is mapping 0 and the value is mapping 1.
		accountRowMappings.add(new FixedOutputToInputMapping("AccountCode", UIText.DE("Konto"), true, StaticDataTypeBuilder.getStaticDataTypeBuilder(VarChar.TYPE)));
		accountRowMappings.add(new FixedOutputToInputMapping("Value", UIText.DE("Wert"), true, StaticDataTypeBuilder.getStaticDataTypeBuilder(Float64.TYPE)));
	}

	public FI_LoadAccountLinesTransformerElement(DOMImportExportHandler importExportHandler, LNElement element) {
		// Mappings come only from the saved AccountRowColumn children here, so the two defaults
		// are not added a second time.
		super(importExportHandler, element);
		loadFromElement(importExportHandler, element);
	}

	@Override
	public @NotNull Data getTypeName() {
		return UIText.DE("Drill-down auf Buchungssatzebene - Kontozeilen laden");
	}

	@Override
	public ColumnMetaData getOutputMetaData() {
		// The fixed names are reserved up front and handed to getUniqueOutputColumnName, so a
		// non-fixed mapping's output name can be made distinct from them.
		Set<String> usedNames = new HashSet<>();
		usedNames.add("AccountCode");
		usedNames.add("Value");

		List<ColumnConfiguration> columns = new ArrayList<>();
		if (loadTechnicalPostingIDs && !StringUtil.isEmpty(technicalPostingIdColumn)) {
			ColumnConfiguration column = new ColumnConfiguration("TechnicalPostingID", StaticDataTypeBuilder.getStaticDataTypeBuilder(VarChar.TYPE));
			columns.add(column);
			usedNames.add(column.getColumnName());
		}

		ColumnMetaData inputMetaData = getInputMetaData();
		// Without input metadata the super result is returned, and the ID column built above is
		// dropped.
		if (inputMetaData == null) {
			return super.getOutputMetaData();
		}

		for (FixedOutputToInputMapping accountRowMapping : accountRowMappings) {
			// A mapping without an input column contributes no output column.
			if (StringUtil.isEmpty(accountRowMapping.getInputColumn())) {
				continue;
			}

			// Fixed mappings keep their declared type, while other mappings take the type of the
			// input column they read.
			if (accountRowMapping.isFixedOutputColumn()) {
				columns.add(new ColumnConfiguration(accountRowMapping.getOutputColumn(), accountRowMapping.getFixedDataType()));
			} else {
				DataTypeBuilder type = inputMetaData.getDataTypeBuilder(accountRowMapping.getInputColumn());
				String outputColumn = accountRowMapping.getUniqueOutputColumnName(usedNames);
				columns.add(new ColumnConfiguration(outputColumn, type));
			}
		}

		return new ColumnMetaData(columns);
	}

	@Override
	public DataRowTransformer createDataRowTransformer(final ProcessLogger processLogger, ClassLoader classloader) throws ScriptExecutionException {
		return new DataRowTransformer(processLogger) {

			private ScriptExecutionContext scriptContext;
			// The map is keyed by mapping position and read back by writeValue for each row.
			private Map<Integer, BookingBuilderColumnUtil.Column> columnsByIndex = new HashMap<>();
			// Reset to 0 in init, so builder row keys restart at "0" on every run.
			private int rowCounter;
			// Stays 0 unless a fixed Value mapping is found in init.
			private int valueColumnIndex;

			@Override
			public void init(ScriptExecutionContext context, DataRowMetaData inputMetaData, DataRowMetaData outputMetaData) throws ScriptExecutionException {
				this.scriptContext = context;
				this.rowCounter = 0;
				ScriptEngine engine = context.getScriptEngine();
				if (engine instanceof LNScriptDrillDownEngine) {
					LNScriptDrillDownEngine drillDownEngine = (LNScriptDrillDownEngine) engine;
					// Builder columns are registered only in ACCOUNT_ROWS execution; in any other
					// case init just stores the context.
					if (drillDownEngine.getExecutionType() == LNScriptDrillDownEngine.ExecutionType.ACCOUNT_ROWS) {
						ExternalBookingBuilder builder = drillDownEngine.getBuilder();

						for (int i = 0; i < accountRowMappings.size(); i++) {
							FixedOutputToInputMapping mapping = accountRowMappings.get(i);

							// The column kind follows the output type's NIL value: numeric types
							// give a number column, dates give a day column, and anything else
							// gives a string column. With the ID enabled, mapping 0 reads the type
							// at output index 1.
							UserDefinedDataType type = outputMetaData.getDataType(getDataColumnIndex(i));
							BookingBuilderColumnUtil.Column column;
							if (type.NIL() instanceof NumericData) {
								column = new BookingBuilderColumnUtil.NumberValueColumn(Text.safeValueOf(mapping.getOutputDisplayName()));
							} else if (type.NIL() instanceof ln.base_data.time.point.Date) {
								column = new BookingBuilderColumnUtil.DayColumn(Text.safeValueOf(mapping.getOutputDisplayName()));
							} else {
								column = new BookingBuilderColumnUtil.StringColumn(Text.safeValueOf(mapping.getOutputDisplayName()), (byte) 3);
							}
							builder.registerColumn(column);
							columnsByIndex.put(i, column);

							if (mapping.isFixedOutputColumn()) {
								// The builder receives mapping positions, not output row indices;
								// for the defaults this gives account index 0 and value index 1.
								if (Util.equals(mapping.getOutputColumn(), "AccountCode")) {
									builder.setAccountColumnIndex(i);
								} else if (Util.equals(mapping.getOutputColumn(), "Value")) {
									builder.setValueColumnIndex(i);
									valueColumnIndex = i;
								}
							}
						}
					}
				}
			}

			@Override
			public void transform(InputDataRow inputRow, OutputDataRow outputRow) throws ScriptExecutionException {
				DataRowMetaData metaData = outputRow.getMetaData();

				if (loadTechnicalPostingIDs) {
					// The ID goes to output index 0 and is converted by that column's type.
					outputRow.set(0, metaData.getDataType(0).accept(inputRow.getData(technicalPostingIdColumn)));
				}

				for (int i = 0; i < accountRowMappings.size(); i++) {
					FixedOutputToInputMapping mapping = accountRowMappings.get(i);
					// Each mapping value is converted to its output column's type; mapping i lands
					// at index i, or i+1 when the ID is enabled.
					outputRow.set(getDataColumnIndex(i), metaData.getDataType(getDataColumnIndex(i)).accept(mapping.getValue(inputRow)));
				}

				ScriptEngine engine = scriptContext.getScriptEngine();
				if (engine instanceof LNScriptDrillDownEngine) {
					LNScriptDrillDownEngine drillDownEngine = (LNScriptDrillDownEngine) engine;
					if (drillDownEngine.getExecutionType() == LNScriptDrillDownEngine.ExecutionType.ACCOUNT_ROWS) {
						ExternalBookingBuilder builder = drillDownEngine.getBuilder();
						// Builder rows are keyed "0", "1", "2" and so on, in input order.
						BookingValueRow valueRow = builder.addRow(Integer.toString(rowCounter++));

						if (isLoadTechnicalPostingIDs()) {
							// The ID is read directly from the input row, not from the converted
							// output.
							valueRow.setTechnicalPostingID(inputRow.getString(technicalPostingIdColumn));
						}

						for (int i = 0; i < accountRowMappings.size(); i++) {
							// Values are taken from the output row, so the builder sees the values
							// after type conversion.
							writeValue(outputRow, drillDownEngine, valueRow, i);
						}
					}
				}

				// The output row is written for every input row, whatever the engine type.
				outputRow.write();
			}

			@Override
			public void flush(OutputDataRow outputRow) throws ScriptExecutionException {

			}

			@Override
			public void cleanup(Throwable throwable) throws Exception {
				columnsByIndex.clear();
			}

			private void writeValue(OutputDataRow outputRow, LNScriptDrillDownEngine drillDownEngine, BookingValueRow valueRow, int index) {
				BookingBuilderColumnUtil.Column column = columnsByIndex.get(index);
				// Numbers are passed as doubles. Only the Value column is negated when the engine
				// inverts values, so 125.5 becomes -125.5 and keeps the scale from
				// countDecimalPlaces.
				if (column instanceof BookingBuilderColumnUtil.NumberValueColumn) {
					Data data = outputRow.getData(getDataColumnIndex(index));
					double value = ((NumericData) data).doubleValue();
					if (index == valueColumnIndex && drillDownEngine.isInvertValues()) {
						value *= -1;
					}

					int scale = countDecimalPlaces(data);
					valueRow.putValue((BookingBuilderColumnUtil.NumberValueColumn) column, value, scale);
				} else if (column instanceof BookingBuilderColumnUtil.DayColumn) {
					ln.source.api.Date date = outputRow.getDate(getDataColumnIndex(index));
					// An empty date becomes the NIL day; any other date is rebuilt from its year,
					// month and day.
					if (date.isEmpty()) {
						valueRow.putDay((BookingBuilderColumnUtil.DayColumn) column, ln.base_data.time.point.Date.NIL);
					} else {
						valueRow.putDay((BookingBuilderColumnUtil.DayColumn) column, ln.base_data.time.point.Date.valueOf(date.getYear(), date.getMonth(), date.getDay()));
					}
				} else {
					// Every column that is neither numeric nor a day was registered as a string
					// column in init, so this cast matches.
					valueRow.putStringValue((BookingBuilderColumnUtil.StringColumn) column, outputRow.getString(getDataColumnIndex(index)));
				}
			}

			// The scale is the decimal data's own decimal places, 0 for integers, and 2 for any
			// other data.
			private int countDecimalPlaces(Data data) {
				if (data instanceof DecimalData) {
					return ((DecimalData) data).getDecimalPlaces();
				}

				if (data instanceof IntData) {
					return 0;
				}

				return 2;
			}

			private int getDataColumnIndex(int index) {
				// Translates a mapping position into an output index by skipping index 0 while the
				// ID is enabled.
				return isLoadTechnicalPostingIDs() ? index + 1 : index;
			}
		};
	}

	@Override
	public DOMEditController getEditController() {
		// Created lazily on first request and then reused for the element's lifetime.
		if (editController == null) {
			editController = new LoadAccountLinesEditController(this);
		}
		return editController;
	}

	@Override
	public DOMDPSection createDOMDPSection(DOMUIContext uiContext, DOMDPSectionModel detailModel, boolean onlyAllowSelect, DOMGUIController.Mode mode, DOMGUIController.Options... options) {
		return new FI_LoadAccountLinesTransformerElementDPSection(uiContext, detailModel, mode, options);
	}

	@Override
	public void validateNode(List<Data> messages) {
		super.validateNode(messages);

		// At most one message is added, however many mappings lack an input column.
		for (FixedOutputToInputMapping mapping : accountRowMappings) {
			if (StringUtil.isEmpty(mapping.getInputColumn())) {
				messages.add(UIText.DE("Bitte weisen Sie jeder Spalte der Kontozeilen eine Eingabespalte zu!"));
				break;
			}
		}

		if (loadTechnicalPostingIDs && StringUtil.isEmpty(technicalPostingIdColumn)) {
			messages.add(UIText.DE("Bitte geben Sie eine Spalte f\u00fcr die TechnicalPostingID an!"));
		}
	}

	@Override
	public void subjectChanged(DOMExecutionContext context, DOMNodeListener.Subject subject) {
		super.subjectChanged(context, subject);
		updateConfig(context);
	}

	@Override
	public void nodeKilled(DOMExecutionContext context, AbstractDOMNode killed, AbstractDOMNode replacement) {
		super.nodeKilled(context, killed, replacement);
		updateConfig(context);
	}

	@Override
	protected DOMVersion getLeastAvailableElementVersion() {
		return DOMVersion.V9_0;
	}

	@Override
	protected Symbol doGetSymbol() {
		return Symbol.createCascadingSymbol(new Symbol[]{Symbol.LOGO_CALNOLIO_16, Symbol.SMALL_IMPORT});
	}

	@Override
	protected void doFillXMLElement(LNElement element) {
		super.doFillXMLElement(element);

		// Mappings are saved in list order as AccountRowColumn children; loadFromElement appends
		// them in the same order.
		for (FixedOutputToInputMapping mapping : accountRowMappings) {
			element.addChild(mapping.getXMLElement("AccountRowColumn"));
		}
		element.setAttribute("loadTechnicalPostingIDs", XMLUtil.toString(loadTechnicalPostingIDs));
		// The column attribute is written only when the flag is on, and loadFromElement reads it
		// back only in that case.
		if (loadTechnicalPostingIDs && !StringUtil.isEmpty(technicalPostingIdColumn)) {
			element.setAttribute("technicalPostingIDColumn", XMLUtil.toString(technicalPostingIdColumn));
		}
	}

	@Override
	protected void doUpdateConfig(DOMExecutionContext context) {
		ColumnMetaData inputMetaData = getInputMetaData();
		// Nothing is pruned while there is no input metadata.
		if (inputMetaData != null) {
			for (OutputToInputMapping mapping : accountRowMappings) {
				// A mapping whose input column no longer exists is cleared, and nodeChanged fires
				// once for each mapping cleared.
				if (!StringUtil.isEmpty(mapping.getInputColumn()) && !inputMetaData.containsColumnName(mapping.getInputColumn())) {
					mapping.setInputColumn(null);
					nodeChanged(context);
				}
			}

			if (!StringUtil.isEmpty(technicalPostingIdColumn) && !inputMetaData.containsColumnName(technicalPostingIdColumn)) {
				// Clearing through the setter also refreshes the output, because the ID column
				// leaves the output metadata.
				setTechnicalPostingIdColumn(context, null);
			}
		}
	}

	private boolean isLoadTechnicalPostingIDs() {
		return loadTechnicalPostingIDs;
	}

	private String getTechnicalPostingIdColumn() {
		return technicalPostingIdColumn;
	}

	private List<FixedOutputToInputMapping> getAccountRowMappings() {
		return accountRowMappings;
	}

	/**
	 * Returns the names of the changed properties, or an empty list if nothing changed. Disabling
	 * also clears the ID column and refreshes the output; enabling reports only the flag, since
	 * the column is chosen later.
	 */
	private List<String> setLoadTechnicalPostingIDs(DOMUIContext uiContext, boolean loadTechnicalPostingIDs) {
		if (this.loadTechnicalPostingIDs == loadTechnicalPostingIDs) {
			return Collections.emptyList();
		} else {
			List<String> properties = new ArrayList<>();
			this.loadTechnicalPostingIDs = loadTechnicalPostingIDs;
			properties.add("loadTechnicalPostingID");
			if (!loadTechnicalPostingIDs) {
				technicalPostingIdColumn = null;
				updateOutput(uiContext);
				properties.add("technicalPostingIDColumn");
				properties.add("outputMetaData");
				properties.add("outputDataColumnList");
			}
			nodeChanged(uiContext);
			return properties;
		}
	}

	private void setTechnicalPostingIdColumn(DOMExecutionContext context, @Nullable String technicalPostingIdColumn) {
		// An equal value is a no-op, so no output refresh or change notification fires.
		if (Util.equals(this.technicalPostingIdColumn, technicalPostingIdColumn)) {
			return;
		}
		this.technicalPostingIdColumn = technicalPostingIdColumn;
		updateOutput(context);
		nodeChanged(context);
	}

	private void loadFromElement(DOMImportExportHandler importExportHandler, LNElement element) {
		for (LNElement accountRowColumnElement : element.getChildren("AccountRowColumn")) {
			accountRowMappings.add(new FixedOutputToInputMapping(importExportHandler, accountRowColumnElement));
		}
		loadTechnicalPostingIDs = XMLUtil.getBoolean(element, "loadTechnicalPostingIDs", false);
		if (loadTechnicalPostingIDs) {
			technicalPostingIdColumn = XMLUtil.getStringOrNull(element, "technicalPostingIDColumn");
		}
	}

	public static class LoadAccountLinesEditController extends TransformerElement.TransformerElementEditController<FI_LoadAccountLinesTransformerElement> {

		public static final String LOAD_TECHNICAL_POSTING_ID = "loadTechnicalPostingID";
		public static final String TECHNICAL_POSTING_ID_COLUMN = "technicalPostingIDColumn";
		/**
		 * These keys name the operations registered below, and the operations report them back as
		 * changed properties.
		 */
		public static final String ACCOUNT_ROW_COLUMNS = "accoutnRowColumns";

		public LoadAccountLinesEditController(FI_LoadAccountLinesTransformerElement element) {
			super(element);
			registerEditControllerOperation(LOAD_TECHNICAL_POSTING_ID, new LoadTechnicalPostingIdOperation());
			registerEditControllerOperation(TECHNICAL_POSTING_ID_COLUMN, new TechnicalPostingIdColumnOperation());
			registerEditControllerOperation(ACCOUNT_ROW_COLUMNS, new AccountRowColumnsOperation());
		}
	}

	private static class LoadTechnicalPostingIdOperation extends AbstractDOMEditController.AbstractEditControllerOperation<FI_LoadAccountLinesTransformerElement, Boolean> {

		@Override
		protected List<String> setValue(DOMUIContext uiContext, FI_LoadAccountLinesTransformerElement element, Boolean value) {
			return element.setLoadTechnicalPostingIDs(uiContext, value);
		}

		@Override
		protected Boolean getValue(DOMUIContext uiContext, FI_LoadAccountLinesTransformerElement element) {
			return element.isLoadTechnicalPostingIDs();
		}
	}

	private static class TechnicalPostingIdColumnOperation extends AbstractDOMEditController.AbstractEditControllerOperation<FI_LoadAccountLinesTransformerElement, String> {

		@Override
		protected List<String> setValue(DOMUIContext uiContext, FI_LoadAccountLinesTransformerElement element, String value) {
			// The same three properties are reported even when the setter found the value
			// unchanged.
			element.setTechnicalPostingIdColumn(uiContext, value);
			return Arrays.asList("technicalPostingIDColumn", "outputMetaData", "outputDataColumnList");
		}

		@Override
		protected String getValue(DOMUIContext uiContext, FI_LoadAccountLinesTransformerElement element) {
			return element.getTechnicalPostingIdColumn();
		}
	}

	private static class AccountRowColumnsOperation extends AbstractDOMEditController.AbstractForcedPropertyEditControllerOperation<FI_LoadAccountLinesTransformerElement, List<FixedOutputToInputMapping>> {

		@Override
		protected List<String> setValue(DOMUIContext uiContext, FI_LoadAccountLinesTransformerElement element, List<FixedOutputToInputMapping> value) {
			// The given list is not stored. The call refreshes the output and signals the change,
			// and getValue returns the element's own mapping list.
			element.updateOutput(uiContext);
			element.nodeChanged(uiContext);
			return Arrays.asList(LoadAccountLinesEditController.ACCOUNT_ROW_COLUMNS, "outputMetaData", "outputDataColumnList");
		}

		@Override
		protected List<FixedOutputToInputMapping> getValue(DOMUIContext uiContext, FI_LoadAccountLinesTransformerElement element) {
			return element.getAccountRowMappings();
		}
	}
}
