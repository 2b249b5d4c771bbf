/*
 * Edits the node selected in an SQL query tree. When the selection is an SQLQueryNode, a tabbed
 * pane is shown; otherwise a "no details" placeholder is shown in the same grid cell.
 * DetailPanelTabModel creates all seven tab panels once. It rebuilds the visible subset from the
 * node's request type and selected fields, and hands the node to each visible tab. Callers that
 * change the request type call saveCurrentNodes before reloadTabs, so edits in the tabs are
 * written into the node before the tabs reload from it. The host SqlQueryPanel supplies the
 * database configuration.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.tabbedpane.AbstractLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPaneModelEvent;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

final class SummaJDBCParserDetailPanel extends LNPanel implements Usable
{
	/**
	 * Keys accepted by selectTab, one per query tab. There is no key for the general tab.
	 */
	static final String SINGLE_REQUEST_KEY = "KEY_singleRequest";
	static final String VALUE_REQUEST_KEY = "KEY_valueRequest";
	static final String ACCOUNT_REQUEST_KEY = "KEY_accountRequest";
	static final String PROFIT_CENTER_REQUEST_KEY = "KEY_profitCenterRequest";
	static final String TRANSACTION_TYPE_REQUEST_KEY = "KEY_transactionTypeRequest";
	static final String LEGAL_ENTITY_PARTNER_REQUEST_KEY = "KEY_legalEntityPartnerRequest";
	
	/**
	 * Placeholder shown whenever no SQLQueryNode is selected. buildLayout makes it unusable until
	 * setUsable is called.
	 */
	private final FormPanel noDetailsPanel = new FormPanel(true);
	
	private DetailPanelTabModel tabModel;
	private LNTabbedPane tabbedPane;
	
	private SqlQueryPanel host;

	/**
	 * Only mirrors the last setUsable call and is false until then.
	 */
	private boolean usable;
	
	/**
	 * The tab model must exist before the tabbed pane that reads it. buildLayout runs last because
	 * it adds both the pane and the placeholder.
	 */
	SummaJDBCParserDetailPanel(SqlQueryPanel host, UIContext uiContext)
	{
		this.host = host;
	
		// tab model
		tabModel = new DetailPanelTabModel(this, uiContext);
		
		// tabbed pane
		tabbedPane = new LNTabbedPane(tabModel);

		buildLayout();
	}
	
	/**
	 * Applies to all seven tabs, including those not currently visible, so a tab that becomes
	 * visible later already has the right state.
	 */
	public void setUsable(boolean usable)
	{
		this.usable = usable;
		
		noDetailsPanel.setUsable(usable);
		tabModel.setTabsUsable(usable);
	}
	
	public boolean isUsable()
	{
		return usable;
	}
	
	/**
	 * Any other object, including null, clears the model's node and shows the placeholder. setNode
	 * does not rebuild on null, so the previous tabs stay in the model while hidden.
	 */
	void setSelectedNode(Object node)
	{
		boolean qNode = node instanceof SQLQueryNode;

		tabModel.setNode(qNode ? (SQLQueryNode) node : null);
	
		// toggle visibility
		noDetailsPanel.setVisible(!qNode);
		tabbedPane.setVisible(qNode);
	}
	
	/**
	 * Writes the field values of the visible tabs back into their node. Hidden tabs are not
	 * written.
	 */
	void saveCurrentNodes()
	{
		tabModel.updateTabNodes();
	}
	
	void reloadTabs()
	{
		tabModel.rebuildTabs();
	}
	
	JDBCDatabaseConfig getDatabaseConfig()
	{
		return host.getDatabaseConfig();
	}

	// Layout *****************************************************************
	
	private void buildLayout()
	{
		// Column 0 and row 0 both fill the free space, so the label sits centred in the
		// placeholder.
		noDetailsPanel.add(0, 0, new LNLabel(UIText.DE("Keine Details verf\u00fcgbar.")), FormPanel.CENTER);
		noDetailsPanel.addColToFillIfSpaceAvailable(0);
		noDetailsPanel.addRowToFillIfSpaceAvailable(0);
		noDetailsPanel.setUsable(false);
		
		// layout
		FormLayout layout = FormLayout.createEmbeddedDefault(this);
		// The placeholder and the tabbed pane share cell 0,0. setSelectedNode keeps exactly one of
		// them visible.
		layout.add(0, 0, noDetailsPanel, FormAlignment.BOTH_FILL);
		layout.add(0, 0, tabbedPane, FormAlignment.BOTH_FILL);
		layout.addColumnToFillIfSpaceAvailable(0);
		layout.addRowToFillIfSpaceAvailable(0);
	}
	
	void selectTab(String tabKey)
	{
		tabModel.selectTab(tabKey);
	}
	
	/**
	 * Tab model for this panel
	 */
	private static final class DetailPanelTabModel extends AbstractLNTabbedPaneModel
	{
		/**
		 * All tabs are built once and reused across nodes. visibleTabs decides which of them the
		 * pane shows.
		 */
		final DetailPanelTab generalTab;
		final DetailPanelTab singleQueryTab;
		final DetailPanelTab valueQueryTab;
		final DetailPanelTab accountQueryTab;
		final DetailPanelTab profitCenterQueryTab;
		final DetailPanelTab transactionTypeQueryTab;
		final DetailPanelTab legalEntityPartnerQueryTab;
		
		/**
		 * Order here is the tab order. The list stays empty until the first rebuildTabs, so
		 * getTabCount returns 0 before any node is chosen.
		 */
		final List<DetailPanelTab> visibleTabs = new ArrayList<>();
		
		DetailPanelTab currentTab;
		
		SQLQueryNode currentNode;
		
		DetailPanelTabModel(SummaJDBCParserDetailPanel host, UIContext uiContext)
		{
			generalTab = new SummaJDBCParserGeneralPanel(host);
			singleQueryTab = new SummaJDBCParserSQLQueryPanel.SingleQueryPanel(host, uiContext);
			valueQueryTab = new SummaJDBCParserSQLQueryPanel.ValueQueryPanel(host, uiContext);
			accountQueryTab = new SummaJDBCParserSQLQueryPanel.AccountQueryPanel(host, uiContext);
			profitCenterQueryTab = new SummaJDBCParserSQLQueryPanel.ProfitCenterQueryPanel(host, uiContext);
			transactionTypeQueryTab = new SummaJDBCParserSQLQueryPanel.TransactionTypeQueryPanel(host, uiContext);
			legalEntityPartnerQueryTab = new SummaJDBCParserSQLQueryPanel.LegalEntityPartnerQueryPanel(host, uiContext);
		}
		
		/**
		 * Every index-based accessor indexes into visibleTabs, not the full set of tabs.
		 */
		@Override
		public int getTabCount()
		{
			return visibleTabs.size();
		}

		@Override
		public Container getTabAt(int tabIndex)
		{
			return visibleTabs.get(tabIndex).getContainer();
		}

		@Override
		public @NotNull Data getTitleAt(int tabIndex)
		{
			return visibleTabs.get(tabIndex).getTabName();
		}

		@Override
		public @NotNull Symbol getSymbolAt(int tabIndex)
		{
			return Symbol.NIL;
		}

		@Override
		public @NotNull Data getToolTipAt(int tabIndex)
		{
			// There are no tool tips, so always return the empty text
			return Text.NIL;
		}

		/**
		 * Returns -1 for a container that belongs to a tab not currently visible.
		 */
		@Override
		public int indexOf(Container tab)
		{
			for (int tabIndex=0; tabIndex<visibleTabs.size(); tabIndex++)
				if (visibleTabs.get(tabIndex).getContainer().equals(tab))
					return tabIndex;
			
			return -1;
		}

		/**
		 * The cast relies on each tab's getContainer returning the tab object itself, as
		 * SummaJDBCParserGeneralPanel does. The model event is fired only when the selection
		 * actually changes.
		 */
		@Override
		public void setCurrentTab(Container tab)
		{
			if (tab != currentTab)
			{
				currentTab = (DetailPanelTab) tab;
				fireModelChanged(new LNTabbedPaneModelEvent(1, null, null));
			}
		}

		@Override
		public Container getCurrentTab()
		{
			return currentTab == null ? null : currentTab.getContainer();
		}
		
		/**
		 * A null node leaves the tab list and selection as they were.
		 */
		void setNode(SQLQueryNode node)
		{
			this.currentNode = node;

			// rebuild the tabs for a selected node
			if (currentNode != null)
				rebuildTabs();
		}
		
		void setTabsUsable(boolean usable)
		{
			generalTab.setUsable(usable);
			singleQueryTab.setUsable(usable);
			valueQueryTab.setUsable(usable);
			accountQueryTab.setUsable(usable);
			profitCenterQueryTab.setUsable(usable);
			transactionTypeQueryTab.setUsable(usable);
			legalEntityPartnerQueryTab.setUsable(usable);
		}
		
		/**
		 * For example, a multiple-request node with only ProfitCenterNr selected yields General,
		 * Value, Account and ProfitCenter. A single-request node yields General and Single. Any
		 * other request type, or a null node, yields only General.
		 */
		void rebuildTabs()
		{
			// Captured before clearing so that the previous selection survives the rebuild if that
			// tab is still visible.
			Container oldTab = getCurrentTab();
			
			// find visible tabs
			visibleTabs.clear();
			
			// General is always added first, so visibleTabs.get(0) below never fails.
			visibleTabs.add(generalTab);
			
			if (currentNode != null)
			{
				// 2: single request, 1: separate value request
				if (currentNode.getRequestType() == SQLQueryNode.REQUEST_TYPE_SINGLE)
					visibleTabs.add(singleQueryTab);
				else if (currentNode.getRequestType() == SQLQueryNode.REQUEST_TYPE_MULTIPLE)
				{
					visibleTabs.add(valueQueryTab);
					visibleTabs.add(accountQueryTab);
					
					// Optional query tabs appear only when the node has the matching field name
					// selected.
					if (currentNode.isSelected("ProfitCenterNr"))
						visibleTabs.add(profitCenterQueryTab);
					if (currentNode.isSelected("TransactionTypeNr"))
						visibleTabs.add(transactionTypeQueryTab);
					if (currentNode.isSelected("LegalEntityPartnerID"))
						visibleTabs.add(legalEntityPartnerQueryTab);
				}
			}
			// select the first tab
			if (oldTab == null || !visibleTabs.contains(oldTab))
				currentTab = visibleTabs.get(0);
			
			// give nodes to panels
			for (int k=0; k<visibleTabs.size(); k++)
			{
				// Set current node on all tabs
				visibleTabs.get(k).setCurrentNode(currentNode);
			}
			
			// update the GUI
			fireModelChanged(new LNTabbedPaneModelEvent(1, null, null));
		}
		
		/**
		 * Tabs that are currently hidden keep their fields but do not write them back.
		 */
		void updateTabNodes()
		{
			for (int k=0; k<visibleTabs.size(); k++)
				visibleTabs.get(k).updateCurrentNode();
		}

		/**
		 * A key that matches none of the six leaves the selection unchanged.
		 */
		void selectTab(String tabKey)
		{
			if (Util.equals(tabKey, SINGLE_REQUEST_KEY))
				setCurrentTab(singleQueryTab.getContainer());
			else if (Util.equals(tabKey, ACCOUNT_REQUEST_KEY))
				setCurrentTab(accountQueryTab.getContainer());
			else if (Util.equals(tabKey, PROFIT_CENTER_REQUEST_KEY))
				setCurrentTab(profitCenterQueryTab.getContainer());
			else if (Util.equals(tabKey, TRANSACTION_TYPE_REQUEST_KEY))
				setCurrentTab(transactionTypeQueryTab.getContainer());
			else if (Util.equals(tabKey, LEGAL_ENTITY_PARTNER_REQUEST_KEY))
				setCurrentTab(legalEntityPartnerQueryTab.getContainer());
			else if (Util.equals(tabKey, VALUE_REQUEST_KEY))
				setCurrentTab(valueQueryTab.getContainer());		
		}
	}
	
	/**
	 * A single DetailPanelTab.
	 */
	public static interface DetailPanelTab
	{
		/**
		 * Title shown on the tab.
		 */
		@NotNull Data getTabName();
		
		/**
		 * Component placed in the tabbed pane.
		 */
		Container getContainer();
		
		/**
		 * Copies the tab's field values into the node it was last given.
		 */
		void updateCurrentNode();
		
		/**
		 * Loads the node's values into the tab's fields.
		 */
		void setCurrentNode(SQLQueryNode node);
		
		void setUsable(boolean usable);
	}
}
