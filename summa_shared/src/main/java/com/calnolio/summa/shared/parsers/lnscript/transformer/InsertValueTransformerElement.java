/*
 * Builds the pipeline transformer node that maps input rows onto a fixed set of value-import
 * columns: data level, adjustment level, legal entity, fiscal year, period, value, one column per
 * dimension code, and optional posting description and transaction currency columns.
 * buildOutputMetaData rebuilds this column layout whenever the dimension codes or either import
 * flag change. The same rebuild re-keys the output-to-input mappings by column name, so the
 * mapping list follows column order. At run time each row is filled from the mappings, handed to
 * the script engine when that engine is an LNScriptParserEngine, and then written. Settings are
 * stored as XML children and attributes, and four edit operations route UI changes back into the
 * rebuild.
 */
package com.calnolio.summa.shared.parsers.lnscript.transformer;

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
import com.calnolio.common.dom.script.elements.transformers.AbstractPipelineTransformerElement;
import com.calnolio.common.dom.script.elements.transformers.DataRowTransformer;
import com.calnolio.common.dom.script.elements.transformers.OutputToInputMapping;
import com.calnolio.common.dom.script.elements.transformers.TransformerElement;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.InputDataRow;
import com.calnolio.lisa.datawrapper.data.OutputDataRow;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.shared.etl.fsa.FWHConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Float64;
import ln.base_data.num.Int32;
import ln.base_data.other.Symbol;
import ln.base_data.other.Unknown;
import ln.base_data.text.VarChar;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.source.api.ScriptExecutionException;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import calnolio.api.dashboard.fidataaccess.engines.valueimport.LNScriptParserEngine;

import org.jetbrains.annotations.NotNull;

public class InsertValueTransformerElement extends AbstractPipelineTransformerElement
{
   /**
    * Replaced by a new instance on every buildOutputMetaData call, so callers that keep an old
    * reference will not see later column changes.
    */
   private ColumnMetaData outputMetaData;
   /**
    * Each code adds one dimension column after the six fixed columns. getDimensionCodes hands this
    * same list to the edit operation.
    */
   private List<String> dimensionCodes;
   /**
    * Kept in the same order as the output columns by buildOutputMetaData, with mappings matched by
    * output column name.
    */
   private List<OutputToInputMapping> outputToInputMappings;
   private boolean shouldImportBookingTexts;
   private boolean shouldImportTransactionCurrency;
   /**
    * Created lazily by getEditController and reused after that.
    */
   private DOMEditController editController;

   public InsertValueTransformerElement()
   {
      // The FIXED output type fits here because the output columns come from this element's own
      // metadata, not from the input.
      super(PipelineEntryElement.OutputType.FIXED);
      
      this.outputMetaData = new ColumnMetaData();
      this.dimensionCodes = new ArrayList<String>();
      this.outputToInputMappings = new ArrayList<OutputToInputMapping>();
      this.shouldImportBookingTexts = false;
      this.shouldImportTransactionCurrency = false;
      
      // A new element starts with one dimension code, so the default layout has seven columns: the
      // six fixed ones plus the GLAccount dimension column.
      this.dimensionCodes.add("GLAccount");
      buildOutputMetaData();
   }
   
   public InsertValueTransformerElement(DOMImportExportHandler importer, LNElement data)
   {
      // The XML constructor adds no default code. Its dimension codes come only from the stored
      // DimensionCode children, and validateNode reports an empty list.
      super(importer, data);
      
      this.outputMetaData = new ColumnMetaData();
      this.dimensionCodes = new ArrayList<String>();
      this.outputToInputMappings = new ArrayList<OutputToInputMapping>();
      this.shouldImportBookingTexts = false;
      this.shouldImportTransactionCurrency = false;
      
      // readXML has to run after the collections are created, because it adds to them and rebuilds
      // the metadata from them.
      readXML(data);
   }

   public ColumnMetaData getOutputMetaData()
   {
      return outputMetaData;
   }

