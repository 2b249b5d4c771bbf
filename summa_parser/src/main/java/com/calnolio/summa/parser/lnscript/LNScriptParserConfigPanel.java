/*
 * Builds a tabbed configuration panel for a script-based parser. The first tab always holds the
 * general settings. A reporting-entities tab is added only when the script's internal parameters
 * include a financial area. After these comes one tab per user-defined script whose dashboard has
 * a GUI. The section model is the shared state: its "scriptNodes", "internalParameters" and
 * "userDefinedParameterList" properties feed a listener that recomputes parameters or rebuilds the
 * tabs. initModel must run first, because it stores the model and creates the sub-panels. After
 * that, a persisted context is loaded into a parser config and the panels, and it is written back
 * out after copying the current panel values into that config.
 */
package com.calnolio.summa.parser.lnscript;

import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.etl.fsa.script.DPSectionModelScriptContainerListDataProvider;
import com.calnolio.summa.client.etl.fsa.script.ParameterListExecutionDataProvider;
import com.calnolio.summa.client.sections.importconfiguration.ScriptInternalParameters;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParserAssignmentTableContextSource;
import com.calnolio.summa.client.sections.script.ScriptDashboard;
import com.calnolio.summa.client.sections.script.dataproviders.SummaScriptDataProvider;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;
import com.calnolio.summa.parser.stagingarea.LNFWHDimensionPanel;
import com.calnolio.summa.parser.stagingarea.LNFWHValueTransformationPanel;
import com.calnolio.summa.parser.util.assignmenttable.AbstractTabbedParserConfigPanel;
import com.calnolio.summa.parser.util.assignmenttable.ReportingEntitiesAssignmentPanel;
import com.calnolio.summa.parser.util.parserconfig.LNFWHParserDimensionConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.etl.fsa.InternalParameters;
import com.calnolio.summa.shared.etl.fsa.ScriptParameterContainer;
import com.calnolio.summa.shared.parsers.lnscript.SplitImportOptions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_log.Logger;

public class LNScriptParserConfigPanel extends AbstractTabbedParserConfigPanel
{
   // Tabs
   private final FormPanel generalTabPanel = new FormPanel(true);
   private final FormPanel companyTabPanel = new FormPanel(true);
   /**
    * Holds every dashboard built by rebuildTabs, including those without a GUI that never got a
    * tab, so killDashboards can kill all of them.
    */
   private final List<ScriptDashboard> dashboards = new ArrayList<ScriptDashboard>();

   // Panels
   private LNScriptNodePanel scriptNodePanel;
   private LNScriptParserGeneralPanel generalParserPanel;
   private ReportingEntitiesAssignmentPanel reportingEntitiesPanel;
   private LNFWHDimensionPanel dimensionPanel;
   private LNFWHValueTransformationPanel valueTransformationPanel;

   /**
    * Stays null until setSuSaParserAssignmentTableContext runs for the first time; the listener
    * checks for that before syncing.
    */
   private LNScriptParserConfig parserConfig;

   private DPSectionModel sectionModel;

   public LNScriptParserConfigPanel(DetailPanelContext uiContext)
   {
      super(uiContext);
   }

   @Override
   public void initModel(DPSectionModel model)
   {
      super.initModel(model);

      // Must be stored before initPanels, which hands this model to the sub-panels and registers
      // the listener on it.
      this.sectionModel = model;
      initPanels();
   }

   public SuSaParserAssignmentTableContext getSuSaParserAssignmentTableContext()
   {
      // Flushes the current panel values into parserConfig first, so the persistent form reflects
      // unsaved edits.
      updateConfigFromPanels();

      SuSaParserAssignmentTableContext annotatedContext = this.parserConfig.toPersistent();
      // Reloads the panels from the context just produced, marked as coming from the database, so
      // the section model's split import options are left untouched.
      setSuSaParserAssignmentTableContext(annotatedContext, SuSaParserAssignmentTableContextSource.DATABASE);
      return annotatedContext;
   }

