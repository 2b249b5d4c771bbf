package com.calnolio.lisa.doc.html.translation;

public interface MediaDocumentTranslationSupport<T> {
}
