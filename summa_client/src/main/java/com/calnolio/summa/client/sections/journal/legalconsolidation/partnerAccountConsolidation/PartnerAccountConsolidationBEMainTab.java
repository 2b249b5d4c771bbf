package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.excel.export.ExcelExportObject;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane;
import com.calnolio.lisa.widgets.splitpane.TopDownSplitPane;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.journal.legalconsolidation.ConsolidationBEDPSectionDescriptionPanel;
import com.calnolio.summa.client.sections.journal.legalconsolidation.ConsolidationRefreshDialogCreator;
import com.calnolio.summa.client.sections.journal.legalconsolidation.LegalConsolidationConfigSupport;
import com.calnolio.summa.client.sections.journal.legalconsolidation.entry.ConsolidationDefaultEntryNode;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.ConsolidationSubType;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationUpdateType;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.LegalConsolidationConfigTreeDataNode;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;

final class PartnerAccountConsolidationBEMainTab extends DPSectionTab
{
	/** The panel containing the treetable with the combinations. */
	private PartnerAccountCombinationsPanel combinationTreePanel;

	/** The panel containing the entry table for the selected combination. */
	private PartnerAccountConsolidationDetailPanel entryTablePanel;

	/** A panel containing a short description of the assistant's intentions. */
	private ConsolidationBEDPSectionDescriptionPanel descriptionPanel;

	/** Splits the main panel in its left and right side. */
	private final LeftRightSplitPane mainSplitPane = new LeftRightSplitPane();

	/** Splits the panel on the right hand side in its top and bottom sides. */
	private final TopDownSplitPane rightSplitPane = new TopDownSplitPane();
	
	/** The DP section that is being used. */
	private PartnerAccountConsolidationBEDPSection section;

	// - Event handling

