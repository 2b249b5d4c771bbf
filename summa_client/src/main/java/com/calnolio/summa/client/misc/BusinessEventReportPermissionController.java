/*
 * Chooses between financial-area and accounting-area variants according to hasConso2Permission.
 * With the permission, createValueOrganizer returns the financial-area organizer and getRootName a
 * label naming both booking and consolidation circles. Without it, both fall back to booking
 * circles only.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.summa.client.sections.financialAreaTable.AccountingAreaValueOrganizer;
import com.calnolio.summa.client.sections.financialAreaTable.AreaValueOrganizer;
import com.calnolio.summa.client.sections.financialAreaTable.FinancialAreaValueOrganizer;
import com.calnolio.summa.client.widgets.Consolidation2PermissionController;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

public class BusinessEventReportPermissionController extends Consolidation2PermissionController {

  public AreaValueOrganizer createValueOrganizer(PanelModel panelModel) {
    // The permission is checked anew on each call rather than cached here.
    return hasConso2Permission() ? new FinancialAreaValueOrganizer(panelModel) : new AccountingAreaValueOrganizer(panelModel);
  }

  @Override
  @NotNull
  public UIName getRootName() {
    return hasConso2Permission() ? UIName.DE("Alle Buchungskreise und Konsolidierungskreise") : UIName.DE("Alle Buchungskreise");
  }

}
