/*
 * Configures the license detail section to show License10DPSectionTab and no extra action
 * component. License actions always stay visible, and a LicensedAppsTab is placed ahead of the
 * inherited tabs.
 */
package com.calnolio.adam.client.sections.license;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;

import java.awt.Component;

public class License10DPSection extends License91DPSection {

  @Override
  protected License90DPSectionTab getLicenseTab() {
    return new License10DPSectionTab();
  }
  
  @Override
  protected Component getAdditionalAction() {
    // no additional action
    return null;
  }
  
  @Override
  protected void updateAdditionalActionVisibility() {
    // no additional action
  }
  
  @Override
  protected boolean shouldDisplayLicenseActions() {
    return true;
   
  }
  
  @Override
  protected DPSectionTab[] getAdditionalTabs() {
    DPSectionTab[] emailTabs = super.getAdditionalTabs();
    // The array is one slot longer than the superclass result. LicensedAppsTab takes slot 0 and
    // the inherited tabs shift by one, so two inherited tabs end up in slots 1 and 2.
    DPSectionTab[] tabs = new DPSectionTab[emailTabs.length + 1];
    
    tabs[0] = new LicensedAppsTab();
    System.arraycopy(emailTabs, 0, tabs, 1, emailTabs.length);
    
    return tabs;
  }

}