   /**
    * The returned transformer holds only the execution context from init. init must therefore run
    * before transform, which reads the engine from that context.
    */
   public DataRowTransformer createDataRowTransformer(ProcessLogger processLogger, ClassLoader classLoader) throws ScriptExecutionException
   {
      return new DataRowTransformer(processLogger)
      {
         private ScriptExecutionContext scriptExecutionContext;
         
         @Override
         public void init(ScriptExecutionContext scriptExecutionContext, DataRowMetaData inputMetaData,
               DataRowMetaData outputMetaData) throws ScriptExecutionException
         {
            this.scriptExecutionContext = scriptExecutionContext;
         }
         
         // Nothing is buffered between rows, so flush and cleanup have nothing to emit or release.
         @Override
         public void flush(OutputDataRow outputRow) throws ScriptExecutionException
         {
         }
         
         @Override
         public void cleanup(Throwable throwable) throws Exception
         {
         }
         
         @Override
         public void transform(InputDataRow inputRow, OutputDataRow outputRow) throws ScriptExecutionException
         {
            // Each mapping supplies a value from the input row or its fixed value. The output
            // column's data type then converts it with accept before it is set, so a column typed
            // Int32 such as FiscalYear receives an Int32 form of the mapped value.
            for (OutputToInputMapping mapping : outputToInputMappings)
            {
               Data valueToSet = mapping.getValue(inputRow);
               outputRow.set(mapping.getOutputColumn(), outputRow.getMetaData().getDataType(mapping.getOutputColumn()).accept(valueToSet));
            }
            
            // The engine hook runs after all columns are filled, so it sees the complete row. It
            // runs before write, so an exception from it leaves the row unwritten.
            ScriptEngine engine = scriptExecutionContext.getScriptEngine();
            try
            {
               if (engine instanceof LNScriptParserEngine)
               {
                  ((LNScriptParserEngine) engine).handleValueRow(outputRow);
               }
            }
            catch (ScriptExecutionException ex)
            {
               // passThrough returns the same exception object, so the original exception and its
               // stack trace propagate unchanged.
               throw passThrough(ex);
            }
            
            outputRow.write();
         }
         
         private ScriptExecutionException passThrough(ScriptExecutionException ex)
         {
            return ex;
         }
      };
   }

   @NotNull
   public Data getTypeName()
   {
      return UIText.DE("Daten in Buchungskreise importieren - Werte laden");
   }
   
   @Override
   public void validateNode(List<Data> invalidNodeMessages)
   {
      super.validateNode(invalidNodeMessages);
      // At least one dimension code is required. The XML constructor can produce an empty list
      // because it adds no default code.
      if (dimensionCodes.isEmpty())
      {
         invalidNodeMessages.add(UIText.DE("Bitte geben Sie mindestens einen DimensionCode an!"));
      }
      
      for (OutputToInputMapping mapping : outputToInputMappings)
      {
         // dimension columns may stay without a value unless they are mapped to an input column
         if (!mapping.isValid() && (!mapping.getOutputColumn().startsWith("Dim_") || mapping.isUseInputColumn()))
         {
            // Only one such message is added however many mappings are invalid, because the loop
            // stops at the first failing mapping.
            invalidNodeMessages.add(UIText.DE("Bitte weisen Sie jeder Ausgabespalte eine Eingabespalte oder einen festen Wert zu!"));
            break;
         }
      }
   }
   
   @Override
   public void subjectChanged(DOMExecutionContext context, DOMNodeListener.Subject subject)
   {
      super.subjectChanged(context, subject);
      // Any change to an observed subject clears mapped input columns that the current input no
      // longer provides.
      updateConfig(context);
   }
   
   @Override
   public void nodeKilled(DOMExecutionContext context, AbstractDOMNode source, AbstractDOMNode parent)
   {
      super.nodeKilled(context, source, parent);
      updateConfig(context);
   }
   
   public DOMEditController getEditController()
   {
      if (editController == null)
      {
         // The controller registers its four operations in its constructor, so creating it once
         // here registers them once.
         editController = new InsertValueTransformerEditController(this);
      }
      return editController;
   }
   
   public DOMDPSection createDOMDPSection(DOMUIContext context, DOMDPSectionModel model, boolean isPopout, DOMGUIController.Mode mode, DOMGUIController.Options... options)
   {
      return new InsertValueTransformerElementDPSection(context, model, mode, options);
   }
   
   public boolean isShouldImportBookingTexts()
   {
      return shouldImportBookingTexts;
   }

   public boolean isShouldImportTransactionCurrency()
   {
      return shouldImportTransactionCurrency;
   }

   /**
    * The transaction currency flag is checked first and takes precedence. With both flags true the
    * result is V1911_2, with only booking texts it is V2013_2, and with neither it is V8_0.
    */
   protected DOMVersion getLeastAvailableElementVersion()
   {
      if (isShouldImportTransactionCurrency())
      {
         return DOMVersion.V1911_2;
      }
      else if (isShouldImportBookingTexts())
      {
         return DOMVersion.V2013_2;
      }
      return DOMVersion.V8_0;
   }
   
   @Override
   protected Symbol doGetSymbol()
   {
      return Symbol.createCascadingSymbol(Symbol.LOGO_CALNOLIO_16, Symbol.SMALL_IMPORT);
   }
   
