package com.calnolio.lisa.help;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.MediaDocument;

/**
 * A detail panel section showing the help document of the chosen explorer node (a
 * {@link MediaDocumentProvider}); other nodes show an empty page.
 */
public class HelpTopicDPSection extends DPSection {

	private static final long serialVersionUID = 1L;

	protected DetailPanelContext context;
	private HelpMediaDocumentSource documentSource;

	/** The source the document is shown from; subclasses may load its files differently. */
	protected HelpMediaDocumentSource createDocumentSource() {
		return new HelpMediaDocumentSource(context);
	}

	@Override
	public void initDPSection() {
		context = getDetailPanelContext();
		documentSource = createDocumentSource();
		add(new JScrollPane(new EmbeddedHTMLEditor(context, documentSource, new ReadOnlyHTMLEditorConfig())),
				BorderLayout.CENTER);
	}

	@Override
	public void activate() {
		Object node = context.getCurrentExplorerNode();
		MediaDocument document = node instanceof MediaDocumentProvider ? ((MediaDocumentProvider) node).getMediaDocument() : null;
		documentSource.setMediaDocument(document != null ? document : new MediaDocument());
	}
}
