/*
 * Shows one sub-tab for each script container in the section model's "publishScriptContainerList".
 * A listener on that property rebuilds the tabs whenever the list changes. Each rebuild replaces
 * the inner tab manager, keeps the previous selection when its script node is still present, and
 * syncs the manager's activation with this tab's `active` flag. Each sub-tab gets a data provider
 * that depends on whether its script node is the node selected in the explorer.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.common.dom.dashboard.elements.DashboardComponentElement;
import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPaneModelEvent;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPaneModelListener;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPaneModelListenerAdapter;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.client.etl.fsa.script.DPSectionModelDataProvider;
import com.calnolio.summa.client.etl.fsa.script.DPSectionModelScriptContainerListDataProvider;
import com.calnolio.summa.client.etl.fsa.script.ParameterListExecutionDataProvider;
import com.calnolio.summa.client.sections.script.dataproviders.SummaScriptDataProvider;
import com.calnolio.summa.client.sections.script.dpsections.AbstractScriptWithLicenseInformationTab;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.publishing.PublishingScriptContainer;

import java.beans.PropertyChangeListener;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class PublishingNodeScriptTab extends DPSectionTab {
   private DPSectionTabManager tabManager;
   private DPSection detailSection;
   private boolean active = false;
   /**
    * Any change to the container list triggers a full rebuild.
    */
   private final PropertyChangeListener publishListListener = (event) -> {
      this.rebuildTabs();
   };
   /**
    * The visibility update is posted to the Swing event queue, so it runs after the model change
    * has been handled. This tab is shown only while the manager reports a current tab index of
    * zero or more.
    */
   private final LNTabbedPaneModelListener tabModelListener = new LNTabbedPaneModelListenerAdapter() {
      public void modelChanged(LNTabbedPaneModelEvent event) {
         SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
               PublishingNodeScriptTab.this.setShow(PublishingNodeScriptTab.this.tabManager.getCurrentTabIndex() >= 0);
            }
         });
      }
   };

   public PublishingNodeScriptTab() {
      super((Data)UIName.DE("Konfiguration"), true);
   }

   /**
    * The listener is registered before the first build, so each later list change leads to a
    * rebuild.
    */
   protected void initDPSection(DPSection t) {
      this.detailSection = t;
      this.getSectionModel().getPropertyChangeFacade().addPropertyChangeListener("publishScriptContainerList", this.publishListListener);
      this.rebuildTabs();
   }

   protected void activate() {
      this.active = true;
      this.tabManager.activate();
   }

   protected void deactivate() {
      this.active = false;
      this.tabManager.deactivate();
   }

   protected void initUI() {
      this.getFormLayout().addColumnToFillIfSpaceAvailable(0);
      this.getFormLayout().addRowToFillIfSpaceAvailable(0);
   }

   private DPSectionModel getSectionModel() {
      return this.detailSection.getDPSectionModel();
   }

   /**
    * Needs a non-empty container list, because the first tab is taken from the queue as the
    * manager's first tab.
    */
   private void rebuildTabs() {
      IdentifiableView selectedScriptNode = null;
      // The old manager's listener is removed, and the manager is deactivated if this tab is
      // active, before it is replaced.
      if (this.tabManager != null) {
         this.tabManager.removeLNTabbedPaneModelListener(this.tabModelListener);
         if (this.tabManager.getSelectedTab() instanceof PublishingNodeScriptTab.PublishingNodeScriptContainerTab) {
            selectedScriptNode = ((PublishingNodeScriptTab.PublishingNodeScriptContainerTab)this.tabManager.getSelectedTab()).getScriptNode();
         }

         if (this.active) {
            this.tabManager.deactivate();
         }
      }

      // All components are removed, so the new manager's component is the only thing laid out in
      // cell 0,0.
      this.removeAll();
      List<PublishingScriptContainer> scriptContainerList = (List)this.getSectionModel().get("publishScriptContainerList");
      Deque<DPSectionTab> tabs = new ArrayDeque(scriptContainerList.size());
      PublishingNodeScriptTab.PublishingNodeScriptContainerTab tabToSelect = null;

      for(PublishingScriptContainer container : scriptContainerList) {
         String key = this.versionKeyOf(container);
         // Each container's version string is stored in the section model under a key unique to
         // its script node, and the tab reads it from there.
         this.getSectionModel().set(key, container.getVersionString());
         PublishingNodeScriptTab.PublishingNodeScriptContainerTab tab = new PublishingNodeScriptTab.PublishingNodeScriptContainerTab(container.getScriptNode(), key);
         tabs.add(tab);
         tab.setUsable(this.isUsable());
         // Tabs are matched by script node, not by position, so the selection survives reordering;
         // a node that is no longer in the list leaves the default selection.
         if (Util.equals(selectedScriptNode, container.getScriptNode())) {
            tabToSelect = tab;
         }
      }

      this.tabManager = new DPSectionTabManager(tabs.removeFirst(), tabs.toArray(new DPSectionTab[tabs.size()]));
      this.tabManager.addLNTabbedPaneModelListener(this.tabModelListener);
      this.tabManager.initUI();
      this.tabManager.initDPSection(this.detailSection);
      this.getFormLayout().add(0, 0, this.tabManager.getUIComponent(), FormAlignment.BOTH_FILL);
      // The new manager is always activated once, then deactivated at once if this tab is
      // inactive, so its state ends up matching `active`.
      this.tabManager.activate();
      if (!this.active) {
         this.tabManager.deactivate();
      }

      if (tabToSelect != null) {
         this.tabManager.setSelectedTab(tabToSelect);
      }

      // The tab is shown on every rebuild; after that, only the tab model listener changes its
      // visibility.
      this.setShow(true);
      LNSwingUtilities.validateAndRepaint(this);
   }

   /**
    * For a script node with object ID 42 the key is "VersionStringOf_42".
    */
   private String versionKeyOf(PublishingScriptContainer container) {
      return "VersionStringOf_" + container.getScriptNode().getObjectID();
   }

   /**
    * Linear search over the current container list; an OID with no matching container throws a
    * `RuntimeException`.
    */
   private List<DOMParameter> getParameterListOf(long publishingNodeOID) {
      List<PublishingScriptContainer> scriptContainerList = (List)this.getSectionModel().get("publishScriptContainerList");
      Iterator iterator = scriptContainerList.iterator();

      PublishingScriptContainer container;
      do {
         if (!iterator.hasNext()) {
            throw new RuntimeException(String.format("No Container found for OID %s", publishingNodeOID));
         }

         container = (PublishingScriptContainer)iterator.next();
      } while(container.getScriptNode().getObjectID() != publishingNodeOID);

      return container.getLibraryNodeParameterList();
   }

   /**
    * A sub-tab for one container's script node, labelled with that node's name.
    */
   private class PublishingNodeScriptContainerTab extends AbstractScriptWithLicenseInformationTab {
      private final IdentifiableView scriptNode;

      private PublishingNodeScriptContainerTab(@NotNull IdentifiableView scriptNode, String versionKey) {
         super(scriptNode.getNameData(), versionKey);
         this.scriptNode = scriptNode;
      }

      @Override
      protected DOMVariableDataProvider createDataProvider(IdentifiableView scriptNode, Script script) {
         DOMVariableDataProvider provider = new SummaScriptDataProvider(script, scriptNode.toString(), scriptNode.getObjectID());
         // When the explorer shows this script node itself, its parameters come from the section
         // model's "userDefinedParameterList". Otherwise the container's library node parameters
         // are layered on top, and values are tied to this node's entry in
         // "publishScriptContainerList".
         if (this.getCurrentExplorerNode2().equals(scriptNode)) {
            return new DPSectionModelDataProvider(provider, this.getDPSectionModel(), "userDefinedParameterList");
         } else {
            List<DOMParameter> parameterList = PublishingNodeScriptTab.this.getParameterListOf(scriptNode.getObjectID());
            provider = new ParameterListExecutionDataProvider(provider, parameterList);
            return new DPSectionModelScriptContainerListDataProvider(provider, this.getDPSectionModel(), "publishScriptContainerList", scriptNode.getObjectID());
         }
      }

      @Override
      protected DashboardComponentElement getInitialSelectedElement(Script script) {
         // Opens on the panel for the script node when the node itself is selected in the
         // explorer, and on the use panel otherwise.
         if (this.getCurrentExplorerNode2().equals(this.scriptNode)) {
            return script.getRootElementUI().getShowByScriptNodePanel();
         } else {
            return script.getRootElementUI().getShowByUsePanel();
         }
      }

      @Override
      protected IdentifiableView getScriptNode() {
         return this.scriptNode;
      }

      private IdentifiableView getCurrentExplorerNode2() {
         return DefaultDPSectionModel.getCurrentExplorerNode((IdentifiableView)this.getDetailPanelContext().getCurrentExplorerNode());
      }
   }
}