   public void setSuSaParserAssignmentTableContext(SuSaParserAssignmentTableContext context,
         SuSaParserAssignmentTableContextSource lastSetSource)
   {
      if (context == null)
      {
         // With no stored context, the panels are filled from the persistent form of an empty
         // parser config.
         context = this.createDefaultContext();
      }

      this.parserConfig = new LNScriptParserConfig(context);

      // A simple map-backed model: each set stores the value and fires a change for that key.
      // loadData fills it, and then the dimension and value-transformation panels are bound to it.
      AbstractPanelModel panelModel = new AbstractPanelModel()
      {
         private Map<String, Object> values = new HashMap<String, Object>();

         @Override
         public void set(String key, Object value)
         {
            this.values.put(key, value);
            this.firePropertyChange(key);
         }

         @Override
         public Object get(String key)
         {
            return this.values.get(key);
         }
      };

      parserConfig.loadData(panelModel);

      reportingEntitiesPanel.setCompanyList(parserConfig.getCompanyList());

      // Only take over the split import options into the section model when the context comes from a user import,
      // not when it is loaded from the database.
      if (lastSetSource == SuSaParserAssignmentTableContextSource.USER_IMPORT)
      {
         sectionModel.set("splitImportOptions", this.parserConfig.getSplitImportOptions());
      }

      this.dimensionPanel.initModel(panelModel);
      this.valueTransformationPanel.initModel(panelModel);
      this.generalParserPanel.setConfig(this.parserConfig.getDimensionConfig());
      this.generalParserPanel.setBookingPeriods(this.parserConfig.getBookingPeriodsPerYear());
      this.generalParserPanel.setAdjustmentLevelSuffixList(this.parserConfig.getAdjustmentLevelSuffixList());
   }

   public boolean validateProperties()
   {

      // Perform generic validation first
      try
      {
         // Stops at the first panel that throws. Focus always goes to the general panel, whichever
         // panel failed.
         this.dimensionPanel.validateProperties();
         this.valueTransformationPanel.validateProperties();
         this.generalParserPanel.validateProperties();
         this.scriptNodePanel.validateProperties();
      }
      catch (ValidationException e)
      {
         requestFocus(this.generalParserPanel);
         LNOptionPane.showErrorMessage(this, UIText.DE("Allgemein"), LNException.getMessageDataFrom(e));
         return false;
      }

      InternalParameters parameters = getInternalParameters();
      // The reporting-entities tab exists only in this case, so its contents are validated only
      // then.
      boolean containsFinancialAreaDimension = parameters.containsFinancialArea() || parameters.containsFinancialAreasTable();

      // validate reportingEntitiesPanel when this panel is required
      if (containsFinancialAreaDimension)
      {
         if (!this.reportingEntitiesPanel.validateProperties(true))
         {
            // No message is shown here when this check fails; the method only moves focus and
            // reports failure.
            requestFocus(this.reportingEntitiesPanel);
            return false;
         }
      }

      return true;

   }

   @Override
   public void activate()
   {
      super.activate();

      this.generalParserPanel.activate();
      this.generalParserPanel.refreshUI();

      this.reportingEntitiesPanel.activate();

      // Tabs and dashboards are rebuilt on every activation, since deactivate kills the
      // dashboards.
      this.rebuildTabs();
   }

   @Override
   public void deactivate()
   {
      super.deactivate();

      this.generalParserPanel.deactivate();
      this.reportingEntitiesPanel.deactivate();

      this.killDashboards();
   }

   private InternalParameters getInternalParameters()
   {
      // Callers use the result without a null check, so the model must already hold this value
      // whenever tabs are rebuilt, properties are validated or the config is updated.
      return (InternalParameters) this.sectionModel.get("internalParameters");
   }

