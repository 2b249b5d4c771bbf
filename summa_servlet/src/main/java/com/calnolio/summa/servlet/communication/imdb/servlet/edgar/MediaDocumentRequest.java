package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.summa.database.model.excel.reporting.EdgarPermissionChecker;

/**
 * EdgarRequest implementation that simply returns the text data of a {@link MediaDocument}.
 * 
 */
public class MediaDocumentRequest extends EdgarRequest {

    /**
     * The {@code objectID} of the document.
     */
    private long documentId;

    /**
     * The document
     */
    private MediaDocument document;


    /**
     * Constructor
     * 
     * @param documentId
     *            the {@code objectID} of the document
     * @param document
     *            the {@code MediaDocument}
     */
    public MediaDocumentRequest(long documentId, MediaDocument document) {
        this.documentId = documentId;
        this.document = document;
    }

    @Override
    protected String getResult() {
        // Leading and trailing whitespace is removed from the text. The document must not be null.
        return document.getText().trim();
    }

    @Override
    protected void checkPermissions(EdgarPermissionChecker checker) throws EdgarPermissionChecker.NoPermissionException {
        // The permission is checked on the identifiable looked up by documentId, not on the
        // document field, so both must refer to the same object.
        checker.checkPermission(IdentifiableManager.current().getIdentifiableThrowRuntimeException(documentId));
    }
}
