/*
 * Builds a tabbed configuration panel for a detail-panel section. The first tab is a fixed
 * configuration tab that edits the model's "scriptNodes" list, and it is followed by one dashboard
 * tab for each entry of the model's "userDefinedParameterList". For each entry the script resource
 * and its server-side parameter list are read and wrapped in nested data providers, so the
 * dashboard sees predefined values overlaid by user-defined ones kept in the section model.
 * initDPSection must run before rebuildTabs, because rebuildTabs uses the configuration tab and
 * model set there. Tabs are rebuilt on activation and on each change of the parameter list, and
 * every rebuild and deactivation kills the dashboards made before.
 */
package com.calnolio.summa.client.etl.fsa;

import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.etl.fsa.script.DPSectionModelScriptContainerListDataProvider;
import com.calnolio.summa.client.etl.fsa.script.ParameterListExecutionDataProvider;
import com.calnolio.summa.client.sections.script.ScriptDashboard;
import com.calnolio.summa.client.sections.script.dataproviders.SummaScriptDataProvider;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;
import com.calnolio.summa.client.widgets.ScriptNodeListEditorModel;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.etl.fsa.ScriptParameterContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * This DP section tab provides the possibility to the user to configure script based ETL process nodes.
 */
public class ETLProcessNodeConfigurationDPSectionTab extends DPSectionTab {
  
  /**
   * Dashboards created by the last rebuild, including those without a GUI that got no tab; kept
   * only so they can be killed later.
   */
  private final List<ScriptDashboard> dashboards = new ArrayList<ScriptDashboard>();
  private final DefaultLNTabbedPaneModel tabModel = new DefaultLNTabbedPaneModel();
  private final LNTabbedPane tabbedPane = LNTabbedPane.createEmbedded(tabModel);
  private DPSectionModel dpSectionModel;
  private ConfigurationTab configurationTab;

  // PropertyChangeListener for parameter list changes.
    @SuppressWarnings({ "rawtypes", "unchecked" })
	PropertyChangeListener parameterListListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // A rebuild kills and recreates every dashboard, so only changes to the parameter list
            // trigger it.
            if (evt.getPropertyName().equals("userDefinedParameterList")) {
                rebuildTabs();
            }
        }
    };

    
  /**
   * Constructs the DPSectionTab.
   */
  public ETLProcessNodeConfigurationDPSectionTab() {
    super(true, Text.NIL);
    setFormPanelType(FormPanel.FormPanelType.SUB_FORM_PANEL);
  }
  
  @Override
  @NotNull
  public Data getTitle() {
    return UIText.DE("Konfiguration");
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
protected void initDPSection(DPSection dpSection) {
    // Created before the first rebuildTabs call, which always puts this tab at index 0.
    this.configurationTab = new ConfigurationTab(dpSection, new ScriptNodeListEditorModel(dpSection.getDPSectionModel(), "scriptNodes"), ConfigurationTab.LabelMode.SCRIPT);
    dpSectionModel = dpSection.getDPSectionModel();
    // Registered for just this property; every change to it causes a full rebuild of the tabs.
    dpSectionModel.getPropertyChangeFacade().addPropertyChangeListener(
            "userDefinedParameterList", parameterListListener);
    // Initial build, so the tabs exist before the first activation.
    rebuildTabs();
  }

  protected void initUI() {
    // The tabbed pane takes cell 0,0 and stretches in both directions.
    getContentPanelLayout().add(0, 0, tabbedPane, BOTH_FILL);
    addRowToFillIfSpaceAvailable(0);
    addColToFillIfSpaceAvailable(0);
  }

  protected void activate() {
      // Dashboards are killed on deactivate, so each activation recreates them from the current
      // model values.
      rebuildTabs();
  }

  protected void deactivate() {
      disposeDashboards();
  }
  

  
  @SuppressWarnings({ "unchecked", "rawtypes" })
private void rebuildTabs() {
      // Old dashboards are killed before their tabs are removed.
      disposeDashboards();

      // The index is kept, not the tab, because every tab is replaced; with index 1 selected and
      // one container left, index 1 exists again and is reselected, but with no containers only
      // index 0 remains and nothing is restored.
      int selectedTab = tabModel.getCurrentTabIndex();
      tabModel.removeAllTabs();
    
      // The configuration tab is always index 0, so dashboard tabs start at index 1.
      tabModel.addTab(configurationTab, configurationTab.getTitle());
      
      // one dashboard tab per script parameter container
      for (ScriptParameterContainer container : (List<ScriptParameterContainer>) (List) dpSectionModel
              .get("userDefinedParameterList")) {

          ScriptDashboard dashboard;
          try {
              IdentifiableView scriptNode = container.getScriptNode();
              Script script = (Script) ResourceManager.getInstance().readResource(dpSectionModel.getContext(),
                      scriptNode, AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR);
              // Predefined parameter values come from the server for each script node by its
              // object id.
              List parameterList = ((ScriptNodeServlet) ServletAccess.get(ScriptNodeServlet.class))
                      .readParameterList(scriptNode.getObjectID());
              // Providers are nested: the script provider is wrapped with the server parameter
              // list, and that in turn by a provider bound to the model property and this node's
              // object id.
              SummaScriptDataProvider provider = new SummaScriptDataProvider(script, scriptNode.getName(), scriptNode.getObjectID());
              ParameterListExecutionDataProvider predefiniedValueProvider = new ParameterListExecutionDataProvider(
                      provider, parameterList);
              DPSectionModelScriptContainerListDataProvider userDefinedValueProvider = new DPSectionModelScriptContainerListDataProvider(
                      predefiniedValueProvider, dpSectionModel,
                      "userDefinedParameterList", container.getScriptNode().getObjectID());
              dashboard = new ScriptDashboard(scriptNode, dpSectionModel.getContext(), script, script
                      .getRootElementUI().getShowByUsePanel(), userDefinedValueProvider);
              try {
                  // remember the dashboard so that it is killed on the next rebuild or deactivation
                  dashboards.add(dashboard);
                  // The dashboard is listed before the GUI check so it is killed later even
                  // without a tab; dashboards without a GUI get no tab, so tab indexes need not
                  // match list positions.
                  if (dashboard.hasGUI())
                      tabModel.addTab(dashboard, container.getScriptNode().getNameData());
              } catch (ServerAccessException e) {
                  throw e;
              }
          } catch (ServerAccessException e) {
              // A failing container is skipped and the loop goes on: server errors are shown
              // without an owner, IO errors are logged, and license errors skip it with no
              // message.
              ServerAccessUIUtil.showErrorMessage(null, e);
          } catch (IOException e) {
              Logger.fatal(e);
          } catch (LicenseException e) {
          }
      }

      // The old index is used only if it is within the new tab count.
      try {
          // restore previously selected tab
          if (0 <= selectedTab && selectedTab < tabModel.getTabCount())
              tabModel.setCurrentTab(tabModel.getTabAt(selectedTab));

      } catch (ServerAccessException e) {
        	throw e;

      }

      // Applies the section's current usability to the freshly built tabs.
      LNSwingUtilities.updateUsability(tabbedPane, null, isUsable());
  }

  /**
   * Each dashboard is killed, then the list is cleared so a later rebuild does not kill them
   * again.
   */
  private void disposeDashboards() {
      // kill all dashboards
      for (ScriptDashboard dashboard : dashboards) {
          dashboard.kill();
      }
      dashboards.clear();
  }
}
