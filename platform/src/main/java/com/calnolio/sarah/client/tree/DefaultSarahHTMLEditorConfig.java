package com.calnolio.sarah.client.tree;

import com.calnolio.lisa.doc.editor.HTMLEditorConfig;

/**
 * The editor settings of the client's documents: everything can be created, including cross
 * references and document icons (symbols and images).
 */
public class DefaultSarahHTMLEditorConfig extends HTMLEditorConfig {

	@Override
	public boolean isCrossReferenceAvailable() {
		return true;
	}

	@Override
	public byte getMediaDocumentIconAvailableType() {
		return 2;
	}
}
