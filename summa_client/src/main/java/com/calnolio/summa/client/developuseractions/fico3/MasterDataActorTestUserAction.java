/*
 * Checks that the consolidation workspace section is open with a group and a time level, then
 * loads the direct consolidation scope history of that group for the chosen data level. The reply
 * is written as plain text: each consolidation scope, each of its units, and for every month index
 * and every Moment the accounting info whenever it differs from the last one printed for that
 * unit. Each printed entry shows the accounting method, the total effective quota and each
 * shareholder's effective quota. The text goes into a scrollable text area in a dialog. A failed
 * request shows its failure message.
 */
package com.calnolio.summa.client.developuseractions.fico3;

import com.calnolio.actor.Actor;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.fi_api.FiCoActorApi;
import com.calnolio.fi_api.accountinginfo.AccountingInfo;
import com.calnolio.fi_api.datalevel.ActualDataLevelRef;
import com.calnolio.fi_api.datalevel.DataLevelRef;
import com.calnolio.fi_api.datalevel.PlanningDataLevelRef;
import com.calnolio.fi_api.group.ConsolidationScopeHistory;
import com.calnolio.fi_api.group.ConsolidationScopeRef;
import com.calnolio.fi_api.group.ConsolidationUnitHistory;
import com.calnolio.fi_api.group.ConsolidationUnitRef;
import com.calnolio.fi_api.group.DirectConsolidationScopeHistory;
import com.calnolio.fi_api.group.GroupRef;
import com.calnolio.fi_api.period.Moment;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNTextArea;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.sarah.client.actor.ClientStageApplicationComponent;
import com.calnolio.sarah.shared.misc.DimensionsDataModelGeneratorParameter;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.misc.MultiDimensionalExplorerDetailSection;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaDataModel;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.ui_x.dialog.DialogBuilder;

@EnhancedBySuperJava
public class MasterDataActorTestUserAction extends AbstractUserAction
{
	/**
	 * Built once per action instance and addressed to a remote stage by its alias.
	 */
	private final FiCoActorApi actorApi = FiCoActorApi.of(FiCoActorApi.ADDRESS.withRemoteStageAlias("LNFOS"));

	public MasterDataActorTestUserAction(UIContext uiContext)
	{
		super(uiContext, UIText.DE("Stammdaten anzeigen"));
	}

	@Override
	protected void execute(ActionEvent e)
	{
		final Section currentSection = UIController.getInstance().getCurrentUIContainer().getSectionManager().getCurrentSection();
		if (!(currentSection instanceof MultiDimensionalExplorerDetailSection))
		{
			LNOptionPane.showInformationMessage(getOwner(), Text.valueOf("Action not possible"), Text.valueOf("Master data access is only possible when the workspace for consolidated financial statements is open!"));
			return;
		}

		final DimensionsDataModelGeneratorParameter key = ((MultiDimensionalExplorerDetailSection) currentSection).dataModelKey();
		// A missing key, or a key without both GROUP and TIME_LEVEL, gets the same message and
		// stops.
		if (key == null || !key.getDimensions().containsAll(Arrays.asList(TreeDimension.GROUP, TreeDimension.TIME_LEVEL)))
		{
			LNOptionPane.showInformationMessage(getOwner(), Text.valueOf("Action not possible"), Text.valueOf("Master data access is only possible when the workspace for consolidated financial statements is open!"));
			return;
		}

		long consolidationScopeOid = key.getDimensionElement(TreeDimension.GROUP);
		long timeLevelOid = key.getDimensionElement(TreeDimension.TIME_LEVEL);
		// The current actor is registered with the client stage component before the actor API
		// call.
		ClientStageApplicationComponent.setAvatar(Actor.current());

		DataLevelRef dataLevelRef;
		// Only a time level oid equal to 1201 selects the actual data level; every other oid
		// selects the planning data level.
		if (timeLevelOid == 1201)
		{
			dataLevelRef = ActualDataLevelRef.of(timeLevelOid);
		}
		else
		{
			dataLevelRef = PlanningDataLevelRef.of(timeLevelOid);
		}

		// The time level oid is passed on to the success handler, which needs it to find the month
		// range.
		actorApi.directConsolidationScopeHistory(GroupRef.of(consolidationScopeOid), dataLevelRef) //
				.thenDontWait(consolidationScopeHistory -> showConsolidationScopeHistory(consolidationScopeHistory, timeLevelOid)) //
				.comment(MasterDataActorTestUserAction.class, "execute", MasterDataActorTestUserAction.class.getSimpleName() + ".java", 102) //
				.catchThenDontWait(failure -> LNOptionPane.showErrorMessage(getOwner(), TextBlock.valueOf(failure.message()))) //
				.comment(MasterDataActorTestUserAction.class, "execute", MasterDataActorTestUserAction.class.getSimpleName() + ".java", 103);
	}

