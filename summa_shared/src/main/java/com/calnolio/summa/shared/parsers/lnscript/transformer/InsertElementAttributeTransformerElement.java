/*
 * Turns each input row into a row of seven fixed output columns describing an element attribute,
 * then hands that row to the script parser engine during execution. The output columns are held in
 * shared static metadata, and each instance keeps a list of mappings, one per column, saying where
 * each value comes from. The mappings are built either by the no-argument constructor or from XML
 * children. They are written back by doFillXMLElement, cleared of vanished input columns when the
 * node tree changes, and exposed to the detail panel through the edit controller operation
 * "outputToInputMapping". createDataRowTransformer returns a per-run transformer whose init must
 * run before transform.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.other.Symbol;
import ln.base_data.other.Unknown;
import ln.base_data.text.VarChar;
import ln.base_util.StringUtil;
import ln.source.api.ScriptExecutionException;
import ln.xml.LNElement;

import calnolio.api.dashboard.fidataaccess.engines.valueimport.LNScriptParserEngine;

import org.jetbrains.annotations.NotNull;

/***
 * The InsertElementAttributeTransformerElement maps input rows to element attribute rows
 * and hands them to the script parser engine during the process execution.
 */
public class InsertElementAttributeTransformerElement extends AbstractPipelineTransformerElement {
   /**
    * Shared by every instance and returned unchanged by getOutputMetaData. Column order matters,
    * because constructors and loadMappings pair mapping i with column i.
    */
   private static ColumnMetaData outputMetaData = new ColumnMetaData(
      Arrays.asList(
         new ColumnConfiguration("DimensionCode", StaticDataTypeBuilder.getStaticDataTypeBuilder((DataType) VarChar.TYPE)),
         new ColumnConfiguration("LegalEntityCode", StaticDataTypeBuilder.getStaticDataTypeBuilder((DataType) VarChar.TYPE)),
         new ColumnConfiguration("ElementCode", StaticDataTypeBuilder.getStaticDataTypeBuilder((DataType) VarChar.TYPE)),
         new ColumnConfiguration("FiscalYear", StaticDataTypeBuilder.getStaticDataTypeBuilder((DataType) Int32.TYPE)),
         new ColumnConfiguration("PeriodFrom", StaticDataTypeBuilder.getStaticDataTypeBuilder((DataType) Int32.TYPE)),
         new ColumnConfiguration("PeriodTo", StaticDataTypeBuilder.getStaticDataTypeBuilder((DataType) Int32.TYPE)),
         new ColumnConfiguration("Name", StaticDataTypeBuilder.getStaticDataTypeBuilder((DataType) VarChar.TYPE))));
   /**
    * The capacity equals the column count, because exactly one mapping per output column is added.
    */
   private List<OutputToInputMapping> outputMappings = new ArrayList<OutputToInputMapping>(outputMetaData.getColumnCount());

   private DOMEditController editController;

   /**
    * Creates a new transformer element.
    */
   public InsertElementAttributeTransformerElement() {
      super(PipelineEntryElement.OutputType.FIXED);
      // Only the first column, DimensionCode, is created with the extra argument "GLAccount". The
      // loop below creates columns 1 to 6 with just a name and a type.
      outputMappings.add(new OutputToInputMapping(outputMetaData.getColumnName(0), outputMetaData.getDataTypeBuilder(0).getDataType(), "GLAccount"));
      for (int i = 1; i < outputMetaData.getColumnCount(); i++) {
         outputMappings.add(new OutputToInputMapping(outputMetaData.getColumnName(i), outputMetaData.getDataTypeBuilder(i).getDataType()));
      }
   }

   /**
    * Creates a new transformer element from an import handler and an XML element.
    * @param importHandler the import handler
    * @param elem the element to import data from
    */
   public InsertElementAttributeTransformerElement(final DOMImportExportHandler importHandler, final LNElement elem) {
      // The base constructor reads the common attributes, and the mappings are then rebuilt from
      // the element's "OutputToInputMapping" children.
      super(importHandler, elem);
      loadMappings(elem);
   }

   @Override
   public ColumnMetaData getOutputMetaData() {
      return outputMetaData;
   }

