/*
 * Adds a hyperlink to the bottom of a tree selection field's popup; clicking it opens the
 * valuation levels in a dialog. attachTo places the link and installs the click handler. Each
 * click builds a new section through createValuationLevelSection. If access is refused, that
 * method shows the error itself and returns null, and the click stops there. Otherwise the popup
 * is closed and the section is shown in a dialog owned by the link's window.
 */
package com.calnolio.summa.client.widgets;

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
import com.calnolio.summa.client.sections.valuationlevel.sectiongenerator.ValuationLevelSectionGenerator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

/**
 * Hyperlink shown below the popup of a selection field which opens the valuation levels in a dialog.
 * 
 */
class EditValuationLevelsLink extends LNHyperlink {

  EditValuationLevelsLink() {
    super((Data) UIText.DE("Bewertungsebenen bearbeiten"));
  }

  void attachTo(final TreeSelectionField field, final UIContext context) {
    field.setPopupBottomComponent(this);
    addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DefaultExplorerDetailSection section = createValuationLevelSection(context);
        if (section == null) {
          // error message was already shown
          return;
        }

        // The popup is closed only after a section exists, so a failed load leaves the popup open.
        field.setPopupVisible(false);

        // The detail panel is switched on and the divider set to 200 before the section is handed
        // to the dialog builder.
        section.setDetailPanelVisible(true);
        section.setDividerLocation(200);

        // The dialog gets a preferred size of 800 by 600 and no cancel button.
        DefaultExplorerDetailSectionDialogCreator.newBuilder(getXWindow(), context, (Data) UIText.DE("Bewertungsebenen")).setSection(section).setPreferredSize(800, 600).cancelButtonHidden().createAndShow();
      }
    });
  }

  private DefaultExplorerDetailSection createValuationLevelSection(UIContext context) {
    // The section gets the result of createCopy rather than the context's own view config object.
    SectionGeneratorConfig sectionGeneratorConfig = new SectionGeneratorConfig(context.getXWindow(), context.getUiContainer(), (AppFrameViewConfig) context.getAppFrameViewConfig().createCopy());
    try {
      return (DefaultExplorerDetailSection) new ValuationLevelSectionGenerator().generate(sectionGeneratorConfig, new DialogSectionClass("valuationLevel", UIName.DE("Bewertungsebenen"), Symbol.VALUATIONLEVEL_16, -1L));
    } catch (InsufficientSectionAccessException e) {
      // After the error is shown, null tells the click handler to do nothing more.
      LNOptionPane.showErrorMessage(context.getXWindow(), (Data) UIText.DE("Fehler beim Laden des Arbeitsbereichs"), LNException.getMessageDataFrom(e));
      return null;
    }
  }

}