   @Override
   protected void doFillXMLElement(LNElement data)
   {
      super.doFillXMLElement(data);
      
      // Each code is written as a separate DimensionCode child, and readXML reads them back in
      // document order.
      for (String dimensionCode: dimensionCodes)
      {
         LNElement dimensionCodeData = new LNElement("DimensionCode");
         dimensionCodeData.setAttribute("code", XMLUtil.toString(dimensionCode));
         data.addChild(dimensionCodeData);
      }
      
      for (OutputToInputMapping mapping : outputToInputMappings)
      {
         // Mappings are written in the list's current order. readXML relies on that order when it
         // looks up each mapping's column type by index.
         data.addChild(mapping.getXMLElement("OutputToInputMapping"));
      }
      
      data.setAttribute("shouldImportBookingTexts", XMLUtil.toString(shouldImportBookingTexts));
      data.setAttribute("shouldImportTransactionCurrency", XMLUtil.toString(shouldImportTransactionCurrency));
   }
   
   @Override
   protected void parentChanged(DOMExecutionContext context, AbstractDOMNode source, AbstractDOMNode oldParent)
   {
      super.parentChanged(context, source, oldParent);
      // A null old parent means the node is being attached for the first time rather than moved,
      // so no reconciliation with a new input runs.
      if (oldParent != null)
      {
         updateConfig(context);
      }
   }
   
   protected void doUpdateConfig(DOMExecutionContext context)
   {
      // With no input metadata yet, nothing is checked and the mappings keep their input column
      // names.
      ColumnMetaData metaData = getInputMetaData();
      if (metaData != null)
      {
         boolean changed = false;
         for (OutputToInputMapping mapping : outputToInputMappings)
         {
            // An input column that no longer exists in the input is cleared to null, leaving the
            // mapping unassigned. For example, a mapping on column "Amount" is cleared once
            // "Amount" is removed upstream.
            if (!StringUtil.isEmpty(mapping.getInputColumn()) && !metaData.containsColumnName(mapping.getInputColumn()))
            {
               mapping.setInputColumn(null);
               changed = true;
            }
         }
         if (changed)
         {
            // nodeChanged runs at most once, however many mappings were cleared.
            nodeChanged(context);
         }
      }
   }
   
   private List<String> getDimensionCodes()
   {
      return dimensionCodes;
   }
   
   private List<OutputToInputMapping> getOutputToInputMappings()
   {
      return outputToInputMappings;
   }

   private void readXML(LNElement data)
   {
      for (LNElement dimensionCodeData : (List<LNElement>) data.getChildren("DimensionCode"))
      {
         String dimensionCode = XMLUtil.getString(dimensionCodeData, "code");
         dimensionCodes.add(dimensionCode);
      }
      
      shouldImportBookingTexts = XMLUtil.getBoolean(data, "shouldImportBookingTexts", false);
      shouldImportTransactionCurrency = XMLUtil.getBoolean(data, "shouldImportTransactionCurrency", false);
      // This first rebuild runs after the flags are read, so the metadata here already holds the
      // optional columns.
      buildOutputMetaData();
      outputToInputMappings.clear();
      List<LNElement> mappingList = (List<LNElement>) data.getChildren("OutputToInputMapping");
      for (int i = 0; i < mappingList.size(); i++)
      {
         LNElement mappingData = mappingList.get(i);
         OutputToInputMapping mapping = new OutputToInputMapping(mappingData);
         if (mapping.getFixedValue() == null || mapping.getFixedValue() instanceof Unknown)
         {
            // The fixed value type is looked up by the mapping's position in the XML, not by its
            // column name. A missing or Unknown fixed value becomes the NIL of that column's type,
            // and stays null when the builder at index i is null.
            DataTypeBuilder typeBuilder = outputMetaData.getDataTypeBuilder(i);
            mapping.setFixedValue(typeBuilder == null ? null : typeBuilder.getDataType().NIL());
         }
         outputToInputMappings.add(mapping);
      }
      
      // Rebuilding again puts the mappings read into column order. Mappings already read
      // are kept by name.
      if (shouldImportBookingTexts || shouldImportTransactionCurrency)
      {
         buildOutputMetaData();
      }
   }
   
   /**
    * The flag is set before the rebuild because buildOutputMetaData reads it to decide whether the
    * PostingDescription column exists. updateOutput then passes the new layout on, and nodeChanged
    * marks the node as modified.
    */
   private void updateBookingTextsImport(boolean newValue, DOMExecutionContext context)
   {
      this.shouldImportBookingTexts = newValue;
      buildOutputMetaData();
      updateOutput(context);
      nodeChanged(context);
   }
   
