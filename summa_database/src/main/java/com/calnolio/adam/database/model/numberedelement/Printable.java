/*
 * Lets an element supply a document for printing.
 */
package com.calnolio.adam.database.model.numberedelement;

import com.calnolio.lisa.doc.html.MediaDocument;

public interface Printable {

	MediaDocument getMediaDocumentForPrint() throws Exception;

}
