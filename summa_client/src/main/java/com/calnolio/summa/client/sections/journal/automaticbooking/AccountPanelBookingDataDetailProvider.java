/*
 * Builds a form panel holding an account editor and a legal entity partner checkbox for editing
 * booking data details, with row data and checkbox rules supplied by a DataHolder. Callers set the
 * container value type first, then call initialize, which creates the editor model, fills it with
 * entries and wires the checkbox action. attach registers listeners and refreshes the title and
 * checkbox, and detach removes them. Ticking the checkbox clears partners on dependent rows, and
 * panel model changes on the DataHolder's keys re-evaluate whether the checkbox is shown.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditor;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorEntry;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorModelListener;
import com.calnolio.summa.client.widgets.accounteditor.BookingDataDetailAccountEditorModel;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Provides a panel with an {@link AccountEditor} to edit booking data details.
 */
final class AccountPanelBookingDataDetailProvider {

  private final FormPanel formPanel = new FormPanel(true);
  private final AccountEditor accountEditor = new AccountEditor();
  /**
   * Created in initialize and null until then, so attach, detach and the checkbox action all need
   * initialize to have run first.
   */
  private AccountPanelBookingDataDetailAccountEditorModel editorModel;
  private PanelModel panelModel;
  private final PanelCheckBox legalEntityPartnerCheckBox = new PanelCheckBox();
  private DataHolder dataHolder;
  /**
   * Must be set before initialize, which dereferences it to read the payment mode key and also
   * uses it to choose the disable key.
   */
  private CounterBookingContainerValueType containerValueType;

  /**
   * Clears the partner on the rows whose model keys the DataHolder names; the editor model fires a
   * change event only if at least one of those rows had a partner.
   */
  private final ActionListener partnerActionListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      editorModel.deleteLegalEntityPartner(dataHolder.getLegalEntityPartnerCBDependentRowModelKeys());
    }
  };

  private final AccountEditorModelListener editorModelListener = new AccountEditorModelListener() {
    @Override
    public void valueChanged() {
      updateTitle();
    }

    // Resets need no handling here.
    @Override
    public void reset() {

    }
  };

  /**
   * Registered once per DataHolder key in attach, so a change to any of those panel model values
   * re-evaluates the checkbox visibility.
   */
  private final PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      updateLegalEntityPartnerVisibility();
    }
  };

  public void setContainerValueType(CounterBookingContainerValueType containerValueType) {
    this.containerValueType = containerValueType;
  }

  /**
   * Adds the listeners to the editor model and the panel model.
   */
  void attach() {
    editorModel.addEditorModelListener(editorModelListener);

    for (String key : dataHolder.getModelKeysForUpdateLegalEntityPartnerCB()) {
      panelModel.getPropertyChangeFacade().addPropertyChangeListener(key, propertyChangeListener);
    }

    updateTitle();
    updateLegalEntityPartnerVisibility();
    // Binds the checkbox to the same disable key that initialize registered with the editor model.
    legalEntityPartnerCheckBox.setModelAndKey(panelModel, getDisableKey());
  }

  /**
   * Removes the listeners from the editor model and the panel model.
   */
  void detach() {
    editorModel.removeEditorModelListener(editorModelListener);

    // Removes the listener from the same keys used in attach, so the DataHolder has to return the
    // same key array both times.
    for (String key : dataHolder.getModelKeysForUpdateLegalEntityPartnerCB()) {
      panelModel.getPropertyChangeFacade().removePropertyChangeListener(key, propertyChangeListener);
    }
  }

  /**
   * Whether form is enabled and so editable or not.
   */
  void setFormUsable(boolean usable) {
    formPanel.setUsable(usable);
  }

  /**
   * With profit centers, for example, the default profit center's consolidatable element is handed
   * to the editor instead of the area itself; without them the area node is used directly.
   */
  void setConsolidatableArea(FinancialAreaTreeDataNode financialAreaTreeDataNode) {
    // uses the default profit center if the financial area has profit centers
    ConsolidatableElementTreeDataNode consoArea = financialAreaTreeDataNode.hasProfitCenters()
    ? ConsolidatableElementClientUtil.getConsolidatableElement(financialAreaTreeDataNode.getDefaultProfitCenterOID())
    : financialAreaTreeDataNode;
    accountEditor.setConsolidatable(consoArea);
  }

  void layoutPanel() {
    formPanel.add(0, 0, accountEditor, FormPanel.WEST);
    formPanel.add(0, 1, legalEntityPartnerCheckBox, FormPanel.HORIZONTAL_FILL);
  }

  /**
   * Sets up the editor model, the account editor and the legal entity partner checkbox.
   */
  void initialize(PanelModel panelModel, DetailPanelContext detailPanelContext, BookingDataDetailAccountEditorModel.TransactionTypeColumnMode transactionTypeColumnMode, DataHolder dataHolder) {
    this.dataHolder = dataHolder;
    this.panelModel = panelModel;

    editorModel = new AccountPanelBookingDataDetailAccountEditorModel(panelModel, transactionTypeColumnMode);
    // Besides its entries, the editor model also tracks these two panel model keys.
    editorModel.addAdditionalPanelModelKeys(containerValueType.getPaymentModeKey(), getDisableKey());

    for (AccountEditorEntry entry : this.dataHolder.createAccountEditorEntries()) {
      editorModel.addEntry(entry);
    }

    // The context's view config must be a ClarkAppFrameViewConfig, or this cast throws
    // ClassCastException.
    accountEditor.setAccountEditorModelAndViewConfig(editorModel, (ClarkAppFrameViewConfig)detailPanelContext.getAppFrameViewConfig());
    accountEditor.setAccountValidator(AccountSelectionFieldValidatorFactory.createBookableAccountsValidator());

    legalEntityPartnerCheckBox.addActionListener(partnerActionListener);
  }

  FormPanel getFormPanel() {
    return formPanel;
  }

  /**
   * SALDO_PERIODIC_UPDATE gives the Saldo key, and any other value, including null, gives the
   * Delta key.
   */
  private String getDisableKey() {
    return containerValueType == CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE ?
           "SaldoWithPeriodicUpdateDisableManualLegalEntityPartner" :
           "DeltaDisableManualLegalEntityPartner";
  }

  private void updateLegalEntityPartnerVisibility() {
    // The checkbox is shown only if the DataHolder allows it and the dimensions include a
    // user-defined legal entity partner; its text is set only when it is shown.
    if (dataHolder.showLegalEntityPartnerCB() && DimensionAccess.getInstance().hasUserDefinedLegalEntityPartner()) {
      legalEntityPartnerCheckBox.setVisible(true);
      legalEntityPartnerCheckBox.setText((Data) dataHolder.getLegalEntityPartnerCBText());
    } else {
      legalEntityPartnerCheckBox.setVisible(false);
    }
  }

  private void updateTitle() {
    // Runs on attach and on every editor value change, but the title is a fixed text.
    formPanel.setTitle((Data) UIName.DE("Konfiguration"));
  }

  /**
   * Supplies the row entries, the keys that drive the checkbox and its visibility rule and label.
   */
  public interface DataHolder {

    /**
     * model keys which cause an update of the legal entity partner checkbox
     */
    String[] getModelKeysForUpdateLegalEntityPartnerCB();

    Set<String> getLegalEntityPartnerCBDependentRowModelKeys();

    boolean showLegalEntityPartnerCB();

    @NotNull
    UIText getLegalEntityPartnerCBText();

    List<AccountEditorEntry> createAccountEditorEntries();
  }
}
