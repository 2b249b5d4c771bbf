package com.calnolio.adam.client.sections.rfc;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.tree.PanelModelSarahMediaDocumentSource;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

class ContentSectionTab extends DescriptionDPSectionTab {
    public ContentSectionTab(DescriptionDPSectionTab.EditHandler editHandler) {
        // The edit key names both the tab's edit key and the media source's edit document.
        super(UIText.DE("Inhalt"), "rfcEditContent",
                new ContentMediaSource("rfcEditContent", "rfcViewContent", "rfcTitle"), editHandler);
    }

    @Override
    @NotNull
    protected Symbol getSymbol() {
        // This tab shows no symbol.
        return Symbol.NIL;
    }

    @Override
    public void setUsable(boolean usable) {
        // The cast relies on the ContentMediaSource passed to super in the constructor being
        // returned by getDescription.
        super.setUsable(usable);
        ((ContentMediaSource) getDescription()).setUsable(usable);
    }

    private static class ContentMediaSource extends PanelModelSarahMediaDocumentSource {
        private final String editKey;
        private final String viewKey;
        // Speichern doesn't read the panel again, so once the model is committed the view document of the saved content
        // is read here, before setUsable(false) shows it.
        private final DPSectionModel.CommitAbortListener commitListener = this::committed;

        private ContentMediaSource(String editKey, String viewKey, String titleKey) {
            super(editKey, titleKey);
            this.editKey = editKey;
            this.viewKey = viewKey;
        }

        private void committed(byte event) {
            if (event == DPSectionModel.CommitAbortListener.COMMITTED && getModel() instanceof DefaultDPSectionModel) {
                DefaultDPSectionModel model = (DefaultDPSectionModel) getModel();
                try {
                    model.putValue(viewKey, ServletAccess.get(PanelDataServlet.class).readPanelData(model.getCurrentExplorerNode().getObjectID()).get(viewKey));
                } catch (ServerAccessException e) {
                    ServerAccessUIUtil.showErrorMessage(model.getContext(), e);
                }
            }
        }

        @Override
        public void activate(@NotNull DPSectionModel model) {
            super.activate(model);
            model.addCommitAbortListener(commitListener);
        }

        @Override
        public void deactivate(@NotNull DPSectionModel model) {
            model.removeCommitAbortListener(commitListener);
            super.deactivate(model);
        }

        public void setUsable(boolean usable) {
            // Any pending load is aborted first so it cannot overwrite the document chosen here.
            // Usable shows the edit document, otherwise the view document.
            if (usable) {
                abortLoader();
                setMediaDocument((MediaDocument) getModel().get(editKey));
            } else {
                abortLoader();
                // Only the view branch tolerates a missing model.
                if (getModel() != null) {
                    setMediaDocument((MediaDocument) getModel().get(viewKey));
                }
            }
        }
    }
}
