/*
 * Defines a pipeline transformer that copies mapped input columns into fixed output columns. When
 * a drill-down engine runs it in posting mode, it also feeds each row to that engine's external
 * booking builder. The mapping list is the shared state: its order fixes the output column
 * indices, the booking columns registered in init and the values written in transform. init must
 * run before transform, because it stores the execution context and fills the index-to-column map
 * that transform reads; cleanup empties that map again. The mappings are saved as
 * "PostingLineColumn" XML children and edited through an edit-controller operation that refreshes
 * the output.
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

import calnolio.api.dashboard.fidataaccess.engines.drilldown.LNScriptDrillDownEngine;
import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingBuilderColumnUtil;
import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingValueRow;
import calnolio.api.dashboard.fidataaccess.engines.externalbooking.ExternalBookingBuilder;

import org.jetbrains.annotations.NotNull;

public class FI_LoadPostingLinesTransformerElement extends TransformerElement {

	/**
	 * Order matters: position i is both output column i and booking column i.
	 */
	private List<FixedOutputToInputMapping> mappings = new ArrayList<FixedOutputToInputMapping>();

	private DOMEditController editController;

	public FI_LoadPostingLinesTransformerElement() {

		// New elements start with the four default columns; the XML constructor leaves the list
		// empty and fills it only from saved children.
		super(PipelineEntryElement.OutputType.FIXED);
		mappings.add(new FixedOutputToInputMapping("AccountCode", UIText.DE("Konto"), true, StaticDataTypeBuilder.getStaticDataTypeBuilder(VarChar.TYPE)));
		mappings.add(new FixedOutputToInputMapping("CostCenter", UIText.DE("Kostenstelle"), true, StaticDataTypeBuilder.getStaticDataTypeBuilder(VarChar.TYPE)));
		mappings.add(new FixedOutputToInputMapping("Debit", UIText.DE("Soll"), true, StaticDataTypeBuilder.getStaticDataTypeBuilder(Float64.TYPE)));
		mappings.add(new FixedOutputToInputMapping("Credit", UIText.DE("Haben"), true, StaticDataTypeBuilder.getStaticDataTypeBuilder(Float64.TYPE)));
	}

	public FI_LoadPostingLinesTransformerElement(DOMImportExportHandler importExportHandler, LNElement typeElement) {

		super(importExportHandler, typeElement);
		readMappings(importExportHandler, typeElement);
	}

	@Override
	public ColumnMetaData getOutputMetaData() {

		// The four default output names, handed to getUniqueOutputColumnName when a mapping has no
		// fixed output column.
		Set<String> inputColumnNames = new HashSet<String>();
		inputColumnNames.add("AccountCode");
		inputColumnNames.add("CostCenter");
		inputColumnNames.add("Debit");
		inputColumnNames.add("Credit");

		List<ColumnConfiguration> resultColumnConfigs = new ArrayList<ColumnConfiguration>();
		ColumnMetaData inputMetaData = getInputMetaData();
		// Without input metadata the super implementation is used as fallback
		if (inputMetaData == null) {
			return super.getOutputMetaData();
		}

		for (FixedOutputToInputMapping transformer : mappings) {

			// A mapping without an input column produces no output column, so the result can have
			// fewer than four columns.
			if (StringUtil.isEmpty(transformer.getInputColumn())) {
				continue;
			}
			// Fixed mappings keep their own name and type; other mappings take the type of the
			// chosen input column.
			if (transformer.isFixedOutputColumn()) {

				resultColumnConfigs.add(new ColumnConfiguration(transformer.getOutputColumn(), transformer.getFixedDataType()));
			} else {

				DataTypeBuilder builder = inputMetaData.getDataTypeBuilder(transformer.getInputColumn());
				resultColumnConfigs.add(new ColumnConfiguration(transformer.getUniqueOutputColumnName(inputColumnNames), builder));
			}
		}

		return new ColumnMetaData(resultColumnConfigs);
	}

	@Override
	public DataRowTransformer createDataRowTransformer(final ProcessLogger processLogger, ClassLoader classloader) throws ScriptExecutionException {

		return new DataRowTransformer(processLogger) {

			private ScriptExecutionContext scriptContext;
			private Map<Integer, BookingBuilderColumnUtil.Column> columnsByIndex = new HashMap<Integer, BookingBuilderColumnUtil.Column>();
			private int rowNumber;

			@Override
			public void init(ScriptExecutionContext context, DataRowMetaData inputMetaData, DataRowMetaData outputMetaData)
					throws ScriptExecutionException {

				// Kept for transform, which checks the engine again on every row.
				this.scriptContext = context;
				rowNumber = 0;

				final ScriptEngine scriptEngine = context.getScriptEngine();
				// Outside a drill-down engine in posting mode nothing is registered and the map
				// stays empty; transform checks the same condition and then only writes the row.
				if (!(scriptEngine instanceof LNScriptDrillDownEngine)) {
					return;
				}
				LNScriptDrillDownEngine ddEngine = (LNScriptDrillDownEngine) scriptEngine;
				if (ddEngine.getExecutionType() != LNScriptDrillDownEngine.ExecutionType.POSTING) {
					return;
				}

				ExternalBookingBuilder builder = ddEngine.getBuilder();

				for (int i = 0; i < mappings.size(); i++) {

					FixedOutputToInputMapping mapping = mappings.get(i);
					// The output column type decides the booking column kind: numeric types give
					// number columns, dates give day columns, and anything else gives a string
					// column.
					UserDefinedDataType dataType = outputMetaData.getDataType(i);

					BookingBuilderColumnUtil.Column column = null;

					try {
						if (dataType.NIL() instanceof NumericData) {
							column = new BookingBuilderColumnUtil.NumberValueColumn(Text.safeValueOf(mapping.getOutputDisplayName()));
						} else if (dataType.NIL() instanceof Date) {
							column = new BookingBuilderColumnUtil.DayColumn(Text.safeValueOf(mapping.getOutputDisplayName()));
						} else {
							column = new BookingBuilderColumnUtil.StringColumn(Text.safeValueOf(mapping.getOutputDisplayName()), (byte) 3);
						}

						builder.registerColumn(column);

						columnsByIndex.put(i, column);

						// AccountCode marks the account column; CostCenter is used as both the
						// profit-center and the cost-unit index.
						if (mapping.isFixedOutputColumn() && Util.equals(mapping.getOutputColumn(), "AccountCode")) {
							builder.setAccountColumnIndex(i);
						} else if (mapping.isFixedOutputColumn() && Util.equals(mapping.getOutputColumn(), "CostCenter")) {
							builder.setProfitCenterIDIndex(i);
							builder.setCostUnitIDIndex(i);
						}
					} catch (ScriptExecutionException e) {
						throw passThrough(e);
					}
				}
			}

			@Override
			public void transform(InputDataRow inputRow, OutputDataRow outputRow) throws ScriptExecutionException {

				DataRowMetaData metaData = outputRow.getMetaData();
				for (int i = 0; i < mappings.size(); i++) {

					final FixedOutputToInputMapping mapping = mappings.get(i);
					// Each mapping's value is converted by the output column's data type and set
					// at the same index.
					outputRow.set(i, metaData.getDataType(i).accept(mapping.getValue(inputRow)));
				}

				final ScriptEngine scriptEngine = this.scriptContext.getScriptEngine();
				if (!(scriptEngine instanceof LNScriptDrillDownEngine)) {
					outputRow.write();
					return;
				}

				LNScriptDrillDownEngine ddEngine = (LNScriptDrillDownEngine) scriptEngine;
				if (ddEngine.getExecutionType() != LNScriptDrillDownEngine.ExecutionType.POSTING) {
					outputRow.write();
					return;
				}

				ExternalBookingBuilder builder = ddEngine.getBuilder();
				// Booking rows are keyed by a counter reset in init, so the first row of a run is
				// "0", the next "1", and so on.
				BookingValueRow bookingRow = builder.addRow(Integer.toString(this.rowNumber++));

				// Values are read back from the converted output row, so the booking builder sees
				// the same values the pipeline emits.
				for (int i = 0; i < metaData.getColumnCount(); i++) {

					final BookingBuilderColumnUtil.Column column = this.columnsByIndex.get(i);
					if (column instanceof BookingBuilderColumnUtil.NumberValueColumn) {
						final Data data = outputRow.getData(i);
						// Number columns were created only for numeric types, so this cast matches
						// the registered column.
						final double doubleValue = ((NumericData) data).doubleValue();
						final int decimalPlaces = decimalPlaces(data);

						bookingRow.putValue((BookingBuilderColumnUtil.NumberValueColumn) column, doubleValue, decimalPlaces);
					} else if (column instanceof BookingBuilderColumnUtil.DayColumn) {
						ln.source.api.Date date = outputRow.getDate(i);
						try {
							// Empty dates become Date.NIL instead of being rebuilt from year,
							// month and day.
							if (date.isEmpty()) {
								bookingRow.putDay((BookingBuilderColumnUtil.DayColumn) column, Date.NIL);
							} else {
								bookingRow.putDay((BookingBuilderColumnUtil.DayColumn) column, Date.valueOf(date.getYear(), date.getMonth(), date.getDay()));
							}
						} catch (ScriptExecutionException e) {
							throw passThrough(e);
						}
					} else {
						bookingRow.putStringValue((BookingBuilderColumnUtil.StringColumn) column, outputRow.getString(i));
					}
				}

				outputRow.write();
			}

			// Precision passed along with each number: a DecimalData keeps its own places (3 for a
			// three-place decimal), IntData gives 0, and any other numeric value gets 2.
			private int decimalPlaces(final Data data) {
				int decimalPlaces;
				if (data instanceof DecimalData) {
					decimalPlaces = ((DecimalData) data).getDecimalPlaces();
				} else if (data instanceof IntData) {
					decimalPlaces = 0;
				} else {
					decimalPlaces = 2;
				}
				return decimalPlaces;
			}

			@Override
			public void flush(OutputDataRow outputRow) throws ScriptExecutionException {
			}

			@Override
			public void cleanup(Throwable currentThrowable) throws Exception {
				// Clears the registered columns so a later init starts from an empty map.
				this.columnsByIndex.clear();
			}

			// Returns the given exception unchanged so that it can be rethrown
			private static ScriptExecutionException passThrough(ScriptExecutionException peer) {

				return peer;
			}
		};
	}

	@Override
	public DOMEditController getEditController() {
		// Created on the first request and reused for this element afterwards.
		if (this.editController == null) {
			this.editController = new LoadPostingLinesEditController(this);
		}
		return this.editController;
	}

	public static class LoadPostingLinesEditController extends TransformerElementEditController<FI_LoadPostingLinesTransformerElement> {

		public static final String POSTING_LINE_COLUMNS = "postingLineColumns";

		public LoadPostingLinesEditController(FI_LoadPostingLinesTransformerElement node) {

			super(node);
			// Registers the operation that edits the mapping list under POSTING_LINE_COLUMNS.
			registerEditControllerOperation(POSTING_LINE_COLUMNS, new PostingLineColumnsOperation());
		}

	}

	@Override
	public @NotNull Data getTypeName() {

		return UIText.DE("Drill-down auf Buchungssatzebene - Belegzeilen laden");
	}

	@Override
	public DOMDPSection createDOMDPSection(DOMUIContext currentContext, DOMDPSectionModel model, boolean withFancyHeader, DOMGUIController.Mode mode,
			DOMGUIController.Options ... options) {

		return new FI_LoadPostingLinesTransformerElementDPSection(currentContext, model, mode, options);
	}

	@Override
	public void validateNode(List<Data> errors) {

		super.validateNode(errors);
		// One message is enough, so the loop stops at the first mapping without an input column.
		for (final OutputToInputMapping mapping : mappings) {
			if (StringUtil.isEmpty(mapping.getInputColumn())) {
				errors.add(UIText.DE("Bitte weisen Sie jeder Spalte der Belegzeilen eine Eingabespalte zu!"));
				break;
			}
		}
	}

	@Override
	public void subjectChanged(DOMExecutionContext executionContext, DOMNodeListener.Subject subject) {

		super.subjectChanged(executionContext, subject);
		// An input change can remove columns, so the mappings are checked again against the new
		// input.
		updateConfig(executionContext);
	}

	@Override
	public void nodeKilled(DOMExecutionContext executionContext, AbstractDOMNode killedNode, AbstractDOMNode killedNodeParent) {

		super.nodeKilled(executionContext, killedNode, killedNodeParent);
		updateConfig(executionContext);
	}

	@Override
	protected DOMVersion getLeastAvailableElementVersion() {
		return DOMVersion.V9_0;
	}

	@Override
	protected void doFillXMLElement(LNElement element) {
		super.doFillXMLElement(element);
		for (FixedOutputToInputMapping mapping : this.mappings) {
			// Written in list order; readMappings restores that order, which keeps the column
			// indices stable after a reload.
			element.addChild(mapping.getXMLElement("PostingLineColumn"));
		}
	}

	@Override
	protected Symbol doGetSymbol() {
		return Symbol.createCascadingSymbol(Symbol.LOGO_CALNOLIO_16, Symbol.SMALL_IMPORT);
	}

	@Override
	protected void doUpdateConfig(DOMExecutionContext executionContext) {

		ColumnMetaData inputMetaData = getInputMetaData();
		if (inputMetaData == null) {
			return;
		}

		for (OutputToInputMapping mapping : this.mappings) {
			// A mapping that points at a column no longer in the input is cleared, and a change is
			// announced for each one cleared.
			if (!StringUtil.isEmpty(mapping.getInputColumn()) && !inputMetaData.containsColumnName(mapping.getInputColumn())) {
				mapping.setInputColumn(null);
				nodeChanged(executionContext);
			}
		}
	}

	private List<FixedOutputToInputMapping> getMappings() {
		return this.mappings;
	}

	private void readMappings(DOMImportExportHandler importExportHandler, LNElement typeElement) {
		List<LNElement> mappingsElement = (List<LNElement>) (List) typeElement.getChildren("PostingLineColumn");
		for (LNElement mapping : mappingsElement) {
			this.mappings.add(new FixedOutputToInputMapping(importExportHandler, mapping));
		}
	}

	/**
	 * Edit operation for the mapping list. getValue returns the element's own list object, so
	 * edits to it change the element directly; setValue does not store newValue but refreshes the
	 * output and notifies listeners.
	 */
	private static class PostingLineColumnsOperation extends
			AbstractDOMEditController.AbstractForcedPropertyEditControllerOperation<FI_LoadPostingLinesTransformerElement, List<FixedOutputToInputMapping>> {

		protected PostingLineColumnsOperation() {
			super();
		}

		@Override
		protected List<String> setValue(DOMUIContext currentContext, FI_LoadPostingLinesTransformerElement node, List<FixedOutputToInputMapping> newValue) {

			// Update output and notify about the change
			node.updateOutput(currentContext);
			node.nodeChanged(currentContext);

			// Names the properties the UI must refresh: the mapping list and the two output
			// descriptions.
			return Arrays.asList(LoadPostingLinesEditController.POSTING_LINE_COLUMNS, "outputMetaData",
					"outputDataColumnList");
		}

		@Override
		protected List<FixedOutputToInputMapping> getValue(final DOMUIContext uiContext, final FI_LoadPostingLinesTransformerElement element) {
			return element.getMappings();
		}
	}

}
