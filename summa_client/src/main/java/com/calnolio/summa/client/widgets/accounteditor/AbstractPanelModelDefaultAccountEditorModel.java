package com.calnolio.summa.client.widgets.accounteditor;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.beans.PropertyChangeEvent;

public abstract class AbstractPanelModelDefaultAccountEditorModel extends AbstractDefaultAccountEditorModel {

  private final PanelModel panelModel;

  private final PanelModelMode mode;

  /**
   * Constructor, must be called from subclasses.
   * 
   * @param panelModel the panel model, mandatory
   * @param mode specifies which keys of the panel model should be listened, ie whether this model will be
   *          registered as a {@link java.beans.PropertyChangeListener} for all or only some distinct keys
   */
  protected AbstractPanelModelDefaultAccountEditorModel(PanelModel panelModel, PanelModelMode mode) {
    // Fails at construction instead of at the first panel model access.
    if (null == panelModel) {
      // this is a programmer error
      throw new NullPointerException("snh - panelModel == null");
    }

    this.panelModel = panelModel;
    this.mode = mode;

    // In this mode the model listens to every key. In both modes it is additionally registered for
    // "financialArea" below.
    if(PanelModelMode.LISTEN_TO_ALL_KEYS == this.mode) {
      this.panelModel.getPropertyChangeFacade().addPropertyChangeListener(this);
    }

    // let this account editor listen to changes of the financial area
    this.panelModel.getPropertyChangeFacade().addPropertyChangeListener("financialArea", this);
  }

  public void propertyChange(PropertyChangeEvent evt) {
    // Any property change leads to a full reset, never to valueChanged.
    fireEditorReset();
  }

  public final void addAdditionalPanelModelKeys(String... keys) {
    // Extra keys are only allowed in LISTEN_TO_SPECIFIC_KEYS mode. In all-keys mode this throws.
    if(PanelModelMode.LISTEN_TO_SPECIFIC_KEYS != this.mode) {
      // this is a programmer error
      throw new IllegalStateException("snh");
    }
    
    for(String key : keys) {
      // Listeners added here are never removed by this class.
      this.panelModel.getPropertyChangeFacade().addPropertyChangeListener(key, this);
    }
  }

  // @overridden
  public AccountType getAccountTypeForRow(int row) {
    return super.getAccountTypeForRow(row);
  }

  // @see com.calnolio.summa.client.widgets.accounteditor.AccountEditorModel#getFinancialPositionOID()
   public long getFinancialPositionOID() {
    // Expects "financialArea" to be set. Unlike isLedger, a missing value throws a
    // NullPointerException here.
    FinancialAreaTreeDataNode financialPosition = ((FinancialAreaTreeDataNode) this.panelModel.get("financialArea"));
    return financialPosition.getGeneralLedgerOID();
   }

  public boolean isLedger(){
    FinancialAreaTreeDataNode financialPosition = ((FinancialAreaTreeDataNode) this.panelModel.get("financialArea"));
    // Without a financial area the model is not a ledger.
    return financialPosition != null ? StatisticsUtil.isLedger(financialPosition.getGeneralLedgerOID()) : false;
  }

  // @see com.calnolio.summa.client.widgets.accounteditor.AccountEditorModel#isCategoryColumnEnabled()
  public boolean isCategoryColumnEnabled() {
    return true;
  }

  // @see com.calnolio.summa.client.widgets.accounteditor.AccountEditorModel#isAccountTypeColumnEnabled()
  public boolean isAccountTypeColumnEnabled() {
    return true;
  }

  protected final PanelModel getPanelModel() {
    return this.panelModel;
  }

  // @see com.calnolio.summa.client.widgets.accounteditor.AccountEditorModel#isLegalEntityPartnerColumnEnabled(boolean)
  public boolean isLegalEntityPartnerColumnEnabled(boolean enabled) {
    return true;
  }

  protected final LegalEntityPartnerItemTreeDataNode getLegalEntityPartner(String key) {
    // The value under the key must be a LegalEntityPartnerItemTreeDataNode or null, otherwise the
    // cast throws.
    return (LegalEntityPartnerItemTreeDataNode)this.panelModel.get(key);
  }

  /**
   * Chooses the panel model keys this model listens to. Fixed at construction.
   */
  protected enum PanelModelMode {
    LISTEN_TO_ALL_KEYS,
    LISTEN_TO_SPECIFIC_KEYS;
  }
}