   /**
    * This follows the same order as the booking texts update. Here the flag controls the
    * TransactionCurrencyCode column, which always comes after PostingDescription when both are
    * enabled.
    */
   private void updateTransactionCurrencyImport(boolean newValue, DOMExecutionContext context)
   {
      this.shouldImportTransactionCurrency = newValue;
      buildOutputMetaData();
      updateOutput(context);
      nodeChanged(context);
   }
   
   private void buildOutputMetaData()
   {
      outputMetaData = new ColumnMetaData();
      // These six fixed columns always lead the layout, in this order, with the types VarChar,
      // VarChar, VarChar, Int32, Int32 and Float64.
      outputMetaData.addDataColumn(new ColumnConfiguration("DataLevelCode", StaticDataTypeBuilder.getStaticDataTypeBuilder((DataType) VarChar.TYPE)));
      outputMetaData.addDataColumn(new ColumnConfiguration("AdjustmentLevelCode", StaticDataTypeBuilder.getStaticDataTypeBuilder((DataType) VarChar.TYPE)));
      outputMetaData.addDataColumn(new ColumnConfiguration("LegalEntityCode", StaticDataTypeBuilder.getStaticDataTypeBuilder((DataType) VarChar.TYPE)));
      outputMetaData.addDataColumn(new ColumnConfiguration("FiscalYear", StaticDataTypeBuilder.getStaticDataTypeBuilder((DataType) Int32.TYPE)));
      outputMetaData.addDataColumn(new ColumnConfiguration("Period", StaticDataTypeBuilder.getStaticDataTypeBuilder((DataType) Int32.TYPE)));
      outputMetaData.addDataColumn(new ColumnConfiguration("Value", StaticDataTypeBuilder.getStaticDataTypeBuilder((DataType) Float64.TYPE)));
      for (String dimensionCode : dimensionCodes)
      {
         outputMetaData.addDataColumn(new ColumnConfiguration(FWHConstants.createDimensionColumnName(dimensionCode), StaticDataTypeBuilder.getStaticDataTypeBuilder((DataType) VarChar.TYPE)));
      }
      if (shouldImportBookingTexts)
      {
         outputMetaData.addDataColumn(new ColumnConfiguration("PostingDescription", StaticDataTypeBuilder.getStaticDataTypeBuilder((DataType) VarChar.TYPE)));
      }
      if (shouldImportTransactionCurrency)
      {
         outputMetaData.addDataColumn(new ColumnConfiguration("TransactionCurrencyCode", StaticDataTypeBuilder.getStaticDataTypeBuilder((DataType) VarChar.TYPE)));
      }
      
      // Existing mappings are indexed by output column name. If two mappings share a name, the
      // later one replaces the earlier in the map.
      Map<String, OutputToInputMapping> map = new HashMap<String, OutputToInputMapping>();
      for (OutputToInputMapping otim: outputToInputMappings)
      {
         map.put(otim.getOutputColumn(), otim);
      }
      
      // The list is rebuilt from the columns. A mapping whose column no longer exists, for example
      // a dimension column whose code was removed, is dropped.
      outputToInputMappings.clear();
      // With codes GLAccount and CostCenter and both flags on there are ten columns. Switching
      // booking texts off leaves nine columns, drops the PostingDescription mapping and keeps the
      // other nine mappings unchanged.
      for (int i = 0; i < outputMetaData.getColumnCount(); i++)
      {
         String outputColumnName = outputMetaData.getColumnName(i);
         
         OutputToInputMapping otim = map.get(outputColumnName);
         if (otim == null)
         {
            if (Util.equals(outputColumnName, "DataLevelCode"))
            {
               // A newly created DataLevelCode mapping defaults to the fixed value "Actual". A
               // mapping that already exists keeps its own value.
               outputToInputMappings.add(new OutputToInputMapping(outputColumnName, outputMetaData.getDataTypeBuilder(i).getDataType(), "Actual"));
            }
            else if (Util.equals(outputColumnName, "AdjustmentLevelCode"))
            {
               // A newly created AdjustmentLevelCode mapping defaults to the fixed value
               // "LocalGAAP".
               outputToInputMappings.add(new OutputToInputMapping(outputColumnName, outputMetaData.getDataTypeBuilder(i).getDataType(), "LocalGAAP"));
            }
            else
            {
               // Every other new column gets a mapping built only from its name and type, with no
               // input column or fixed value given here.
               outputToInputMappings.add(new OutputToInputMapping(outputColumnName, outputMetaData.getDataTypeBuilder(i).getDataType()));
            }
         }
         else
         {
            outputToInputMappings.add(otim);
         }
      }
   }
   
