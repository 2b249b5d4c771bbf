/*
 * Adapts one key of a PanelModel as a media document source. getMediaDocument reads the key, and
 * edits made in the editor are written back to it. A change to that key fires a source-changed
 * event. The changesEnabled flag suppresses this event while the source writes its own edit, so
 * listeners are not told about a change the editor just made. Asynchronous loading is rejected and
 * fat objects are not allowed.
 */
package com.calnolio.adam.client.sections.employee;

import com.calnolio.lisa.doc.AbstractMediaDocumentSource;
import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.embedded.AbstractMediaDocumentImage;
import com.calnolio.lisa.doc.embedded.FileLoaderObserver;
import com.calnolio.lisa.doc.embedded.MediaDocumentFile;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.sarah.client.doc.DefaultMediaDocumentSourceHyperlinkHandler;

import java.beans.PropertyChangeEvent;
import java.io.File;

/**
 * Media document source for a single key in a {@link PanelModel}. Changes made to the model are reflected in the source and vice versa.
 */
public class PanelModelMediaDocumentSource extends AbstractMediaDocumentSource {

    private final PanelModel model;
    private final String key;

    private boolean changesEnabled = true;

    public PanelModelMediaDocumentSource(PanelModel document, String key) {
        this.model = document;
        this.key = key;

        // The listener is registered for this key only, so changes to other model keys never fire
        // an event here.
        document.getPropertyChangeFacade().addPropertyChangeListener(key, (PropertyChangeEvent evt) -> {
            if (changesEnabled) {
                fireDocumentSourceChanged();
            }
        });

        this.setHyperlinkHandler(new DefaultMediaDocumentSourceHyperlinkHandler());
    }

    @Override
    public void changedByEditor(MediaDocumentSource.EditorCallback callback) {

        // An invalid callback leaves the model untouched.
        if (callback.isValid()) {

            // The flag is cleared only around model.set. If that call throws, the flag stays false
            // and later model changes no longer fire events.
            changesEnabled = false;

            model.set(key, callback.createMediaDocument(false));

            changesEnabled = true;
        }
    }

    @Override
    public boolean isFatObjectsAllowed() {
        return false;
    }

    @Override
    public void loadAsynchronously(MediaDocumentFile docFile, File targetFile, FileLoaderObserver observer) {
        // Both loadAsynchronously variants throw UnsupportedOperationException, so callers must
        // not request asynchronous loading from this source.
        throw new UnsupportedOperationException("cannot be load asynchronously!");
    }

    @Override
    public void loadAsynchronously(AbstractMediaDocumentImage docImage) {
        throw new UnsupportedOperationException("cannot be load asynchronously!");
    }

    @Override
    public MediaDocument getMediaDocument() {
        return (MediaDocument) model.get(key);
    }

}