   @Override
   public DataRowTransformer createDataRowTransformer(final ProcessLogger processLogger, final ClassLoader classLoader) throws ScriptExecutionException {
      return new DataRowTransformer(processLogger) {

         private ScriptExecutionContext context;

         @Override
         public void init(final ScriptExecutionContext ctx, final DataRowMetaData inputMetaData, final DataRowMetaData outputMetaData) throws ScriptExecutionException {
            // The context is only stored here. transform reads the script engine from it, so
            // calling transform before init would fail on a null context.
            this.context = ctx;
         }

         @Override
         public void transform(final InputDataRow inputRow, final OutputDataRow outputRow) throws ScriptExecutionException {

            for (OutputToInputMapping mapping : outputMappings) {
               // Each mapped value is passed through the output column's data type accept before
               // being set, so it takes on that column's type. An Int32 column such as FiscalYear,
               // for example, receives an Int32-typed value.
               outputRow.set(mapping.getOutputColumn(), outputRow.getMetaData().getDataType(mapping.getOutputColumn()).accept(mapping.getValue(inputRow)));
            }
            ScriptEngine engine = context.getScriptEngine();
            try {
               // Rows are handed on only when the running engine is an LNScriptParserEngine. With
               // any other engine the row is still filled and written, but no attribute is
               // handled.
               if (engine instanceof LNScriptParserEngine) {
                  ((LNScriptParserEngine) engine).handleAttributeRow(outputRow);
               }
            } catch (ScriptExecutionException e) {
               throw unwrap(e);
            }
            // The row is written after the engine has seen it, whether or not the engine branch
            // ran.
            outputRow.write();
         }

         @Override
         public void flush(final OutputDataRow outputRow) throws ScriptExecutionException {
            // nothing to do here
         }

         @Override
         public void cleanup(final Throwable reason) throws Exception {

         }

         private ScriptExecutionException unwrap(ScriptExecutionException e) {
            // Returns the given exception unchanged, so the catch above rethrows the same
            // exception.
            return e;
         }
      };
   }

   @Override
   @NotNull
   public Data getTypeName() {
      return UIText.DE("Daten in Buchungskreise importieren - Bezeichnungen laden");
   }

   @Override
   public void validateNode(final List<Data> problems) {
      super.validateNode(problems);
      // At most one problem is added, because the loop stops at the first invalid mapping however
      // many there are.
      for (OutputToInputMapping mapping : outputMappings) {
         if (!mapping.isValid()) {
            problems.add(UIText.DE("Bitte weisen Sie jeder Ausgabespalte eine Eingabespalte oder einen festen Wert zu!"));
            break;
         }
      }
   }

   protected Symbol doGetSymbol() {
      // The icon stacks the small import symbol over the 16-pixel logo.
      return Symbol.createCascadingSymbol(new Symbol[]{Symbol.LOGO_CALNOLIO_16, Symbol.SMALL_IMPORT});
   }

   @Override
   public DOMEditController getEditController() {
      // The controller is created on first request and then reused, so its registered operation is
      // set up only once per element.
      if (editController == null) {
         editController = new EditController(this);
      }
      return editController;
   }

   @Override
   public DOMDPSection createDOMDPSection(final DOMUIContext uiContext, final DOMDPSectionModel model, final boolean editable, final DOMGUIController.Mode mode, final DOMGUIController.Options... additionalOptions) {
      // The editable flag is not passed on. The section gets only the context, model, mode and
      // options.
      return new InsertElementAttributeTransformerElementDPSection(uiContext, model, mode, additionalOptions);
   }

   @Override
   public void subjectChanged(final DOMExecutionContext executionContextImpl, final DOMNodeListener.Subject subject) {
      super.subjectChanged(executionContextImpl, subject);
      // The input columns may have changed, so the mappings are checked against them again.
      updateConfig(executionContextImpl);
   }

   @Override
   public void nodeKilled(final DOMExecutionContext executionContextImpl, final AbstractDOMNode deadNode, final AbstractDOMNode origParent) {
      super.nodeKilled(executionContextImpl, deadNode, origParent);
      updateConfig(executionContextImpl);
   }

   @Override
   protected DOMVersion getLeastAvailableElementVersion() {
      return DOMVersion.V8_0;
   }