	/**
	 * Listens for changes in the section model which affect the displayed information of this tab.
	 * Is notified when the combinations change, the user must update the BE or the transaction
	 * currency changes.
	 */
	private final PropertyChangeListener modelChangeListener = new PropertyChangeListener()
	{
		// A currency change does not redraw anything here. It only marks the BE as needing an
		// update. Any other watched property updates the description visibility.
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if (evt.getPropertyName().equals("transactionCurrency"))
			{
				section.getModel().set("userMustUpdateBE", true);
			}
			else
			{
				updateDescriptionVisibility();
			}
		}
	};

	/**
	 * Constructor.
	 * @param section The DP section this tab belongs to.
	 */
	public PartnerAccountConsolidationBEMainTab(//
		PartnerAccountConsolidationBEDPSection section) //
	{
		super(//
			(Data) UIName.DE("Werte"), //
			true //
		);

		this.section = section;
	}

	/**
	 * Creates the Excel export document for this tab.
	 * @return The Excel export document.
	 */
	ExcelExportObject createExcelExport()
	{
		return combinationTreePanel.createExcelExport();
	}

	/**
	 * Requires initUI to have run, because the three panels are only created there.
	 */
	@Override
	protected void initDPSection(DPSection section)
	{
		combinationTreePanel.setUpTable();
		entryTablePanel.initializeContents();
		descriptionPanel.init();
	}

	@Override
	protected void activate()
	{
		// A stored position of zero or less counts as unset and falls back to 350. The horizontal
		// position is applied as stored.
		int verticalDivider = section.getViewConfig().getPartnerAccountConsolidationBEVerticalDividerPosition();
		if (verticalDivider > 0) {
			rightSplitPane.setVerticalDividerLocation(verticalDivider);
		} else {
			rightSplitPane.setVerticalDividerLocation(350);
		}
		
		mainSplitPane.setHorizontalDividerLocation(section.getViewConfig()
			.getPartnerAccountConsolidationBEHorizontalDividerPosition());

		entryTablePanel.activate();
		combinationTreePanel.activateTable();
		descriptionPanel.activate();

		// bottom of DP
		updateDescriptionVisibility();

		// list of combinations changed
		section.getModel().getPropertyChangeFacade()
			.addPropertyChangeListener("combinationList", modelChangeListener);

		// user must update the BE
		section.getModel().getPropertyChangeFacade()
			.addPropertyChangeListener("userMustUpdateBE", modelChangeListener);

		section.getModel().getPropertyChangeFacade()
			.addPropertyChangeListener("transactionCurrency", modelChangeListener);
	}

	@Override
	protected void deactivate()
	{
		// Must remove exactly the three properties registered in activate, or the listener stays
		// attached after deactivation.
		section.getModel().getPropertyChangeFacade()
			.removePropertyChangeListener("combinationList", modelChangeListener);
		section.getModel().getPropertyChangeFacade()
			.removePropertyChangeListener("userMustUpdateBE", modelChangeListener);
		section.getModel().getPropertyChangeFacade()
			.removePropertyChangeListener("transactionCurrency", modelChangeListener);
		
		entryTablePanel.deactivate();
		combinationTreePanel.deactivateTable();
		descriptionPanel.deactivate();

		// The divider positions are saved so that the next activate restores them.
		section.getViewConfig().setPartnerAccountConsolidationBEHorizontalDividerPosition(
			mainSplitPane.getHorizontalDividerLocation());
		section.getViewConfig().setPartnerAccountConsolidationBEVerticalDividerPosition(
			rightSplitPane.getVerticalDividerLocation());
	}

	@Override
	protected void initUI()
	{
		combinationTreePanel = new PartnerAccountCombinationsPanel(section);
		entryTablePanel = new PartnerAccountConsolidationDetailPanel(section);
		descriptionPanel = new ConsolidationBEDPSectionDescriptionPanel(section.getDPSectionModel());

		combinationTreePanel.setMinimumSize(new Dimension(30, 30));
		entryTablePanel.setMinimumSize(new Dimension(30, 30));
		descriptionPanel.setMinimumSize(new Dimension(30, 30));

		// Left hand side
		mainSplitPane.setLeftComponent(combinationTreePanel);
		mainSplitPane.setRightComponent(rightSplitPane);

		// Right hand side
		rightSplitPane.setTopComponent(entryTablePanel);
		rightSplitPane.setBottomComponent(descriptionPanel);

		FormLayout layout = this.getContentPanelLayout();

		layout.add(0, 0, mainSplitPane, FormLayout.BOTH_FILL);
		layout.addRowToFillIfSpaceAvailable(mainSplitPane);
		layout.addColumnToFillIfSpaceAvailable(mainSplitPane);
	}

	/**
	 * Refreshes the data in the bottom main table which lists the detail entries for the currently
	 * selected combination. If no combination is selected, the first combination gets selected. If
	 * there are no combinations or the user must update the BE, the tables are cleared. This method
	 * should be called when the currently displayed combination has been updated on the server
	 * side.
	 */
	/** The user selected another combination: its entries and description are shown. */
	void combinationSelectionChanged()
	{
		refreshSelectedCombination();
	}

	/** The user asked to refresh the consolidation: the refresh dialog runs. */
	void refresh()
	{
		runRefreshDialog();
	}

	void refreshSelectedCombination()
	{
		LNTreeTableSelection selection = combinationTreePanel.getSelectionModel().getSelection();
		// model, never null
		List combinationList = (List) section.getModel().get("combinationList");
		// Requires "userMustUpdateBE" to hold a Boolean. Empty or outdated data clears both
		// panels.
		if (combinationList.isEmpty() || (Boolean) section.getModel().get("userMustUpdateBE"))
		{
			// nothing to display
			entryTablePanel.setCombination((ConsolidationBECombinationContainer) null);
			descriptionPanel.update((ConsolidationBECombinationContainer) null);
		}
		else
		{
			TreePath selectionPath;
			// auto-select top node if there is none selected
			if (selection.getSelectedNodes().length == 0 || selection.getSelectedNodes()[0] == null)
			{
				// This branch only changes the selection and does not set the panels itself.
				selectionPath = new TreePath(combinationList.get(0));
				combinationTreePanel.getSelectionModel()
					.setSelection(new LNTreeTableSelection(selectionPath, 0), true, false);
			}
			else
			{
				ConsolidationBECombinationContainer combination =
					getCombinationFromNode(selection.getSelectedNodes()[0]);
				entryTablePanel.setCombination(combination);
				descriptionPanel.update(combination);
			}
		}
	}

	/**
	 * Runs the consolidation refresh dialog and the necessary calculation steps for a refresh of
	 * the selected consolidation. Performs error handling.
	 */
	void runRefreshDialog()
	{
		LegalConsolidationConfigTreeDataNode currentConfig =
			(LegalConsolidationConfigTreeDataNode) section.getModel().get(
				"config");
		ConsolidationMainType mainType =
			(ConsolidationMainType) section.getModel().get("consolidationMainType");

		// Every main type other than liabilities consolidation uses the profit/loss dialog.
		ConsolidationRefreshDialogCreator.DialogConfig dialogConfig =
			mainType == ConsolidationMainType.LIABILITIES_CONSOLIDATION
				? ConsolidationRefreshDialogCreator.DialogConfig.PARTNER_ACCOUNT_CONSOLIDATION_LIABILITIES_CONSOLIDATION
				: ConsolidationRefreshDialogCreator.DialogConfig.PARTNER_ACCOUNT_CONSOLIDATION_PROFITLOSS_CONSOLIDATION;

		// Without a choosable configuration, neither the dialog nor a server call happens.
		if (!LegalConsolidationConfigSupport.checkChoosableConfigurationExisting(//
			section.getContext(), //
			mainType, //
			ConsolidationSubType.PARTNER_ACCOUNT_CONSOLIDATION, //
			section.getBusinessEvent() //
		))
		{
			return;
		}

		ConsolidationRefreshDialogCreator.Result result = //
		ConsolidationRefreshDialogCreator.showDialog(//
			section.getContext(), //
			currentConfig, //
			dialogConfig, //
			section.getBusinessEvent() //
		);
		if (result.wasDialogCanceled())
		{
			return;
		}

		// store the config for future reference
		LegalConsolidationUpdateType type = result.getUpdateType();
		// Stored before the server call because buildDataContainer reads "config" from the model.
		section.getModel().set("config",
			result.getConfig());

		updateFromServer(type);
	}

	/**
	 * Refreshes all combinations and the just selected combination. Does neither trigger server
	 * interaction nor the refresh dialog.
	 */
	void refreshAll()
	{
		combinationTreePanel.refresh();
		entryTablePanel.refresh();
	}

	/**
	 * Updates the decimal digits in the UI components on this panel. Should be called when the
	 * transaction currency changes.
	 */
	void onTransactionCurrencyChanged()
	{
		TransactionCurrencyTreeDataNode transactionCurrency =
			(TransactionCurrencyTreeDataNode) section.getModel().get(
				"transactionCurrency");
		// Requires a non-null transaction currency in the model.
		combinationTreePanel.setDecimalDigits(transactionCurrency.getDecimalDigits());
		entryTablePanel.setDecimalDigits(transactionCurrency.getDecimalDigits());

		// refresh combination table
		combinationTreePanel.refresh();
		// reset description panel, it is updated from the selection below
		descriptionPanel.update((ConsolidationBECombinationContainer)null);
		
		refreshSelectedCombination();
	}

	/**
	 * Clears the cached data of the entry table and the combination tree within this tab. Should
	 * be called when the combinations have changed.
	 */
	void onCombinationsChanged()
	{
		entryTablePanel.clearCache();
		combinationTreePanel.clearPeriodCache();
	}

	// -- Helper methods -- //
	
	/**
	 * Basically makes the description panel invisible if there are no combinations. Called when the
	 * section model properties combinationList or userMustUpdateBE change.
	 */
	private void updateDescriptionVisibility() {
		boolean hasNoCombinations = ((List) section.getModel()
			.get("combinationList")).isEmpty();
		boolean mustUpdateBE = (Boolean) section.getModel().get("userMustUpdateBE");
		final boolean isVisible = !hasNoCombinations && !mustUpdateBE;
		// The pane and the usable state change only when visibility actually flips.
		if (rightSplitPane.isBottomComponentVisible() != isVisible) {
			rightSplitPane.setBottomComponentVisible(isVisible);
			descriptionPanel.setUsable(entryTablePanel.isUsable());
		}
	}

	/**
	 * Finds out the combination associated with the selected node to distribute the necessary
	 * information to other components.
	 * @param treeNode The node that is selected
	 * @return The combination found.
	 */
	private ConsolidationBECombinationContainer getCombinationFromNode(Object treeNode)
	{
		ConsolidationBECombinationContainer combination = null;
		if (treeNode instanceof PartnerAccountConsolidationCombinationNode)
		{
			combination =
				((PartnerAccountConsolidationCombinationNode) treeNode).getContainer();
		}
		else if (treeNode instanceof PartnerAccountConsolidationRelationNode)
		{
			combination =
				((PartnerAccountConsolidationRelationNode) treeNode).getParent().getContainer();
		}
		else
			// consolidation entry node
			if (treeNode instanceof ConsolidationDefaultEntryNode)//
			{
				// Assumes an entry node's parent is a relation node. Any other parent makes the
				// cast fail.
				combination =//
					((PartnerAccountConsolidationRelationNode) ((ConsolidationDefaultEntryNode) treeNode)
						.getParent())
						.getParent().getContainer();
			}
		return combination;
	}

	/**
	 * Runs the calculation steps of the chosen consolidation. Performs error handling.
	 * @param requestedUpdates The type of calculation updates requested by the user.
	 */
	private void updateFromServer(//
			final LegalConsolidationUpdateType requestedUpdates //
	)
	{
		try
		{
			final DPSectionModel model = section.getDPSectionModel();

			assert section.getContext() != null;

			// Run the network call with a "please wait dialog"
			PartnerAccountConsolidationBEDataContainer updatedPartCons =
				(PartnerAccountConsolidationBEDataContainer) ServerAccessUIUtil
					.executeServerAccessLambdaDisplayingPleaseWaitDialog(section.getContext(),
						UIText.DE(
							"Der Konsolidierungsassistent wird aktualisiert. Bitte warten..."),
					(ServerAccessCall) () ->
				{
					LegalConsolidationServlet servlet =
						ServletAccess.get(LegalConsolidationServlet.class);
					// buildDataContainer runs inside the call, so it sends the model state at the
					// moment of the request.
					return servlet.readUpdatedDataContainer(buildDataContainer(),
						requestedUpdates);
				});
			// Nothing in the container or model has changed before this point, so a failed call
			// leaves both as they were.
			section.getContainer().updateByContainer(updatedPartCons);

			model.set("useBookingLogicUntil80", updatedPartCons.useBookingLogicUntil80());
			model.set("useDeferredTaxes", updatedPartCons.isUseDeferredTaxes());
			model.set("deferredTaxesBalanceOrDebit", updatedPartCons.getDeferredTaxesBalanceOrDebit());
			model.set("deferredTaxesBalanceCredit", updatedPartCons.getDeferredTaxesBalanceCredit());
			model.set("deferredTaxesDelta", updatedPartCons.getDeferredTaxesDelta());
			model.set("profitCenter", updatedPartCons.getProfitCenter());
			model.set("transactionCurrency", updatedPartCons.getTransactionCurrency());
			model.set("valuationLevel", updatedPartCons.getTargetValuationLevel());
			model.set("baseValuationLevel", updatedPartCons.getBaseValuationLevel());

			// update user must update flag
			model.set("userMustUpdateBE", false);

			// copy the list to have something that is editable on model as well
			model.set("combinationList", //
				IteratorUtil
					.buildList(updatedPartCons.getCombinationIterator(), new ArrayList())//
			);

			section.getModel().propHasChanged().set(true);

			// refresh the tables with the updated data
			onTransactionCurrencyChanged();
		}
		catch (ServerAccessException e)
		{
			// The caller has already stored the new config, but not its data.
			section.getModel().set("userMustUpdateBE", true);
			ServerAccessUIUtil.showErrorMessage(section.getContext(), e);
		}
	}

	/**
	 * Creates the data container for BE generation and configuration. Looks up all the data from
	 * the section model.
	 * @return The data container
	 */
	private PartnerAccountConsolidationBEDataContainer buildDataContainer()
	{
		DPSectionModel model = section.getModel();
		PartnerAccountConsolidationBEDataContainer dataContainer =
			new PartnerAccountConsolidationBEDataContainer();
		dataContainer.setBasicData((IdentifiableView) model.get("timeLevel"),
			(FinancialAreaTreeDataNode) model.get("financialArea"),
			((NameData) model.get("name")).translateToName());
		dataContainer.setConsolidationMainType(
			(ConsolidationMainType) model.get("consolidationMainType"));
		dataContainer
			.setBaseValuationLevel((IdentifiableView) model.get("baseValuationLevel"));
		dataContainer
			.setTargetValuationLevel((IdentifiableView) model.get("valuationLevel"));
		dataContainer.setProfitCenter((IdentifiableView) model.get("profitCenter"));
		dataContainer.setPeriods((Period[]) model.get("periods"));
		dataContainer.setTransactionCurrency(
			(TransactionCurrencyTreeDataNode) model.get("transactionCurrency"));
		dataContainer.setConsolidateEveryMonth((Boolean) model.get("consolidateEveryMonth"));
		dataContainer.setConfig((LegalConsolidationConfigTreeDataNode) model.get("config"));
		dataContainer.setUseBookingLogicUntil80(section.getContainer().useBookingLogicUntil80());
		// The deferred taxes values come from the section's container, not from the model keys of
		// the same name.
		dataContainer.setUseDeferredTaxes(section.getContainer().isUseDeferredTaxes());
		dataContainer.setDeferredTaxesBalanceOrDebit(section.getContainer().getDeferredTaxesBalanceOrDebit());
		dataContainer.setDeferredTaxesBalanceCredit(section.getContainer().getDeferredTaxesBalanceCredit());
		dataContainer.setDeferredTaxesDelta(section.getContainer().getDeferredTaxesDelta());

		List combinationList = (List) model.get("combinationList");
		// Assumes every list element is a ConsolidationBECombinationContainer; any other element
		// fails the cast.
		for (ConsolidationBECombinationContainer container : (List<ConsolidationBECombinationContainer>) combinationList)
		{
			dataContainer.addCombination(container);
		}

		return dataContainer;
	}

	/**
	 * Returns the given exception unchanged.
	 * @param e original exception
	 * @return e
	 */
	private static ServerAccessException passThroughException(final ServerAccessException e)
	{
		return e;
	}
}
