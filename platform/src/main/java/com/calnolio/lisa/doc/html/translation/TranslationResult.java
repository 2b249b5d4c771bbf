package com.calnolio.lisa.doc.html.translation;

public enum TranslationResult {
	EMPTY_STRING
}
