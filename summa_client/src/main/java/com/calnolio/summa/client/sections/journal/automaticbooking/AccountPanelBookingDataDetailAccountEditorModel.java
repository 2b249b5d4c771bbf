package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorEntry;
import com.calnolio.summa.client.widgets.accounteditor.BookingDataDetailAccountEditorModel;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;

import java.util.Set;

public final class AccountPanelBookingDataDetailAccountEditorModel extends BookingDataDetailAccountEditorModel {

  /**
   * Creates a <code>AccountEditorModel</code> instance.
   *
   * @param panelModel            the panel model
   * @param transactionTypeColumn the transaction type column
   */
  public AccountPanelBookingDataDetailAccountEditorModel(PanelModel panelModel, TransactionTypeColumnMode transactionTypeColumn) {
    super(panelModel, transactionTypeColumn);
  }

  /**
   * Deletes the legal entity partner for the referenced containers specified by the modelKeys
   *
   * @param modelKeys the model keys of the containers to clear
   */
  public void deleteLegalEntityPartner(Set<String> modelKeys) {
    boolean changed = false;

    for (AccountEditorEntry entry : getAccountEditorEntryList()) {
      if (modelKeys.contains(entry.getModelKey())) {
        // Assumes every panel model value under an entry key is a BookingDataDetailContainer.
        BookingDataDetailContainer detailContainer = (BookingDataDetailContainer) getPanelModel().get(entry.getModelKey());
        // Read before clearing, so changed is true only if at least one selected container
        // actually held a partner.
        changed = detailContainer.getLegalEntityPartnerItem() != null || changed;
        detailContainer.setLegalEntityPartnerItem(null);
      }
    }
    // No event fires when no key matched or every partner was already null.
    if (changed) {
      fireEditorValueChanged();
    }
  }

}