   @Override
   protected void doFillXMLElement(final LNElement resultElem) {
      super.doFillXMLElement(resultElem);
      for (OutputToInputMapping mapping : outputMappings) {
         resultElem.addChild(mapping.getXMLElement("OutputToInputMapping"));
      }
   }

   @Override
   protected void parentChanged(final DOMExecutionContext ctx, final AbstractDOMNode oldParent, final AbstractDOMNode newParent) {
      super.parentChanged(ctx, oldParent, newParent);
      // A node detached from its parent has no input to check against, so the update only runs
      // when it gets a new parent.
      if (newParent != null) {
         updateConfig(ctx);
      }
   }

   /**
    * Overwritten to validate whether input columns existed before and now do not
    * exist anymore. Clears the mapping's input column if that's the case.
    */
   @Override
   @SuppressWarnings("unchecked")
   protected void doUpdateConfig(final DOMExecutionContext context) {
      ColumnMetaData inputMD = getInputMetaData();
      if (inputMD != null) {
         boolean change = false;
         for (OutputToInputMapping mapping : outputMappings) {
            // Only mappings that name an input column are checked. An empty or null name counts as
            // unset and is left alone.
            if (!StringUtil.isEmpty(mapping.getInputColumn()) && !inputMD.containsColumnName(mapping.getInputColumn())) {
               mapping.setInputColumn(null);
               change = true;
            }
         }

         // nodeChanged fires once per update, however many mappings were cleared, and not at all
         // when nothing changed or the input metadata is null.
         if (change) {
            nodeChanged(context);
         }
      }
   }

   /**
    * Creates and adds all mappings from the given Node.
    * @param node the XML node
    */
   @SuppressWarnings("unchecked")
   private void loadMappings(final LNElement node) {
      List<LNElement> children = node.getChildren("OutputToInputMapping");
      for (int i = 0; i < children.size(); i++) {
         LNElement child = children.get(i);
         OutputToInputMapping m = new OutputToInputMapping(child);
         // A missing or Unknown fixed value becomes the NIL of column i's type. The DP section
         // compares DimensionCode's value against that NIL to choose its cell format. With more
         // children than the seven columns, the lookup of column i would go past the metadata.
         if (m.getFixedValue() == null || m.getFixedValue() instanceof Unknown) {
            m.setFixedValue(outputMetaData.getDataTypeBuilder(i).getDataType().NIL());
         }
         outputMappings.add(m);
      }
   }

   private List<OutputToInputMapping> getMappings() {
      return outputMappings;
   }

   /**
    * A DOMEditController to be used for the <code>InsertElementAttributeTransformerElement</code>.
    */
   static class EditController extends TransformerElement.TransformerElementEditController<InsertElementAttributeTransformerElement> {

      /**
       * This name is both the operation key and the model key that the DP section's mapping table
       * reads and listens to.
       */
      static final String OPERATION_NAME = "outputToInputMapping";

      /**
       * Creates a new EditController for the given <code>InsertElementAttributeTransformerElement</code>.
       * @param element the node
       */
      EditController(final InsertElementAttributeTransformerElement element) {
         super(element);
         registerEditControllerOperation(OPERATION_NAME, new MappingOperation());
      }
   }

   /**
    * An edit controller operation that provides access to the
    * <code>outputToInputMapping</code> property of <code>InsertElementAttributeTransformerElement</code>.
    */
   private static class MappingOperation extends AbstractDOMEditController.AbstractForcedPropertyEditControllerOperation<InsertElementAttributeTransformerElement, List<OutputToInputMapping>> {

      @Override
      protected List<String> setValue(final DOMUIContext ui, final InsertElementAttributeTransformerElement node, final List<OutputToInputMapping> value) {
         // It does not store the incoming list. It only signals a change and returns the three
         // property names that depend on the mapping.
         node.nodeChanged(ui);
         return Arrays.asList(new String[]{EditController.OPERATION_NAME, "outputMetaData", "outputDataColumnList"});
      }

      @Override
      protected List<OutputToInputMapping> getValue(final DOMUIContext ui, final InsertElementAttributeTransformerElement node) {
         // Returns the element's own list object, as held in outputMappings.
         return node.getMappings();
      }
   }
}
