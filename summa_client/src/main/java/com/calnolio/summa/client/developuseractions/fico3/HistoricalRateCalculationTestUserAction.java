/*
 * Reads the group and time level of the open consolidation workspace section and turns the time
 * level's month range into a month interval. It then asks the financial actor API for the
 * historical exchange rates of that group, data level and interval. When the reply arrives, a
 * document is built and shown in a dialog. Its table has one row per query key: month,
 * consolidation unit, transaction currency, account and transaction type, plus a nested table of
 * reporting currencies and rates. Names are looked up by oid in client-side models. A failed
 * request shows its failure message in an error box.
 */
package com.calnolio.summa.client.developuseractions.fico3;

import com.calnolio.actor.Actor;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.FiCoActorApi;
import com.calnolio.fi_api.currency.ExchangeRate;
import com.calnolio.fi_api.currency.HistoricalExchangeRates;
import com.calnolio.fi_api.datalevel.ActualDataLevelRef;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.datalevel.PlanningDataLevelRef;
import com.calnolio.fi_api.group.GroupRef;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableBlock;
import com.calnolio.lisa.doc.html.TableDataBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.MediaDocumentDialogCreator;
import com.calnolio.sarah.client.actor.ClientStageApplicationComponent;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.DimensionsDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.misc.MultiDimensionalExplorerDetailSection;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaDataModel;
import com.calnolio.summa.shared.fi.fi_currency2.datamodel.CurrencyTreeDataModel;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;

/**
 * {@code UserAction} that takes the historical exchange rates calculated from the master data of a consolidation group
 * and a time level and shows them in a dialogue. Useful for debugging.
 */
@EnhancedBySuperJava
public final class HistoricalRateCalculationTestUserAction extends AbstractUserAction
{
	/**
	 * Built once per action instance and addressed to a remote stage by its alias.
	 */
	private final FiCoActorApi actorApi = FiCoActorApi.of(FiCoActorApi.ADDRESS.withRemoteStageAlias("LNFOS"));

	/**
	 * @param uiContext this {@link UIContext}
	 */
	public HistoricalRateCalculationTestUserAction(UIContext uiContext)
	{
		super(uiContext, Text.valueOf("Historische Kurse aus den Stammdaten anzeigen"));
	}

	@Override
	protected void execute(ActionEvent e)
	{
		final Section currentSection = UIController.getInstance().getCurrentUIContainer().getSectionManager().getCurrentSection();
		// The section must be the multidimensional explorer detail section, since only it supplies
		// the dimension key read below.
		if (!(currentSection instanceof MultiDimensionalExplorerDetailSection))
		{
			LNOptionPane.showInformationMessage(getOwner(), Text.valueOf("Action not possible"), Text.valueOf("Master data access is only possible when the workspace for consolidated financial statements is open!"));
			return;
		}

		final DimensionsDataModelGeneratorParameter key = ((MultiDimensionalExplorerDetailSection) currentSection).dataModelKey();
		// A missing key, or a key lacking either the GROUP or the TIME_LEVEL dimension, gets the
		// same message and stops the action.
		if (key == null || !key.getDimensions().containsAll(Arrays.asList(TreeDimension.GROUP, TreeDimension.TIME_LEVEL)))
		{
			LNOptionPane.showInformationMessage(getOwner(), Text.valueOf("Action not possible"), Text.valueOf("Master data access is only possible when the workspace for consolidated financial statements is open!"));
			return;
		}

		// The dimension elements are oids; the GROUP oid is used as the group reference.
		long consolidationScopeOid = key.getDimensionElement(TreeDimension.GROUP);
		long timeLevelOid = key.getDimensionElement(TreeDimension.TIME_LEVEL);

		final MonthRange timeLevelMonthRange = DimensionAccess.getInstance().getTimeLevel(timeLevelOid).getTimeLevelMonthRange();
		// Copies the first and last month of the range into an interval. A range whose first and
		// last month are the same gives a one-month interval.
		final MonthOfYearInterval monthInterval = MonthOfYearInterval.of(MonthOfYear.of(timeLevelMonthRange.getFirstMonth().getYear(), timeLevelMonthRange.getFirstMonth().getMonthOfYear()),
				MonthOfYear.of(timeLevelMonthRange.getLastMonth().getYear(), timeLevelMonthRange.getLastMonth().getMonthOfYear()));

		// The current actor is registered with the client stage component before the actor API
		// call is issued.
		ClientStageApplicationComponent.setAvatar(Actor.current());
		DataLevelRef dataLevelRef;
		// The time level's own flag chooses between an actual and a planning data level for the
		// same oid.
		if (DimensionAccess.getInstance().getTimeLevel(timeLevelOid).isActualTimeLevel())
		{
			dataLevelRef = ActualDataLevelRef.of(timeLevelOid);
		} else
		{
			dataLevelRef = PlanningDataLevelRef.of(timeLevelOid);
		}

		// Attaches a success handler that renders the rates and a failure handler that shows
		// failure.message(); each handler is followed by its comment call.
		actorApi.historicalExchangeRates(GroupRef.of(consolidationScopeOid), dataLevelRef, monthInterval) //
				.thenDontWait(historicalAppreciationRates -> showHistoricalRates(historicalAppreciationRates)) //
				.comment(HistoricalRateCalculationTestUserAction.class, "execute", HistoricalRateCalculationTestUserAction.class.getSimpleName() + ".java", 97) //
				.catchThenDontWait(failure -> LNOptionPane.showErrorMessage(getOwner(), TextBlock.valueOf(failure.message()))) //
				.comment(HistoricalRateCalculationTestUserAction.class, "execute", HistoricalRateCalculationTestUserAction.class.getSimpleName() + ".java", 98);
	}

