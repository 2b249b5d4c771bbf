package com.calnolio.sarah.client.misc;

import com.calnolio.lisa.report.HyperlinkHandler;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.doc.DefaultMediaDocumentSourceHyperlinkHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Follows links of documents and reports in a given UI context (see
 * {@link DefaultMediaDocumentSourceHyperlinkHandler}).
 */
public class DefaultOIDNavigationHyperlinkHandler extends DefaultMediaDocumentSourceHyperlinkHandler implements HyperlinkHandler {

	@NotNull
	private final UIContext uiContext;

	public DefaultOIDNavigationHyperlinkHandler(@NotNull UIContext uiContext) {
		this.uiContext = uiContext;
	}

	@Override
	public void handleHyperlink(String link) {
		handleHyperlink(uiContext, link);
	}
}
