/*
 * Shows a description section tab whose media document follows the tab's usability. When the tab
 * is usable, it shows the document stored in the panel model under the edit key; otherwise it
 * shows the one under the view key. setUsable passes the flag to the superclass first and then to
 * the tab's own media source.
 */
package com.calnolio.adam.client.sections.rfc;

import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.tree.PanelModelSarahMediaDocumentSource;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

class ContentSectionTab extends DescriptionDPSectionTab {
    public ContentSectionTab(DescriptionDPSectionTab.EditHandler editHandler) {
        super(UIText.DE("Inhalt"), "rfcEditContent",
                new ContentMediaSource("rfcEditContent", "rfcViewContent", "rfcTitle"), editHandler);
    }

    @Override
    @NotNull
    protected Symbol getSymbol() {
        return Symbol.NIL;
    }

    @Override
    public void setUsable(boolean usable) {
        super.setUsable(usable);
        ((ContentMediaSource) getDescription()).setUsable(usable);
    }

    private static class ContentMediaSource extends PanelModelSarahMediaDocumentSource {
        private final String editKey;
        private final String viewKey;

        private ContentMediaSource(String editKey, String viewKey, String titleKey) {
            super(editKey, titleKey);
            this.editKey = editKey;
            this.viewKey = viewKey;
        }

        public void setUsable(boolean usable) {
            if (usable) {
                abortLoader();
                setMediaDocument((MediaDocument) getModel().get(editKey));
            } else {
                abortLoader();
                // Only this branch checks for a missing model; without one, the current document
                // stays in place.
                if (getModel() != null) {
                    setMediaDocument((MediaDocument) getModel().get(viewKey));
                }
            }
        }
    }
}