   public static class InsertValueTransformerEditController extends TransformerElement.TransformerElementEditController<InsertValueTransformerElement>
   {
      /**
       * These four keys are the property names under which the operations are registered, and the
       * operations return them to report affected properties.
       */
      public static final String DIMENSION_CODES = "dimensionCodes";
      public static final String OUTPUT_TO_INPUT_MAPPING = "outputToInputMapping";
      public static final String SHOULD_IMPORT_BOOKING_TEXTS = "shouldImportBookingTexts";
      public static final String SHOULD_IMPORT_TRANSACTION_CURRENCY = "shouldImportTransactionCurrency";
      
      InsertValueTransformerEditController(InsertValueTransformerElement element)
      {
         super(element);
         
         registerEditControllerOperation(DIMENSION_CODES, new DimensionCodesOperation());
         registerEditControllerOperation(OUTPUT_TO_INPUT_MAPPING, new OutputToInputMappingOperation());
         registerEditControllerOperation(SHOULD_IMPORT_BOOKING_TEXTS, new BookingTextsOperation());
         registerEditControllerOperation(SHOULD_IMPORT_TRANSACTION_CURRENCY, new TransactionCurrencyOperation());
      }
      
   }

   private static class DimensionCodesOperation extends AbstractDOMEditController.AbstractForcedPropertyEditControllerOperation<InsertValueTransformerElement, List<String>>
   {

      @Override
      protected List<String> setValue(DOMUIContext context, InsertValueTransformerElement element, List<String> value)
      {
         // Rebuilds the columns from the element's current dimension code list, then updates the
         // output. It reports the mapping property as affected too, because adding or removing a
         // code adds or drops mappings.
         element.buildOutputMetaData();
         element.updateOutput(context);
         element.nodeChanged(context);
         return Arrays.asList("dimensionCodes", "outputToInputMapping");
      }

      @Override
      protected List<String> getValue(DOMUIContext context, InsertValueTransformerElement element)
      {
         // Returns the element's own list rather than a copy.
         return element.getDimensionCodes();
      }
   }
   
   private static class OutputToInputMappingOperation extends AbstractDOMEditController.AbstractForcedPropertyEditControllerOperation<InsertValueTransformerElement, List<OutputToInputMapping>>
   {
      @Override
      protected List<String> setValue(DOMUIContext context, InsertValueTransformerElement element, List<OutputToInputMapping> value)
      {
         // The mapping list is edited through the reference from getValue, so only a change
         // notification is needed here. The output metadata and column list are reported as
         // affected as well.
         element.nodeChanged(context);
         return Arrays.asList("outputToInputMapping", "outputMetaData", "outputDataColumnList");
      }

      @Override
      protected List<OutputToInputMapping> getValue(DOMUIContext context, InsertValueTransformerElement element)
      {
         // Returns the live list that buildOutputMetaData clears and refills.
         return element.getOutputToInputMappings();
      }
   }
   
   private static class BookingTextsOperation extends AbstractDOMEditController.AbstractEditControllerOperation<InsertValueTransformerElement, Boolean>
   {
      
      @Override
      protected List<String> setValue(DOMUIContext domContext, InsertValueTransformerElement element, Boolean value)
      {
         // Delegates to updateBookingTextsImport, which rebuilds the columns and adds or drops the
         // PostingDescription mapping.
         element.updateBookingTextsImport(value, domContext);
         return Collections.singletonList(InsertValueTransformerElement.InsertValueTransformerEditController.SHOULD_IMPORT_BOOKING_TEXTS);
      }

      @Override
      protected Boolean getValue(DOMUIContext domContext, InsertValueTransformerElement element)
      {
         return element.isShouldImportBookingTexts();
      }
   }

   private static class TransactionCurrencyOperation extends AbstractDOMEditController.AbstractEditControllerOperation<InsertValueTransformerElement, Boolean>
   {

      @Override
      protected List<String> setValue(DOMUIContext domContext, InsertValueTransformerElement element, Boolean value)
      {
         // Delegates to updateTransactionCurrencyImport, which rebuilds the columns and adds or
         // drops the TransactionCurrencyCode mapping.
         element.updateTransactionCurrencyImport(value, domContext);
         return Collections.singletonList(InsertValueTransformerElement.InsertValueTransformerEditController.SHOULD_IMPORT_TRANSACTION_CURRENCY);
      }

      @Override
      protected Boolean getValue(DOMUIContext domContext, InsertValueTransformerElement element)
      {
         return element.isShouldImportTransactionCurrency();
      }
   }
}
