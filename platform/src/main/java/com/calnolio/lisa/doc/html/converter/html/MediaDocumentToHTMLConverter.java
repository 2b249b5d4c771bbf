package com.calnolio.lisa.doc.html.converter.html;

public class MediaDocumentToHTMLConverter {
}