   private void initPanels()
   {
      // Scrollpane tab
      this.scriptNodePanel = new LNScriptNodePanel(this.sectionModel);
      this.generalParserPanel = new LNScriptParserGeneralPanel(this.sectionModel);
      this.dimensionPanel = new LNFWHDimensionPanel();
      this.valueTransformationPanel = new LNFWHValueTransformationPanel();
      this.generalParserPanel.refreshUI();

      InnerFormPanel scrollPanel = new InnerFormPanel();
      FormLayout formLayout = FormLayout.createEmbeddedDefault(scrollPanel);
      formLayout.add(0, 0, this.scriptNodePanel, FormPanel.BOTH_FILL);
      formLayout.add(0, 1, this.generalParserPanel, FormPanel.BOTH_FILL);
      formLayout.add(0, 2, this.dimensionPanel, FormPanel.BOTH_FILL);
      // Added without BOTH_FILL, unlike the three panels above it, so it keeps its own size.
      formLayout.add(0, 3, this.valueTransformationPanel);
      formLayout.setVerticalGapBefore(this.dimensionPanel, FormGap.GAP_BETWEEN_ROWS);
      formLayout.setVerticalGapBefore(this.valueTransformationPanel, FormGap.GAP_BETWEEN_ROWS);
      formLayout.addColumnToFillIfSpaceAvailable(0);
      // Extra vertical space goes to row 0, the script node panel.
      formLayout.addRowToFillIfSpaceAvailable(0);

      LNScrollPane scrollPane = LNScrollPane.createForInnerFormPanel(scrollPanel);
      scrollPane.setViewportView(scrollPanel);
      scrollPane.setViewportBorder(null);
      scrollPane.setBorder(null);

      this.generalTabPanel.add(0, 0, scrollPane, FormPanel.BOTH_FILL);
      this.generalTabPanel.addColToFillIfSpaceAvailable(scrollPane);


      // Reporting Entities tab
      this.reportingEntitiesPanel = ReportingEntitiesAssignmentPanel.createDataSourceIDFirstMonthOfFinancialYearAllowingNegativeDeviation(this, true);
      this.reportingEntitiesPanel.initModel(this.sectionModel);

      this.companyTabPanel.add(0, 0, this.reportingEntitiesPanel, FormPanel.BOTH_FILL);
      this.companyTabPanel.addColToFillIfSpaceAvailable(0);
      this.companyTabPanel.addRowToFillIfSpaceAvailable(0);

      // Listens to "userDefinedParameterList" and "internalParameters" because they decide which
      // tabs exist, and to "scriptNodes" because the internal parameters are derived from it.
      this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener("userDefinedParameterList",
            this.propertyChangeListener);
      this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener("internalParameters",
            this.propertyChangeListener);
      this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener("scriptNodes", this.propertyChangeListener);
   }

