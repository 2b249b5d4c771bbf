/*
 * A get and set pair for one MediaDocument held by the implementer; the contract adds no checks
 * around it.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation;

import com.calnolio.lisa.doc.html.MediaDocument;

/**
 * Provides access to {@link MediaDocument} objects.
 */
public interface MediaDocumentDataProvider {

    void setMediaDocument( MediaDocument mediaDocument );

    MediaDocument getMediaDocument();
}