	/**
	 * Runs on the success path and turns every key-to-rates entry into one table row.
	 */
	private void showHistoricalRates(HistoricalExchangeRates historicalAppreciationRates)
	{
		// Each model is fetched once, before the loop, and reused for every oid lookup in the
		// rows.
		final ConsolidationAreaDataModel consolidationAreaDataModel = DimensionAccess.getInstance().getConsolidationAreaDataModel();
		final CurrencyTreeDataModel currencyTreeDataModel = DimensionAccess.getInstance().getUnfilteredCurrency2TreeDataModel();
		final TreeDataModel transactionTypeTreeDataModel = DimensionAccess.getInstance().getTransactionTypeTreeDataModel();
		final AccountManager accountManager = AccountManager.getInstance();

		TableBlock tableBlock = new TableBlock((byte) 2);
		TableRowBlock tableHeader = new TableRowBlock();
		tableHeader.addTableDataBlock(new TableDataBlock(true, "Month"));
		tableHeader.addTableDataBlock(new TableDataBlock(true, "ConsolidationUnit"));
		tableHeader.addTableDataBlock(new TableDataBlock(true, "TransactionCurrency"));
		tableHeader.addTableDataBlock(new TableDataBlock(true, "Account"));
		tableHeader.addTableDataBlock(new TableDataBlock(true, "TransactionType"));
		tableHeader.addTableDataBlock(new TableDataBlock(true, "HistoricalRates"));
		tableBlock.addTableRow(tableHeader);

		// Each entry's key supplies the five descriptive cells; its value supplies the nested rate
		// table.
		for (RMap.Entry<HistoricalExchangeRates.ExchangeRateQueryKey, IList<ExchangeRate>> monthAndExchangeRates : historicalAppreciationRates.keyToExchangeRatesMap())
		{
			TableRowBlock rowBlock = new TableRowBlock();
			HistoricalExchangeRates.ExchangeRateQueryKey companyAndCurrency = monthAndExchangeRates.key();
			rowBlock.addTableDataBlock(new TableDataBlock(companyAndCurrency.month().toString()));
			rowBlock.addTableDataBlock(new TableDataBlock(consolidationAreaDataModel.getTreeDataNodeForOID(companyAndCurrency.consolidationUnit().oid).getNameData()));
			rowBlock.addTableDataBlock(new TableDataBlock(currencyTreeDataModel.getTreeDataNodeForOID(companyAndCurrency.transactionCurrency().oid).getNameData()));
			rowBlock.addTableDataBlock(new TableDataBlock(accountManager.getAccount(companyAndCurrency.accountRef().oid).getNameData()));
			rowBlock.addTableDataBlock(new TableDataBlock(transactionTypeTreeDataModel.getTreeDataNodeForOID(companyAndCurrency.transactionTypeRef().oid).getNameData()));

			IList<ExchangeRate> exchangeRates = monthAndExchangeRates.value();
			// A separate inner table is built per key. An empty rate list leaves only its header
			// row.
			TableBlock exchangeRateBlock = new TableBlock((byte) 2);
			TableRowBlock exchangeHeader = new TableRowBlock();
			exchangeHeader.addTableDataBlock(new TableDataBlock(true, "ReportingCurrency"));
			exchangeHeader.addTableDataBlock(new TableDataBlock(true, "ExchangeRate"));
			exchangeRateBlock.addTableRow(exchangeHeader);

			for (ExchangeRate exchangeRate : exchangeRates)
			{
				TableRowBlock row = new TableRowBlock();
				row.addTableDataBlock(new TableDataBlock(currencyTreeDataModel.getTreeDataNodeForOID(exchangeRate.reportingCurrency().oid).getNameData()));
				// Rates are printed with Double.toString, so a rate of 1.5 shows as "1.5", with no
				// rounding or formatting.
				row.addTableDataBlock(new TableDataBlock(Double.toString(exchangeRate.exchangeRate())));
				exchangeRateBlock.addTableRow(row);
			}

			rowBlock.addTableDataBlock(new TableDataBlock(exchangeRateBlock));
			tableBlock.addTableRow(rowBlock);
		}

		// The document holds an intro paragraph followed by the table and is shown in a 1024 by
		// 800 dialog.
		MediaDocument mediaDocument = new MediaDocument();
		mediaDocument.addBlock(new ParagraphBlock(new TextContent("The following historical rates were calculated based on the master data app:")));
		mediaDocument.addBlock(tableBlock);
		MediaDocumentDialogCreator.showDialog(getUIContext().getXWindow(), getUIContext(), Text.valueOf("Historical Rates"), mediaDocument, 1024, 800, false);
	}
}