   /**
    * As a field initializer it is created before the constructor body runs, so it already exists
    * when initPanels registers it.
    */
   PropertyChangeListener propertyChangeListener = new PropertyChangeListener()
   {

      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
         // a change of the script nodes recomputes the internal parameters; any other change rebuilds the tabs
         if (evt.getPropertyName().equals("scriptNodes"))
         {
            // The internal parameters are recomputed from the whole current script node
            // collection, not patched per change.
            LNScriptParserConfigPanel.this.sectionModel.set("internalParameters",
                  ScriptInternalParameters.getInternalParameters((Collection) LNScriptParserConfigPanel.this.sectionModel
                        .get("scriptNodes")));
         }
         else
         {
            rebuildTabs();
            // Before any context has been set there is no config to sync, so only the tabs are
            // rebuilt.
            if (parserConfig != null)
            {
               updateConfigFromPanels();
            }
         }
      }
   };

   /**
    * Updates the internal parser configuration object from values of panels.
    */
   private void updateConfigFromPanels()
   {
      InternalParameters parameters = getInternalParameters();
      // Company list and split import options are taken over only when the reporting-entities tab
      // applies.
      if (parameters.containsFinancialArea() || parameters.containsFinancialAreasTable())
      {
         this.parserConfig.setCompaniesList(this.reportingEntitiesPanel.getCompanyList());
         this.parserConfig.setSplitImportOptions(this.reportingEntitiesPanel.getSplitImportOptions());
      }
      else
      {
         // Otherwise they are cleared in the config, the panel and the section model alike, so
         // company assignments from an earlier script setup are not kept or persisted.
         this.parserConfig.setCompaniesList(new ArrayList<>());
         this.parserConfig.setSplitImportOptions(new SplitImportOptions());
         this.reportingEntitiesPanel.setCompanyList(new ArrayList<>());
         this.sectionModel.set("splitImportOptions", new SplitImportOptions());
      }
      
      this.parserConfig.setBookingPeriodsPerYear(this.generalParserPanel.getBookingPeriods());
      this.parserConfig.setAdjustmentLevelSuffixList(this.generalParserPanel.getAdjustmentLevelSuffixList());

      // A fresh dimension config is filled by three panels in turn and then replaces the old one,
      // so nothing carries over from the previous config except what the panels write.
      LNFWHParserDimensionConfig config = new LNFWHParserDimensionConfig();
      this.dimensionPanel.fillConfig(config);
      this.valueTransformationPanel.fillConfig(config);
      this.generalParserPanel.fillConfig(config);
      this.parserConfig.setDimensionConfig(config);
   }

   /**
    * Creates a default SuSa parser assignment table context from an empty parser configuration.
    */
   private SuSaParserAssignmentTableContext createDefaultContext()
   {
      LNScriptParserConfig defaultConfig = new LNScriptParserConfig();
      return defaultConfig.toPersistent();
   }

   private void rebuildTabs()
   {
      // Remove & recreate dashboard panels
      killDashboards();
      // The selected tab index is saved before clearing. It is restored only if it still fits, so
      // index 3 with 2 tabs left stays unselected.
      int index = getCurrentTabIndex();
      removeAllTabs();

      this.addTab(this.generalTabPanel, UIText.DE("Allgemein"));
      InternalParameters parameters = getInternalParameters();
      if (parameters.containsFinancialArea() || parameters.containsFinancialAreasTable())
      {
         this.addTab(this.companyTabPanel, UIText.DE("Buchungskreise"));
      }

      // Assumes the model holds a non-null list of containers under this key; the raw double cast
      // skips the generic check.
      for (ScriptParameterContainer container : (List<ScriptParameterContainer>) (List) this.sectionModel
            .get("userDefinedParameterList"))
      {
         try
         {
            IdentifiableView scriptNode = container.getScriptNode();
            // The script is read through the resource manager for this node; the parameter list
            // comes separately from the script node servlet by object ID.
            Script script = (Script) ResourceManager.getInstance().readResource(null, scriptNode, AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR);
            List paramList = ServletAccess.get(ScriptNodeServlet.class)
                  .readParameterList(scriptNode.getObjectID());
            SummaScriptDataProvider dataProvider = new SummaScriptDataProvider(script, scriptNode.getName(),
                  scriptNode.getObjectID());
            ParameterListExecutionDataProvider executionDataProvider = new ParameterListExecutionDataProvider(dataProvider, paramList);
            // Parameter edits on the dashboard are written back into the
            // "userDefinedParameterList" entry for this script node's object ID.
            DPSectionModelScriptContainerListDataProvider scriptDataProvider = new DPSectionModelScriptContainerListDataProvider(
                  executionDataProvider, this.sectionModel, "userDefinedParameterList", container.getScriptNode()
                        .getObjectID());
            ScriptDashboard dashboard = new ScriptDashboard(scriptNode, this.getUIContext(), script, script
                  .getRootElementUI().getShowByUsePanel(), scriptDataProvider);
            // Registered before the GUI check, so dashboards without a tab are still killed later.
            this.dashboards.add(dashboard);
            if (dashboard.hasGUI())
            {
               this.addTab(dashboard, Text.valueOf(container.getScriptNode().getName()));
            }
         }
         catch (ServerAccessException e)
         {
            // A failure for one container does not stop the loop. Server errors are shown, IO
            // errors are logged and license errors are skipped silently; the remaining containers
            // still get their tabs.
            ServerAccessUIUtil.showErrorMessage(null, e);
         }
         catch (IOException e)
         {
            Logger.fatal(e);
         }
         catch (LicenseException e)
         {
            // ignored
         }
      }

      // Example: if index 2 was selected and the reporting-entities tab disappears, leaving two
      // tabs, index 2 is out of range and the selection is not restored.
      if (index >= 0 && index < this.getTabCount())
      {
         this.setCurrentTab(index);
      }
   }

   private void killDashboards()
   {
      for (ScriptDashboard dashboard : this.dashboards)
      {
         dashboard.kill();
      }
      // Cleared after killing so the same dashboard is never killed twice.
      this.dashboards.clear();
   }

}
