/*
 * Detail panel model for an accounting area. `loadData` caches the OIDs of active currency
 * conversions and sets the starting values of two model keys. `doCommitChanges` first asks for
 * confirmation when balance planning has been switched to profit center level; a No cancels the
 * whole commit. It then commits either directly or behind a please wait dialog, depending on
 * whether any current conversion is one of those cached as active. Write access requires
 * `MODIFY_GROUPS_AND_BENS`.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.DefaultConsolidationDPSectionModel;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.DefaultProfitCenterContainer;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;

/**
 * Model for the {@link AccountingAreaDPSection}.
 */
public final class AccountingAreaDPSectionModel extends DefaultConsolidationDPSectionModel {

  /**
   * Model key under which `loadData` keeps the `cancelCarryForward` value as loaded.
   */
  public static final String ORIGINAL_CANCEL_CARRY_FORWARD_ACCOUNT = "originalCancelCarryForwardAccount";

  /**
   * Refilled by each `loadData` and read by `doCommitChanges`; it is empty until the first load.
   */
  private final Set<Long> activeConversionOIDs = new HashSet<>();

  @Override
  protected boolean doCommitChanges() {
    final DefaultProfitCenterContainer pcContainer = (DefaultProfitCenterContainer) get("defaultProfitCenterContainer");

    // Returns false without committing anything if the user answers No. The dialog is only shown
    // when the container reports a change to profit center specific balance booking.
    if (pcContainer.hasChangedToBookBalanceProfitCenterSpecific()
        && !LNOptionPane.showYesNoDialog(
            context.getUiContainer(),
            UIText.DE("Bilanzplanung auf Kostenstellenebene aktivieren"),
            UITextBlock
                .DE("Sie haben die Bilanzplanung auf Kostenstellenebene aktiviert.\n"
                    + "Bei umfangreichen Planungen in Buchungskreisen, die viele Kostenstellen umfassen,\n"
                    + "erhöht sich dadurch der Rechenaufwand erheblich, was zu Geschwindigkeitseinbußen\n"
                    +
                    "führen kann.\n"
                    + "Daher sollte nach Möglichkeit auf die Bilanzplanung auf Kostenstellenebene verzichtet werden.\n"
                    + "Soll sie dennoch jetzt aktiviert werden?"))) {
      return false;
    } else {
      boolean deactivateProgress = false;
      @SuppressWarnings("unchecked")
      final List<CurrencyConversionTreeDataNode> currencyConversions = (List<CurrencyConversionTreeDataNode>) getValue("currencyConversions");
      // The search stops at the first conversion found in the set of conversions that were active
      // at load time.
      for (CurrencyConversionTreeDataNode currencyConversion : currencyConversions) {
        if (activeConversionOIDs.contains(currencyConversion.getObjectID())) {
          deactivateProgress = true;
          break;
        }
      }
      // If an already active conversion is present, the commit runs directly with no please wait
      // dialog. Otherwise it runs inside the dialog.
      if (deactivateProgress) {
        return super.doCommitChanges();
      } else {
        // A one-element array is used because the lambda cannot assign a local variable. The
        // method returns whatever the runnable stored by the time `showDialog` returns, which is
        // false if it did not run.
        final boolean[] committed = new boolean[1];

        final Runnable runnable = () -> committed[0] = AccountingAreaDPSectionModel.super.doCommitChanges();
        PleaseWaitFactory.showDialog(getContext(), UIText.DE("Bitte warten..."), runnable, null);
        return committed[0];
      }

    }
  }

  @Override
  public void loadData() throws LoadDataException {
    // The base load runs first. The panel data below is fetched for the `context` and `node` the
    // section is working on.
    super.loadData();

    // load the OIDs of active conversions given through the
    // 'activeCurrencyConversionOIDs' attribute
    @SuppressWarnings("unchecked")
    final Set<Long> newOids = (Set<Long>) getSarahAccessBridge().getPanelData(context, node)
        .get("activeCurrencyConversionOIDs");
    // Cleared before filling, so a reload replaces the OIDs instead of adding to them.
    activeConversionOIDs.clear();
    activeConversionOIDs.addAll(newOids);
    // start with an empty set of newly created currency conversion tables
    set("newCurrencyConversionTables", new HashSet<Long>());
    set(ORIGINAL_CANCEL_CARRY_FORWARD_ACCOUNT, get("cancelCarryForward"));
  }

  @Override
  public DPSectionModel.DPSectionMode getDPSectionMode() {
    // Any user without this permission gets the section read-only.
    return com.calnolio.permission.SecurityManager.current()
        .hasPermission(SummaPermissions.LegalEntityPermissions.MODIFY_GROUPS_AND_BENS)
        ? DPSectionModel.DPSectionMode.WRITE_ACCESS : DPSectionModel.DPSectionMode.READ_ACCESS;
  }

}
