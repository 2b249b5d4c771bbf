/*
 * Opens a modal detail-panel dialog for the identifiable view that a BI integration hyperlink
 * resolves to. Subclasses supply the resolution in getIdentifiableView, both handleHyperlink
 * variants funnel into it, and a null view means nothing is shown.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.panelwidgets.DetailPanelDialogCreator;
import com.calnolio.lisa.report.HyperlinkHandler;

public abstract class BIIntegrationHyperlinkHandler implements HyperlinkHandler, com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler {

    /**
     * Supplies the parent window, view config and context for each dialog opened.
     */
    private DetailPanelContext detailContext;

    /**
     * @param detailContext
     * 		The detail panel context.
     */
    protected BIIntegrationHyperlinkHandler(final DetailPanelContext detailContext) {
        super();
        this.detailContext = detailContext;
    }

    /** Links are always followed. */
    @Override
    public boolean isHyperlinkNavigationAvailable() {
        return true;
    }

    /** Follows a link of a shown document or list: the target is the sub hyperlink. */
    @Override
    public void handleHyperlink(@org.jetbrains.annotations.NotNull com.calnolio.lisa.ui.UIContext context,
            @org.jetbrains.annotations.NotNull String href) {
        // The UI context argument is not used; the dialog draws on detailContext instead.
        handleHyperlink(href);
    }

    @Override
    public void handleHyperlink(final String subHyperlink) {
        IdentifiableView view = getIdentifiableView(subHyperlink);

        // Links that resolve to null are ignored silently.
        if (view != null) {
            showDetailDialog(view);
        }
    }

    /**
     * @param subHyperlink
     * 		The sub hyperlink which identifies the identifiable view.
     * @return The identifiable view for displaying.
     */
    public abstract IdentifiableView getIdentifiableView(final String subHyperlink);

    private void showDetailDialog(final IdentifiableView view) {
        if (view != null) {
            // The dialog is modal at 1000 by 600 and discards changes on cancel. It is given the
            // view's name data and a new BIIntegrationDetailPanelController, so the node's
            // delegate class picks its sections.
            DetailPanelDialogCreator.showDialog(
                    null,
                    new DetailPanelDialogCreator.Config.ConfigBuilder(detailContext.getUiContainer().getXWindow(),
                            detailContext, detailContext.getAppFrameViewConfig(), new BIIntegrationDetailPanelController(),
                            view, view.getNameData())
                            .modal(true).abortChangesOnCancel(true).buildConfig(),
                    detailContext, DetailPanelDialogCreator.DialogSizeConfig.withSize(1000, 600));
        }
    }

}
