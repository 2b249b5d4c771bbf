package com.calnolio.lisa.widgets.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.lang.reflect.Proxy;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;

/** A detail panel's section of a form above its tabs, 600 px high. */
class VerticalFormFlowLayoutTest {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	private final JPanel section = new JPanel();
	private final VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(section);
	private final JPanel form = sized(60);
	private final JPanel tabs = sized(100);

	@Test
	void theTabsBelowAFormAddedToFillTakeTheHeightToSpare() {
		// as an Engage form's or a development order's section
		layout.addRow(form, FormAlignment.BOTH_FILL);
		layout.addRow(tabs);
		laidOut();

		assertEquals(60, form.getHeight());
		assertEquals(600 - section.getInsets().bottom, tabs.getY() + tabs.getHeight());
	}

	@Test
	void theTabsSetToCrunchFillTheSectionBelowItsForm() {
		// as a Buchung's or a rate table's section
		layout.addRow(form);
		layout.addRow(tabs);
		layout.setCrunchableRow(tabs, 30);
		laidOut();

		assertEquals(60, form.getHeight());
		assertEquals(600 - section.getInsets().bottom, tabs.getY() + tabs.getHeight());
	}

	@Test
	void theTabsInAPlainRowFillASectionThatDoesntScroll() {
		// as a Konzern's or a Buchungsregeln folder's section, its tabs added with a plain addRow
		NonScrollingDPSection fillingSection = new NonScrollingDPSection() { };
		VerticalFormFlowLayout fillingLayout = VerticalFormFlowLayout.createForDetailPanel(fillingSection);
		tabs.putClientProperty(FormLayout.SCROLLS_ON_ITS_OWN, Boolean.TRUE);
		fillingLayout.addRow(form);
		fillingLayout.addRow(tabs);
		fillingSection.setSize(400, 600);
		layOut(fillingSection);

		assertEquals(60, form.getHeight());
		assertEquals(600 - fillingSection.getInsets().bottom, tabs.getY() + tabs.getHeight());
	}

	@Test
	void aFoldersTabsFillTheDetailPanel() {
		// as a journal folder in Belege, whose Allgemein and Beschreibung tabs fill the section
		com.calnolio.sarah.client.sections.folder.RowFormatableFolderDPSection folder = new com.calnolio.sarah.client.sections.folder.RowFormatableFolderDPSection() {
		};
		folder.setDPSectionModelAndContext(new com.calnolio.sarah.client.sections.folder.FolderDPSectionModel(), null);
		com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel panel = new com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel();
		panel.setCurrentDPSections(java.util.List.of(folder));
		panel.setSize(500, 800);
		layOut(panel);

		assertTrue(folder.getHeight() > 700, "the folder's section is " + folder.getHeight() + " px high");
	}

	@Test
	void aDescriptionInAPlainRowShowsAFewLines() {
		// as a Konsolidierungskreis reference's tabs holding its description alone
		UIContext context = (UIContext) Proxy.newProxyInstance(UIContext.class.getClassLoader(), new Class<?>[] { UIContext.class },
				(proxy, method, args) -> null);
		EditableHTMLEditor description = new EditableHTMLEditor(context, new SimpleMediaDocumentSource(), new DefaultSarahHTMLEditorConfig());
		layout.addRow(form);
		layout.addRow(description);
		laidOut();

		assertTrue(description.getHeight() >= 4 * description.getFontMetrics(description.getFont()).getHeight(), "" + description.getHeight());
	}

	@Test
	void aTabsContentThatGrowsIsLaidOutAgainWithItsSection() {
		// as Überleitung des Hauptbuchs › Konfiguration, whose rule table shows once its box is ticked
		DPSectionTab tab = new DPSectionTab() { };
		JPanel rules = new JPanel();
		tab.getContentPanel().add(rules);
		layout.addRow(form);
		layout.addRow(tab);
		JScrollPane detailPanel = new JScrollPane(section);

		// the container a revalidation of the rules lays out again
		Container root = rules.getParent();
		while (!root.isValidateRoot()) {
			root = root.getParent();
		}
		assertSame(detailPanel, root);
	}

	private static JPanel sized(int height) {
		JPanel panel = new JPanel();
		panel.setPreferredSize(new Dimension(300, height));
		return panel;
	}

	private void laidOut() {
		section.setSize(400, 600);
		layOut(section);
	}

	private static void layOut(Container container) {
		container.doLayout();
		for (Component component : container.getComponents()) {
			if (component instanceof Container) {
				layOut((Container) component);
			}
		}
	}
}
