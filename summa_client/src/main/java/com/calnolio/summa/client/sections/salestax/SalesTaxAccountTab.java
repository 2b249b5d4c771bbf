/*
 * Detail panel tab that shows the sales tax account editor across its whole content area. The
 * editor is bound to the enclosing section's model once the section is initialised.
 */
package com.calnolio.summa.client.sections.salestax;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditor;

import ln.base_data.i18n.UIText;

final class SalesTaxAccountTab extends DPSectionTab {
  private final AccountEditor accountEditor;

  public SalesTaxAccountTab() {
    super(UIText.DE("Buchen"));

    accountEditor = new AccountEditor();
  }

  @Override
  protected void initDPSection(DPSection parentSection) {
    // The editor model reads and writes the section's own model, so account choices land in the
    // data the section holds.
    SalesTaxAccountEditorModel salesTaxAccountEditorModel = new SalesTaxAccountEditorModel(parentSection.getDPSectionModel());
    // Adds the key that isRowVisible reads for the third row to the keys the model listens to.
    salesTaxAccountEditorModel.addAdditionalPanelModelKeys("expenseActivated");
    accountEditor.setAccountEditorModelAndViewConfig(salesTaxAccountEditorModel,
        (ClarkAppFrameViewConfig) parentSection.getDetailPanelContext().getAppFrameViewConfig());
  }

  @Override
  protected void activate() {

  }

  @Override
  protected void deactivate() {

  }

  @Override
  protected void initUI() {
    getContentPanelLayout().add(0, 0, accountEditor, FormPanel.BOTH_FILL);
  }
}
