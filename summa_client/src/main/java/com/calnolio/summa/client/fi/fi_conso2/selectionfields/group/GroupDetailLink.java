/*
 * A link shown at the bottom of a tree selection field's popup that opens a dialog with the
 * consolidation-area workspace in an explorer section with a detail panel. attachToField puts the
 * link into the popup and registers a click listener. The listener runs showDetailDialog, which
 * asks createDetailSection for a section. That section is built from a copy of the view config and
 * the consolidation-area workspace element's OID. If the section generator refuses access, an
 * error message is shown and no dialog opens.
 */
package com.calnolio.summa.client.fi.fi_conso2.selectionfields.group;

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
import com.calnolio.summa.client.fi.fi_conso2.sectiongenerators.group.ConsolidationAreaElementSectionGenerator;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

class GroupDetailLink extends LNHyperlink {
    GroupDetailLink(@NotNull Data display) {
        super(display);
    }

    /**
     * Each call registers one more action listener, so attaching the same link to a field twice
     * opens the dialog twice per click.
     */
    void attachToField(TreeSelectionField field, UIContext uiContext, AppFrameViewConfig appFrameViewConfig) {
        field.setPopupBottomComponent(this);
        addActionListener(event -> showDetailDialog(uiContext, field, appFrameViewConfig));
    }

    private void showDetailDialog(UIContext uiContext, TreeSelectionField field, AppFrameViewConfig appFrameViewConfig) {
        // A null section means the error was already reported in createDetailSection, so the
        // field's popup stays open and nothing else happens.
        DefaultExplorerDetailSection section = createDetailSection(uiContext, appFrameViewConfig);
        if (section == null) {
            return;
        }
        // The popup is closed only after a section exists, just before the dialog is built.
        field.setPopupVisible(false);
        section.setDetailPanelVisible(true);
        // The detail panel is forced visible and the divider is placed 200 pixels in, inside the
        // 800 by 600 dialog set below.
        section.setDividerLocation(200);
        // The dialog is parented to the UI container's window, has a German title and shows no
        // cancel button.
        DefaultExplorerDetailSectionDialogCreator.newBuilder(
                uiContext.getUiContainer().getXWindow(), uiContext, (Data) UIText.DE("Konzerne"))
                .setSection(section)
                .setPreferredSize(800, 600)
                .cancelButtonHidden()
                .createAndShow();
    }

    private DefaultExplorerDetailSection createDetailSection(UIContext uiContext, AppFrameViewConfig appFrameViewConfig) {
        // The section gets the result of createCopy, not the caller's config object itself.
        SectionGeneratorConfig sectionGeneratorConfig = new SectionGeneratorConfig(uiContext.getXWindow(), uiContext.getUiContainer(),
                (AppFrameViewConfig) appFrameViewConfig.createCopy());
        try {
            long oid = ConsolidatableElementClientUtil.getWorkspaceElementOID(ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE);
            // The cast expects the generator to return a DefaultExplorerDetailSection; any other
            // type fails with a ClassCastException, which this catch does not handle.
            return (DefaultExplorerDetailSection) new ConsolidationAreaElementSectionGenerator().generate(sectionGeneratorConfig,
                    new DialogSectionClass("consolidationarea", UIName.DE("Konzerne"), Symbol.GROUP_16, oid));
        } catch (InsufficientSectionAccessException e) {
            // The exception's message data becomes the body of the error dialog, under a fixed
            // German title.
            LNOptionPane.showErrorMessage(uiContext.getXWindow(), (Data) UIText.DE("Fehler beim Laden des Arbeitsbereichs"),
                    LNException.getMessageDataFrom(e));
            return null;
        }
    }
}