	private void showConsolidationScopeHistory(DirectConsolidationScopeHistory consolidationScopeHistory, long timeLevelOid)
	{
		// The time level node supplies both the period count and the first month used in the
		// loops.
		TimeLevelTreeDataNode timeLevelTreeDataNode = DimensionAccess.getInstance().getTimeLevel(timeLevelOid);
		final int periodCount = timeLevelTreeDataNode.getTimeLevelMonthRange().getPeriodCount();

		final StringBuilder sb = new StringBuilder();
		final ConsolidationAreaDataModel consolidationAreaDataModel = DimensionAccess.getInstance().getConsolidationAreaDataModel();
		for (RMap.Entry<ConsolidationScopeRef, ConsolidationScopeHistory> consolidationScope : consolidationScopeHistory.consolidationScopeHistories)
		{
			sb.append(consolidationAreaDataModel.getConsolidationArea(consolidationScope.key().oid).getName()).append(":\n");
			for (RMap.Entry<ConsolidationUnitRef, ConsolidationUnitHistory> consolidationUnitRef : consolidationScope.value().consolidationUnitHistories)
			{
				sb.append(consolidationAreaDataModel.getConsolidatable(consolidationUnitRef.key().oid).getName()).append(" -> ").append("\n");
				// Reset for each unit. The first non-NONE info of a unit is always printed, and
				// later ones only when not equal to the previous one. Both months and moments are
				// checked, so an info that stays the same across several periods prints once.
				AccountingInfo lastAccountingInfo = null;
				// Runs periodCount + 1 indices. Through getMonthOfYear, index 0 maps to the month
				// before the first month, and index periodCount maps to the first month plus
				// periodCount - 1.
				for (int i = 0; i <= periodCount; i++)
				{
					for (Moment m : Moment.values())
					{
						final AccountingInfo historicAccountingInfo = consolidationUnitRef.value().accountingInfo(getMonthOfYear(timeLevelTreeDataNode.getTimeLevelMonthRange().getFirstMonth(), i), m);
						// NONE is compared by reference. Calling equals on a null
						// lastAccountingInfo is avoided because the call is made on the new info.
						if (historicAccountingInfo != AccountingInfo.NONE && !historicAccountingInfo.equals(lastAccountingInfo))
						{
							lastAccountingInfo = historicAccountingInfo;
							sb.append("  * Periode ").append(i).append(" ").append(m).append(" ").append(historicAccountingInfo.accountingMethod).append(" ")
									.append(historicAccountingInfo.totalEffectiveQuota()).append("\n");
							// One indented line per shareholder with that shareholder's effective
							// quota.
							for (ConsolidationUnitRef shareholder : historicAccountingInfo.shareholders())
							{
								sb.append("      - ");
								sb.append(consolidationAreaDataModel.getConsolidatable(shareholder.oid).getName());
								sb.append(" ");
								sb.append(historicAccountingInfo.effectiveQuotaOfShareholder(shareholder)).append("\n");
							}
						}
					}
				}
			}
		}

		LNTextArea consolidationScopeHistoryTextArea = new LNTextArea(sb.toString());
		consolidationScopeHistoryTextArea.setUsable(false);

		final LNScrollPane consolidationScopeHistoryScrollPane = LNScrollPane.create(consolidationScopeHistoryTextArea);
		FormPanel panel = new FormPanel(true);
		FormLayout formLayout = panel.getFormLayout();

		// The scroll pane takes cell 0,0 and fills both ways; row and column 0 grow with the
		// dialog, and the row may shrink down to 30.
		formLayout.add(0, 0, consolidationScopeHistoryScrollPane, FormLayout.BOTH_FILL);
		formLayout.addColumnToFillIfSpaceAvailable(0);
		formLayout.addRowToFillIfSpaceAvailable(0);
		formLayout.setRowToCrunchIfNecessary(0, 30);

		// The dialog is titled with the action's name, prefers 1000 by 1000 and can shrink to 200
		// by 100.
		DialogBuilder.forSimple(getUIContext()).content(panel).title(getName()).preferredSize(1000, 1000).minimumSize(200, 100).create().show();
	}

	/**
	 * Maps a 1-based index to a month relative to firstMonth. With first month M, i = 1 gives M, i
	 * = 3 gives M plus 2, and i = 0 gives M minus 1.
	 */
	public static MonthOfYear getMonthOfYear(Month firstMonth, int i)
	{
		return MonthOfYear.of(firstMonth.getYear(), firstMonth.getMonthOfYear()).plus(i-1);
	}
}
