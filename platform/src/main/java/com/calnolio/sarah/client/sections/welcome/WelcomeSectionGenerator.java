/*
 * Builds the start section: a plain Section whose UI context is made from the config's window and
 * container, with the section class name as a large bold title above the section class description
 * in a read-only HTML editor in a scroll pane. Links in the text go to a
 * DefaultMediaDocumentSourceHyperlinkHandler.
 */
package com.calnolio.sarah.client.sections.welcome;

import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.DefaultUIContext;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.doc.DefaultMediaDocumentSourceHyperlinkHandler;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

import ln.base_data.locale.DisplayDataFormatContextManager;

/**
 * The start section shown after login: the start node's name over its text, read only.
 */
public final class WelcomeSectionGenerator implements SectionGenerator {

	@Override
	public Section generate(SectionGeneratorConfig config, SectionClass sectionClass) {
		UIContext context = new DefaultUIContext(config.getXWindow(), config.getUiContainer());
		// The anonymous subclass makes getUIContext return the same context the HTML editor below
		// is built with.
		Section section = new Section(sectionClass.getKey()) {
			@Override
			public UIContext getUIContext() {
				return context;
			}
		};
		section.setSectionName(sectionClass.getName());
		section.setSymbol(sectionClass.getSymbol());
		JLabel title = new JLabel(DisplayDataFormatContextManager.toDisplayString(sectionClass.getName()));
		// The title keeps its font family and is made bold at 1.5 times its size, e.g. 12 pt
		// becomes 18 pt.
		title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() * 1.5f));
		title.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		MediaDocument text = sectionClass.getDescription();
		// A section class without description shows an empty document instead of passing null to
		// the document source.
		SimpleMediaDocumentSource source = new SimpleMediaDocumentSource(text == null ? MediaDocument.fromString("", true) : text);
		source.setHyperlinkHandler(new DefaultMediaDocumentSourceHyperlinkHandler());
		JScrollPane scrollPane = new JScrollPane(new EmbeddedHTMLEditor(context, source, new ReadOnlyHTMLEditorConfig()));
		// The scroll pane has no top border, so the text starts right under the title's 12-pixel
		// bottom border.
		scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 12, 12, 12));
		section.add(title, BorderLayout.NORTH);
		section.add(scrollPane, BorderLayout.CENTER);
		return section;
	}
}
