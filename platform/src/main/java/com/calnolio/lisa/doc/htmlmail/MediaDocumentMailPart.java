package com.calnolio.lisa.doc.htmlmail;

public class MediaDocumentMailPart {
}
