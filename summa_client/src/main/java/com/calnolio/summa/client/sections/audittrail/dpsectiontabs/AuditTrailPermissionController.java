/*
 * Extends Consolidation2PermissionController to select the area value organizer and the German
 * labels of the audit trail permission view. Every method branches on hasConso2Permission. With
 * that permission, the organizer covers financial areas and the texts also name
 * Konsolidierungskreise; without it, only Buchungskreise are covered and named.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.summa.client.sections.financialAreaTable.AccountingAreaValueOrganizer;
import com.calnolio.summa.client.sections.financialAreaTable.AreaValueOrganizer;
import com.calnolio.summa.client.sections.financialAreaTable.FinancialAreaValueOrganizer;
import com.calnolio.summa.client.widgets.Consolidation2PermissionController;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailType;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class AuditTrailPermissionController extends Consolidation2PermissionController {
  /**
   * A BusinessEvent type is decided by the type argument. Failing that, the panel model's "type"
   * entry is checked for CurrencyConversion. Any other combination throws
   * IllegalArgumentException.
   */
  public AreaValueOrganizer createValueOrganizer(PanelModel model, AuditTrailType type) {
    if (type == AuditTrailType.BusinessEvent) {
      return hasConso2Permission()
                    ? new FinancialAreaValueOrganizer(model)
                    : new AccountingAreaValueOrganizer(model);
    } else if (model.get("type") == AuditTrailType.CurrencyConversion) {
      return new CurrencyValueOrganizer(model);
    } 
    throw new IllegalArgumentException("snh: Illegal AuditTrailType: " + type);

  }

  @NotNull 
  UIText getPermissionAreasLabel() {
    return hasConso2Permission()
        ? UIText.DE("Buchungskreise, Konsolidierungskreise und Perioden")
        : UIText.DE("Buchungskreise und Perioden");
  }

  @NotNull
  UIText getPermissionDescription() {
    return hasConso2Permission()
        ? UIText.DE("In folgenden Buchungskreisen, Konsolidierungskreisen und Perioden können Buchungen angelegt, geändert und gelöscht werden:")
        : UIText.DE("In folgenden Buchungskreisen und Perioden können Buchungen angelegt, geändert oder gelöscht werden:");
  }

  @NotNull 
  UIText getEditPermissionTitle() {
    return hasConso2Permission()
        ? UIText.DE("Buchungskreise und Konsolidierungskreise bearbeiten")
        : UIText.DE("Buchungskreise bearbeiten");
  }

  @NotNull
  UIName getAllAreasName() {
    return hasConso2Permission()
        ? UIName.DE("Alle Buchungskreise und Konsolidierungskreise")
        : UIName.DE("Alle Buchungskreise");
  }
}
