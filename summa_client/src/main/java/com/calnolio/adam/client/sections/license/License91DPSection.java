/*
 * Detail-panel license section that uses License91DPSectionTab as its tab and adds an upgrade
 * hyperlink as its extra action. The link runs LicenseActions.upgradeLicense on the current
 * explorer node and is visible only when shouldDisplayLicenseActions returns true.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.LNHyperlink;

import java.awt.Component;

import ln.base_data.i18n.UIText;

/**
 * License section that offers a link to upgrade the license to the next
 * higher version.
 */
public class License91DPSection extends License90DPSection {

  private LNHyperlink upgradeLink = new LNHyperlink(UIText.DE("Upgrade auf nächsthöhere Version durchführen"));

  @Override
  protected License90DPSectionTab getLicenseTab() {
    return new License91DPSectionTab();
  }

  public License91DPSection() {
    upgradeLink.addActionListener(
        e -> LicenseActions.upgradeLicense(context, (IdentifiableView) context.getCurrentExplorerNode()));
  }

  @Override
  protected Component getAdditionalAction() {
    return upgradeLink;
  }

  @Override
  protected void updateAdditionalActionVisibility() {
    upgradeLink.setVisible(shouldDisplayLicenseActions());
  }

  @Override
  protected boolean shouldDisplayLicenseActions() {
    TreeDataNode parentNode = ((TreeDataNode) context.getCurrentExplorerNode()).getParent();
    // True for a node without a parent, or one whose parent's delegate class is not that
    // LicenseNode10 name. The cast requires the current node to be a TreeDataNode.
    return parentNode == null || !parentNode.getDelegateClass().equals("com.calnolio.sarah.database.model.license.LicenseNode10");
  }

}
