package com.calnolio.lisa.doc.html.translation;

public class MediaDocumentTranslater {
}
