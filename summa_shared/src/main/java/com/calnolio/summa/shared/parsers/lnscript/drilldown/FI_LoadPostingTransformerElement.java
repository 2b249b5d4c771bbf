/*
 * Maps configured input columns into a fixed output layout for a pipeline. A DMSCode column can be
 * switched on, and so can a TechnicalDMSCode column copied from a named input column. On the first
 * row, when run by a drill-down engine in POSTING mode, each mapped value is also registered as a
 * header property. Editing goes through an edit controller whose operations call the private
 * setters. Each setter returns the names of the properties it changed. The mappings and flags are
 * written to XML by doFillXMLElement and read back by loadFromElement. Output column i is assumed
 * to correspond to mapping i, with TechnicalDMSCode last.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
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

import calnolio.api.dashboard.fidataaccess.engines.drilldown.DrillDownHeaderHelper;
import calnolio.api.dashboard.fidataaccess.engines.drilldown.LNScriptDrillDownEngine;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FI_LoadPostingTransformerElement extends TransformerElement
{

	/**
	 * Order matters: list position is the output column index used by transform and by the header
	 * properties.
	 */
	private final List<FixedOutputToInputMapping> mappings = new ArrayList<FixedOutputToInputMapping>();
	private boolean loadDmsCode;
	private boolean loadTechnicalDmsCode;
	/**
	 * Name of the input column whose value fills TechnicalDMSCode; null until set, and cleared
	 * whenever the technical flag is turned off.
	 */
	private String technicalDmsCode;

	private DOMEditController editController;


	public FI_LoadPostingTransformerElement()
	{
		super(PipelineEntryElement.OutputType.FIXED);
	}


	@SuppressWarnings("ThisEscapedInObjectConstruction")
	public FI_LoadPostingTransformerElement(DOMImportExportHandler domImportExportHandler, LNElement lnElement)
	{
		super(domImportExportHandler, lnElement);
		loadFromElement(domImportExportHandler, lnElement);
	}


	public ColumnMetaData getOutputMetaData()
	{
		// Seeded with the two reserved names so they sit in the set passed to
		// getUniqueOutputColumnName when non-fixed mappings are named.
		Set<String> usedColumnNames = new HashSet<String>();
		usedColumnNames.add("DMSCode");
		usedColumnNames.add("TechnicalDMSCode");
		List<ColumnConfiguration> columnsConfigurations = new ArrayList<ColumnConfiguration>();
		ColumnMetaData inputColumns = getInputMetaData();

		if (inputColumns == null)
		{
			// Without known input columns no type can be derived, so the superclass's metadata is
			// used.
			return super.getOutputMetaData();
		}

		for (FixedOutputToInputMapping mapping : mappings)
		{
			// Mappings with no input column assigned contribute no output column.
			if (!StringUtil.isEmpty(mapping.getInputColumn()))
			{
				// Fixed columns such as DMSCode keep their own name and declared type; other
				// columns take the type builder of the input column they read.
				if (mapping.isFixedOutputColumn())
				{
					columnsConfigurations.add(new ColumnConfiguration(mapping.getOutputColumn(), mapping.getFixedDataType()));
				}
				else
				{
					DataTypeBuilder builder = inputColumns.getDataTypeBuilder(mapping.getInputColumn());
					columnsConfigurations.add(new ColumnConfiguration(mapping.getUniqueOutputColumnName(usedColumnNames), builder));
				}
			}
		}

		if (loadTechnicalDmsCode && !StringUtil.isEmpty(technicalDmsCode))
		{
			// Appended after every mapping column, which is why transform writes it at index
			// mappings.size().
			columnsConfigurations.add(new ColumnConfiguration("TechnicalDMSCode", StaticDataTypeBuilder
					.getStaticDataTypeBuilder(VarChar.TYPE)));
		}

		return new ColumnMetaData(columnsConfigurations);
	}


	@Override
	@SuppressWarnings("NullableProblems")
	public DataRowTransformer createDataRowTransformer(ProcessLogger processLogger, ClassLoader classLoader)
			throws ScriptExecutionException
	{
		// A new row transformer is returned on each call; its state lives per instance.
		return new DataRowTransformer(processLogger)
		{

			private ScriptExecutionContext context;
			private boolean firstRow = true;


			@Override
			public void init(ScriptExecutionContext context, DataRowMetaData metaDataIn, DataRowMetaData metaDataOut)
					throws ScriptExecutionException
			{
				this.context = context;
				// Resetting here makes a re-initialized transformer register header properties
				// again on its next first row.
				firstRow = true;
			}


			@Override
			public void transform(InputDataRow row, OutputDataRow outputDataRow) throws ScriptExecutionException
			{
				DataRowMetaData dataRowMetaData = outputDataRow.getMetaData();
				for (int i = 0; i < mappings.size(); i++)
				{
					FixedOutputToInputMapping mapping = mappings.get(i);
					UserDefinedDataType userDefinedDataType = dataRowMetaData.getDataType(i);
					Data value = mapping.getValue(row);
					// Each value is passed through the output column type's accept before it is
					// stored. Example: with 3 mappings, columns 0–2 are filled from mappings 0–2.
					outputDataRow.set(i, userDefinedDataType.accept(value));
				}
				if (loadTechnicalDmsCode && !StringUtil.isEmpty(technicalDmsCode))
				{
					// With 3 mappings, TechnicalDMSCode lands at index 3, the slot added last in
					// getOutputMetaData.
					int technicalIndex = mappings.size();
					outputDataRow.set(technicalIndex, dataRowMetaData.getDataType(technicalIndex).accept(Text
							.safeValueOf(row.getString(getTechnicalDmsCode()))));
				}

				//add header properties only once
				if (firstRow)
				{
					ScriptEngine engine = context.getScriptEngine();
					// Header properties are only registered for a drill-down engine in POSTING
					// mode; other engines just get plain rows.
					if (engine instanceof LNScriptDrillDownEngine)
					{
						LNScriptDrillDownEngine dde = (LNScriptDrillDownEngine) engine;
						if (dde.getExecutionType() == LNScriptDrillDownEngine.ExecutionType.POSTING)
						{
							DrillDownHeaderHelper helper = dde.getHelper();
							for (int i = 0; i < mappings.size(); i++)
							{
								FixedOutputToInputMapping mapping = mappings.get(i);
								UserDefinedDataType userDefinedDataType = dataRowMetaData.getDataType(i);

								// The DMSCode column becomes a hyperlink when the helper supports
								// DMS drill-down. The link also carries the technical code
								// column's value when that option is on. Otherwise DMSCode is
								// added as a plain string.
								if (mapping.isFixedOutputColumn() && Util.equals(mapping.getOutputColumn(), "DMSCode"))
								{
									if (helper.supportsDMSDrillDown())
									{
										if (isLoadTechnicalDmsCode())
										{
											helper.addHyperlinkProperty(Text.safeValueOf(mapping.getOutputDisplayName()), UIText.DE(
													"Zeigt den eingescannten Beleg"), row.getString(mapping.getInputColumn()), row
													.getString(getTechnicalDmsCode()), i);
										}
										else
										{
											helper.addHyperlinkProperty(Text.safeValueOf(mapping.getOutputDisplayName()), UIText.DE(
													"Zeigt den eingescannten Beleg"), row.getString(mapping.getInputColumn()), i);
										}
									}

									else
									{
										helper.addStringProperty(Text.safeValueOf(mapping.getOutputDisplayName()), outputDataRow
												.getString(i), i);
									}
								}

								else
								{
									// Date-typed columns are registered as day properties read
									// back from the already converted output row; every other
									// column is registered as its string form.
									if (userDefinedDataType.NIL() instanceof Date)
									{
										ln.source.api.Date date = outputDataRow.getDate(i);
										helper.addDayProperty(Text.safeValueOf(mapping.getOutputDisplayName()), date, i);
									}
									else
									{
										helper.addStringProperty(Text.safeValueOf(mapping.getOutputDisplayName()), outputDataRow
												.getString(i), i);
									}
								}
							}
						}


					}
					// Cleared whatever the engine type, so the engine check runs only once per
					// initialization.
					firstRow = false;
				}

				// Exactly one output row is written per input row.
				outputDataRow.write();
			}


			@Override
			public void flush(OutputDataRow outputDataRow) throws ScriptExecutionException
			{
				// empty
			}


			@Override
			public void cleanup(Throwable throwable) throws Exception
			{
				// empty
			}
		};
	}


	/**
	 * Created lazily and reused, so every caller shares one controller bound to this node.
	 */
	public DOMEditController getEditController()
	{
		if (editController == null)
		{
			editController = new LoadPostingEditController(this);
		}
		return editController;
	}


	/**
	 * Registers one operation per property name; these names match the strings the setters return
	 * as changed properties.
	 */
	public static class LoadPostingEditController extends
			TransformerElementEditController<FI_LoadPostingTransformerElement>
	{

		public static final String POSTING_PROPERTIES = "postingProperties";
		public static final String LOAD_DMSCODE = "loadDMSCode";
		public static final String LOAD_TECHNICAL_DMSCODE = "loadTechnicalDMSCode";
		public static final String TECHNICAL_DMSCODE = "technicalDMSCode";


		public LoadPostingEditController(FI_LoadPostingTransformerElement node)
		{
			super(node);

			registerEditControllerOperation(POSTING_PROPERTIES, new PostingPropertiesOperation());
			registerEditControllerOperation(LOAD_DMSCODE, new LoadDmsCodeOperation());
			registerEditControllerOperation(LOAD_TECHNICAL_DMSCODE, new LoadTechnicalDmsCodeOperation());
			registerEditControllerOperation(TECHNICAL_DMSCODE, new TechnicalDmsCodeOperation());
		}
	}


	/**
	 * The list itself is edited through the object that getValue returns, which is the node's own
	 * mappings list.
	 */
	private static class PostingPropertiesOperation
			extends AbstractDOMEditController.AbstractForcedPropertyEditControllerOperation<FI_LoadPostingTransformerElement, List<FixedOutputToInputMapping>>
	{

		@Override
		protected List<String> setValue(DOMUIContext uiContext, FI_LoadPostingTransformerElement node,
				List<FixedOutputToInputMapping> value)
		{
			node.updateOutput(uiContext);
			node.nodeChanged(uiContext);
			return Arrays.asList("postingProperties", "outputMetaData", "outputDataColumnList");
		}


		@Override
		protected List<FixedOutputToInputMapping> getValue(DOMUIContext uiContext, FI_LoadPostingTransformerElement node)
		{
			return node.getMappings();
		}
	}

	private static class LoadDmsCodeOperation extends
			AbstractDOMEditController.AbstractEditControllerOperation<FI_LoadPostingTransformerElement, Boolean>
	{

		@Override
		protected List<String> setValue(DOMUIContext uiContext, FI_LoadPostingTransformerElement node, Boolean value)
		{
			return node.setLoadDmsCode(uiContext, value);
		}


		@Override
		protected Boolean getValue(DOMUIContext uiContext, FI_LoadPostingTransformerElement node)
		{
			return node.isLoadDmsCode();
		}
	}

	private static class LoadTechnicalDmsCodeOperation extends
			AbstractDOMEditController.AbstractEditControllerOperation<FI_LoadPostingTransformerElement, Boolean>
	{

		@Override
		protected List<String> setValue(DOMUIContext uiContext, FI_LoadPostingTransformerElement node, Boolean value)
		{
			return node.setLoadTechnicalDmsCode(uiContext, value);
		}


		@Override
		protected Boolean getValue(DOMUIContext uiContext, FI_LoadPostingTransformerElement node)
		{
			return node.isLoadTechnicalDmsCode();
		}
	}

	private static class TechnicalDmsCodeOperation extends
			AbstractDOMEditController.AbstractEditControllerOperation<FI_LoadPostingTransformerElement, String>
	{

		@Override
		protected List<String> setValue(DOMUIContext uiContext, FI_LoadPostingTransformerElement node, String value)
		{
			return node.setTechnicalDmsCode(uiContext, value);
		}


		@Override
		protected String getValue(DOMUIContext uiContext, FI_LoadPostingTransformerElement node)
		{
			return node.getTechnicalDmsCode();
		}
	}


	@NotNull
	@Override
	public Data getTypeName()
	{
		return UIText.DE("Drill-down auf Buchungssatzebene - Belegkopf laden");
	}


	/**
	 * Instantiate the DPSection.
	 *
	 * @param model model used in the dpsection
	 * @param mode mode to be used in the section
	 * @param options options to be used in the section
	 */
	@Override
	public DOMDPSection createDOMDPSection(DOMUIContext context, DOMDPSectionModel model, boolean forceReadOnly,
			DOMGUIController.Mode mode, DOMGUIController.Options... options)
	{
		return new FI_LoadPostingTransformerElementDPSection(context, model, mode, options);
	}


	/**
	 * Validates the current node.
	 *
	 * @param errors a list that is only used to add errors (i.e. the list that should not be cleared).
	 */
	@Override
	public void validateNode(List<Data> errors)
	{
		super.validateNode(errors);

		// At most one error is added, however many mappings lack an input column, because of the
		// break.
		for (FixedOutputToInputMapping mapping : mappings)
		{
			if (StringUtil.isEmpty(mapping.getInputColumn()))
			{
				errors.add(UIText.DE("Bitte weisen Sie jeder Eigenschaft des Belegkopfes eine Eingabespalte zu!"));
				break;
			}
		}
		// Enabling the technical option without naming a column is reported here, since
		// setLoadTechnicalDmsCode(true) leaves the name null.
		if (loadTechnicalDmsCode && StringUtil.isEmpty(technicalDmsCode))
		{
			errors.add(UIText.DE("Bitte geben Sie eine Spalte f\u00fcr den TechnicalDMSCode an!"));
		}
	}


	/**
	 * When the input is changed, we need to remove inputs that are no longer available.
	 */
	@Override
	public void subjectChanged(DOMExecutionContext context, DOMNodeListener.Subject subject)
	{
		super.subjectChanged(context, subject);
		updateConfig(context);
	}


	/**
	 * When the input is changed, we need to remove inputs that are no longer available.
	 */
	@Override
	public void nodeKilled(DOMExecutionContext context, AbstractDOMNode source, AbstractDOMNode destination)
	{
		super.nodeKilled(context, source, destination);
		updateConfig(context);
	}


	/**
	 * Return the least version available for this element.
	 *
	 * @return the version where this element is introduced.
	 */
	@Override
	protected DOMVersion getLeastAvailableElementVersion()
	{
		return DOMVersion.V9_0;
	}


	@Override
	protected Symbol doGetSymbol()
	{
		return Symbol.createCascadingSymbol(Symbol.LOGO_CALNOLIO_16, Symbol.SMALL_IMPORT);
	}


	@Override
	protected void doFillXMLElement(LNElement lnElement)
	{
		super.doFillXMLElement(lnElement);

		// Mappings are written in list order as PostingHeaderProperty children, so reloading keeps
		// the output column order.
		for (FixedOutputToInputMapping mapping : mappings)
		{
			lnElement.addChild(mapping.getXMLElement("PostingHeaderProperty"));
		}
		lnElement.setAttribute("loadDMSCode", XMLUtil.toString(loadDmsCode));
		lnElement.setAttribute("loadTechnicalDMSCode", XMLUtil.toString(loadTechnicalDmsCode));
		// The column name is written only while the option is on and the name is set, matching the
		// guard used for the output column.
		if (loadTechnicalDmsCode && !StringUtil.isEmpty(technicalDmsCode))
		{
			lnElement.setAttribute("technicalDMSCode", XMLUtil.toString(technicalDmsCode));
		}
	}


	@Override
	protected void doUpdateConfig(DOMExecutionContext context)
	{
		// Nothing is pruned while the input metadata is unknown; this keeps existing assignments
		// intact.
		ColumnMetaData inputMetaData = getInputMetaData();
		if (inputMetaData != null)
		{

			for (OutputToInputMapping mapping : mappings)
			{
				if (!StringUtil.isEmpty(mapping.getInputColumn())
						&& !inputMetaData.containsColumnName(mapping.getInputColumn()))
				{
					// Only the assignment is cleared, so the mapping stays in the list, validation
					// then reports it, and the node is marked changed once for each cleared
					// mapping.
					mapping.setInputColumn(null);
					nodeChanged(context);
				}
			}

			if (!StringUtil.isEmpty(technicalDmsCode) && !inputMetaData.containsColumnName(technicalDmsCode))
			{
				// Goes through the setter so the output metadata is recomputed as well.
				setTechnicalDmsCode(context, null);
			}
		}
	}


	private void loadFromElement(DOMImportExportHandler domImportExportHandler, LNElement lnElement)
	{

		// getChildren is cast through a raw List to get typed elements.
		for (LNElement element : (List<LNElement>) (List) lnElement.getChildren("PostingHeaderProperty"))
		{
			mappings.add(new FixedOutputToInputMapping(domImportExportHandler, element));
		}
		// Missing attributes default to false, so older XML without them loads with both options
		// off.
		loadDmsCode = XMLUtil.getBoolean(lnElement, "loadDMSCode", false);
		loadTechnicalDmsCode = XMLUtil.getBoolean(lnElement, "loadTechnicalDMSCode", false);
		// The column name is read only when the technical option is on, mirroring
		// doFillXMLElement.
		if (loadTechnicalDmsCode)
		{
			technicalDmsCode = XMLUtil.getStringOrNull(lnElement, "technicalDMSCode");
		}
	}


	private List<FixedOutputToInputMapping> getMappings()
	{
		return mappings;
	}


	private boolean isLoadDmsCode()
	{
		return loadDmsCode;
	}


	private List<String> setLoadDmsCode(DOMExecutionContext context, boolean loadDmsCode)
	{
		// An unchanged value reports no changes and touches nothing.
		if (Util.equals(this.loadDmsCode, loadDmsCode))
		{
			return Collections.emptyList();
		}
		this.loadDmsCode = loadDmsCode;
		if (loadDmsCode)
		{
			// Enabling appends a fixed VarChar mapping named DMSCode at the end of the list, so it
			// becomes the last mapping column.
			mappings.add(new FixedOutputToInputMapping("DMSCode", UIText.DE("Beleg"), true, StaticDataTypeBuilder
					.getStaticDataTypeBuilder(VarChar.TYPE)));
			nodeChanged(context);
			return Arrays.asList("loadDMSCode", "postingProperties", "outputMetaData", "outputDataColumnList");
		}
		for (Iterator<FixedOutputToInputMapping> it = mappings.iterator(); it.hasNext(); )
		{
			FixedOutputToInputMapping mapping = it.next();
			// Every fixed DMSCode mapping is removed, not just the first.
			if (mapping.isFixedOutputColumn() && Util.equals(mapping.getOutputColumn(), "DMSCode"))
			{
				it.remove();
			}
		}
		// Turning DMSCode off also turns off the technical code that belongs to it, and that
		// call's changes are merged. Example: with the technical code on, the result is the four
		// names from that call followed by the four added below, with outputMetaData and
		// outputDataColumnList each appearing twice.
		List<String> changes = new ArrayList<String>(setLoadTechnicalDmsCode(context, false));
		updateOutput(context);
		nodeChanged(context);
		changes.add("loadDMSCode");
		changes.add("postingProperties");
		changes.add("outputMetaData");
		changes.add("outputDataColumnList");
		return changes;
	}


	private boolean isLoadTechnicalDmsCode()
	{
		return loadTechnicalDmsCode;
	}


	private List<String> setLoadTechnicalDmsCode(DOMExecutionContext context, boolean loadTechnicalDmsCode)
	{
		if (Util.equals(this.loadTechnicalDmsCode, loadTechnicalDmsCode))
		{
			return Collections.emptyList();
		}
		this.loadTechnicalDmsCode = loadTechnicalDmsCode;
		// Turning the option off drops the column name, so a later re-enable starts without one.
		if (!loadTechnicalDmsCode)
		{
			technicalDmsCode = null;
			updateOutput(context);
			nodeChanged(context);
			return Arrays.asList("loadTechnicalDMSCode", "technicalDMSCode", "outputMetaData", "outputDataColumnList");
		}
		// Enabling only marks the node changed; no output column appears until a column name is
		// set.
		nodeChanged(context);
		return Arrays.asList("loadTechnicalDMSCode", "outputMetaData", "outputDataColumnList");
	}


	private String getTechnicalDmsCode()
	{
		return technicalDmsCode;
	}


	/**
	 * Null is accepted; doUpdateConfig passes it when the named input column no longer exists.
	 */
	private List<String> setTechnicalDmsCode(DOMExecutionContext context, @Nullable String technicalDmsCode)
	{
		if (Util.equals(this.technicalDmsCode, technicalDmsCode))
		{
			return Collections.emptyList();
		}
		this.technicalDmsCode = technicalDmsCode;
		updateOutput(context);
		nodeChanged(context);
		return Arrays.asList("technicalDMSCode", "outputMetaData", "outputDataColumnList");
	}
}
