/*
 * Puts a link at the bottom of a currency selection field's popup; clicking it hides the popup and
 * opens a dialog that shows a currency section. attachToField adds the link and its click
 * listener. The click runs showSectionDialog, which gets its section from createSection by way of
 * a Currency2SectionGenerator. Subclasses supply the dialog title and the section class. If access
 * to the section is refused, an error message is shown and no dialog opens.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.panelwidgets.DefaultExplorerDetailSectionDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.summa.client.fi.fi_currency2.gui.workspace.sectiongenerator.Currency2SectionGenerator;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

abstract class CurrencySelectionHyperlink<T extends TreeDataNode>
    extends LNHyperlink
{
    protected CurrencySelectionHyperlink(@NotNull Data labelText)
    {
        super(labelText);
    }

    /**
     * Adds this hyperlink as bottom component to the given field and sets up popup dialog.
     * @param field The selection field the hyperlink will be added to.
     */
    void attachToField(
        CurrencySelectionFieldBase<T> field,
        final UIContext uiContext, final AppFrameViewConfig viewConfig)
    {
        // add hyperlink to field
        field.setPopupBottomComponent(this);

        // The context and view config are captured here and used only when the link is clicked.
        addActionListener(e -> showSectionDialog(uiContext, field, viewConfig));
    }

    @NotNull
    protected abstract Data getDialogTitle();

    protected abstract SectionClass createSectionClass();

    private void showSectionDialog(final UIContext uiContext, CurrencySelectionFieldBase<T> field, AppFrameViewConfig viewConfig)
    {
        DefaultExplorerDetailSection section = createSection(uiContext, viewConfig);
        // A null section means createSection has already shown an error, so the popup stays as it
        // is.
        if(section == null)
        {
            return;
        }

        // The link sits inside the popup, so the popup is hidden before the dialog opens.
        field.setPopupVisible(false);

        section.setDetailPanelVisible(true);
        section.setDividerLocation(200);

        DefaultExplorerDetailSectionDialogCreator.newBuilder(uiContext.getUiContainer().getXWindow(), uiContext, getDialogTitle())
            .setSection(section)
            .setPreferredSize(1000, 700)
            .cancelButtonHidden()
            .createAndShow();
    }

    private DefaultExplorerDetailSection createSection(UIContext uiContext, AppFrameViewConfig viewConfig)
    {
        // Passes the result of viewConfig.createCopy(), cast back to AppFrameViewConfig, rather
        // than viewConfig itself.
        final SectionGeneratorConfig config = new SectionGeneratorConfig(
            uiContext.getXWindow(),
            uiContext.getUiContainer(),
            (AppFrameViewConfig)viewConfig.createCopy());

        final Currency2SectionGenerator generator = new Currency2SectionGenerator();
        try
        {
            return (DefaultExplorerDetailSection) generator.generate(config, createSectionClass());
        }
        catch(InsufficientSectionAccessException e)
        {
            // The German message text is shown together with the exception's message data;
            // returning null tells showSectionDialog to skip the dialog.
            LNOptionPane.showErrorMessage(uiContext.getXWindow(), UIText.DE("Fehler beim Laden des Arbeitsbereichs."),
                LNException.getMessageDataFrom(e));
            return null;
        }
    }
}
