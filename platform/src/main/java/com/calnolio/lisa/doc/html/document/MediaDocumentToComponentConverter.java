package com.calnolio.lisa.doc.html.document;

public class MediaDocumentToComponentConverter {
}
