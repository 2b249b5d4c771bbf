/*
 * Provides a link that sits at the bottom of a tree selection field's popup. Clicking it hides the
 * popup and opens a dialog containing the accounting-area explorer section. Nothing is wired until
 * init is called, and the listener captures the field, UI context and view config passed there. If
 * the section cannot be built, an error message is shown and the popup stays open.
 */
package com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.panelwidgets.DefaultExplorerDetailSectionDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.sarah.client.misc.DialogSectionClass;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.accountingarea.AccountingAreaElementSectionGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

public class AccountingAreaHyperLink extends LNHyperlink {
   public AccountingAreaHyperLink() {
      super(UIText.DE("Buchungskreise bearbeiten"));
   }

   public void init(TreeSelectionField consolidatableSelectionField, UIContext uiContext, AppFrameViewConfig appFrameViewConfig) {
      consolidatableSelectionField.setPopupBottomComponent(this);
      // Each init call adds another listener, so calling it twice opens the dialog twice per
      // click.
      addActionListener(e -> showSectionDialog(uiContext, consolidatableSelectionField, appFrameViewConfig));
   }

   private void showSectionDialog(UIContext context, TreeSelectionField consolidatableSelectionField, AppFrameViewConfig appFrameViewConfig) {
      DefaultExplorerDetailSection section = createSection(context, appFrameViewConfig);

      // A null section means createSection has already reported the access error.
      if (section == null) {
         return;
      }

      // The popup is hidden only once a section exists, so a failed load leaves the user in the
      // popup.
      consolidatableSelectionField.setPopupVisible(false);
      section.setDetailPanelVisible(true);
      // The detail panel is forced visible, with the divider set at 200, before the 800 by 600
      // dialog is built.
      section.setDividerLocation(200);

      // The cancel button is hidden, leaving only the dialog's remaining buttons to close it.
      DefaultExplorerDetailSectionDialogCreator.newBuilder(getXWindow(), context, UIText.DE("Buchungskreise"))
          .setSection(section)
          .setPreferredSize(800, 600)
          .cancelButtonHidden()
          .createAndShow();
   }

   private DefaultExplorerDetailSection createSection(UIContext context, AppFrameViewConfig appFrameViewConfig) {
      // The section gets its own config object from createCopy, built from the context's window
      // and UI container, rather than the passed view config object itself.
      SectionGeneratorConfig sectionGeneratorConfig = new SectionGeneratorConfig(context.getXWindow(), context.getUiContainer(), (AppFrameViewConfig) appFrameViewConfig.createCopy());
      try {
         //Always use AccountingArea!
         long workspaceElementOid = ConsolidatableElementClientUtil.getWorkspaceElementOID(ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE);
         // The cast assumes the accounting-area generator returns a DefaultExplorerDetailSection.
         return (DefaultExplorerDetailSection) new AccountingAreaElementSectionGenerator().generate(sectionGeneratorConfig,
               new DialogSectionClass("accountingarea", UIName.DE("Buchungskreise"), Symbol.COMPANY_16, workspaceElementOid));
      } catch (InsufficientSectionAccessException e) {
         // On insufficient access, the error is shown on the context's window and null is returned
         // instead of propagating the exception.
         LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Fehler beim Laden des Arbeitsbereichs"), LNException.getMessageDataFrom(e));
         return null;
      }
   }
}
