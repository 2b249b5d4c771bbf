package com.calnolio.lisa.widgets.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.field.DayField;
import com.calnolio.lisa.widgets.field.LNFormattedTextField;
import com.calnolio.lisa.widgets.listeditor.ListEditor;

class FormLayoutShortContainerTest {

	@Test
	void aFormShortOfRoomKeepsThePreferredSizesOfItsRows() {
		System.setProperty("java.awt.headless", "true");
		// as in the dialogs that create elements: a list that may shrink to no height, above a label
		FormPanel form = new FormPanel(true);
		ListEditor names = new ListEditor();
		names.setMinimumSize(new Dimension(300, 0));
		form.add(0, 0, new JLabel("Name:"), FormLayout.LABEL_WEST);
		form.add(1, 0, names, FormLayout.HORIZONTAL_FILL);
		form.add(0, 1, 2, 1, new JLabel("Die Anzahl der Nachkommastellen kann nachträglich nicht mehr geändert werden."), FormLayout.WEST);

		Dimension preferred = form.getPreferredSize();
		form.setSize(preferred.width, preferred.height - 10);
		form.doLayout();

		assertEquals(names.getPreferredSize().height, names.getHeight());
		assertEquals(form.getInsets().top, names.getY());
	}

	@Test
	void aFormShortOfWidthTakesItFromTheColumnSetToCrunchNotFromItsLabels() {
		System.setProperty("java.awt.headless", "true");
		// as a consolidation configuration's Bewertungsebene: a caption, a box, and a filler column set to crunch; below
		// them a number field kept at its minimum
		InnerFormPanel form = new InnerFormPanel();
		FormLayout layout = FormLayout.createNoGap(form);
		JLabel caption = new JLabel("Buchen in:");
		LNFormattedTextField threshold = new LNFormattedTextField();
		threshold.setMinimumSize(80, 0);
		layout.add(0, 0, caption, FormLayout.LABEL_WEST);
		layout.add(1, 0, new JComboBox<>(new String[] {"Bewertungsebene"}), FormLayout.WEST);
		layout.add(2, 0, new InnerFormPanel(), FormLayout.HORIZONTAL_FILL);
		layout.add(1, 1, threshold, FormLayout.WEST);
		layout.add(2, 1, new InnerFormPanel(), FormLayout.HORIZONTAL_FILL);
		layout.addColumnToFillIfSpaceAvailable(2);
		layout.setColumnToCrunchIfNecessary(2, 20);

		form.setSize(form.getPreferredSize().width - 30, form.getPreferredSize().height);
		form.doLayout();

		assertEquals(caption.getPreferredSize().width, caption.getWidth());
		assertEquals(80, threshold.getWidth());
	}

	@Test
	void aFormShortOfWidthKeepsItsFillingColumnAtItsMinimumAndTakesTheRestFromTheOthers() {
		System.setProperty("java.awt.headless", "true");
		// as a Feature's form: its references' lists (at least 202 wide) in the column that fills, its team table right
		// of them; the width short by more than the lists can give up
		InnerFormPanel form = new InnerFormPanel();
		FormLayout layout = FormLayout.createEmbeddedDefault(form);
		ListEditor references = new ListEditor();
		references.setMinimumSize(new Dimension(202, 0));
		references.setPreferredSize(new Dimension(400, 100));
		InnerFormPanel team = new InnerFormPanel();
		team.setMinimumSize(new Dimension(22, 0));
		team.setPreferredSize(new Dimension(453, 100));
		layout.add(0, 0, new JLabel("Referenzen:"), FormLayout.LABEL_WEST);
		layout.add(1, 0, references, FormLayout.HORIZONTAL_FILL);
		layout.add(2, 0, team, FormLayout.WEST);
		layout.addColumnToFillIfSpaceAvailable(1);

		form.setSize(form.getPreferredSize().width - 270, form.getPreferredSize().height);
		form.doLayout();

		assertEquals(202, references.getWidth());
		assertEquals(form.getWidth(), team.getX() + team.getWidth());
	}

	@Test
	void aFormShortOfWidthKeepsTheDayBesideAStateInItsFillingColumn() {
		System.setProperty("java.awt.headless", "true");
		// as a Spec's Status row: the state and its day in the column that fills, the participants' table right of it
		InnerFormPanel form = new InnerFormPanel();
		FormLayout layout = FormLayout.createEmbeddedDefault(form);
		InnerFormPanel state = new InnerFormPanel();
		DayField day = new DayField(null);
		FormLayout stateLayout = FormLayout.createEmbeddedDefault(state);
		stateLayout.add(0, 0, new JComboBox<>(new String[] {"In Erstellung"}));
		stateLayout.add(1, 0, day);
		InnerFormPanel participants = new InnerFormPanel();
		participants.setMinimumSize(new Dimension(21, 0));
		participants.setPreferredSize(new Dimension(450, 90));
		layout.add(0, 0, new JLabel("Status:"), FormLayout.LABEL_WEST);
		layout.add(1, 0, state, FormLayout.HORIZONTAL_FILL);
		layout.add(2, 0, participants, FormLayout.WEST);
		layout.addColumnToFillIfSpaceAvailable(1);

		form.setSize(form.getPreferredSize().width - 125, form.getPreferredSize().height);
		form.doLayout();
		state.doLayout();

		assertTrue(day.getX() + day.getWidth() <= state.getWidth());
	}

	@Test
	void aMessagePlacedNorthFillTakesTheHeightItsRowIsGiven() {
		System.setProperty("java.awt.headless", "true");
		// as the question of "Buchungsregeln übernehmen": an icon, and the message beside it in the row that fills
		FormPanel form = new FormPanel(true);
		JLabel message = new JLabel("Dieser Assistent konfiguriert die Überleitung auf Basis der Nebenbücher …");
		form.add(0, 0, new JLabel("?"), FormLayout.NORTHWEST);
		form.add(1, 0, message, FormLayout.NORTH_FILL);
		form.addColToFillIfSpaceAvailable(1);
		form.addRowToFillIfSpaceAvailable(0);

		form.setSize(600, 300);
		form.doLayout();

		assertEquals(300 - form.getInsets().top - form.getInsets().bottom, message.getHeight());
	}

	@Test
	void aFormWithARowOfItsOwnSetToCrunchKeepsTheFormAboveIt() {
		System.setProperty("java.awt.headless", "true");
		// as a Vorräte entry's relation: a form of fields whose last row may crunch to 40, above a table whose row may
		// crunch to nothing
		InnerFormPanel fields = new InnerFormPanel();
		FormLayout fieldsLayout = FormLayout.createEmbeddedDefault(fields);
		for (int row = 0; row < 4; row++) {
			fieldsLayout.add(0, row, new JLabel("Umgliederung in der GuV"), FormLayout.LABEL_WEST);
			fieldsLayout.add(1, row, new LNFormattedTextField(), FormLayout.WEST);
		}
		fieldsLayout.add(0, 4, new JLabel("Quotale Konsolidierung"), FormLayout.WEST);
		fieldsLayout.addRowToFillIfSpaceAvailable(4);
		fieldsLayout.setRowToCrunchIfNecessary(4, 40);
		FormPanel form = new FormPanel(true);
		ListEditor table = new ListEditor();
		form.add(0, 0, fields, FormLayout.WEST);
		form.add(0, 1, table, FormLayout.HORIZONTAL_FILL);
		form.addColToFillIfSpaceAvailable(0);
		form.setRowToCrunchIfNecessary(1, 0);

		form.setSize(form.getPreferredSize().width, fields.getPreferredSize().height + 30);
		form.doLayout();

		assertEquals(fields.getPreferredSize().height, fields.getHeight());
	}

	@Test
	void aFormWiderThanItsColumnsStartsAtTheLeft() {
		System.setProperty("java.awt.headless", "true");
		// as a reference's "Bezug auf": the target's caption and link in a form that fills its wide row
		InnerFormPanel target = new InnerFormPanel();
		FormLayout targetLayout = FormLayout.createEmbeddedDefault(target);
		JLabel caption = new JLabel("Konsolidierungskreis:");
		targetLayout.add(0, 0, caption, FormLayout.LABEL_WEST);
		targetLayout.add(1, 0, new JLabel("KK N14"));

		target.setSize(target.getPreferredSize().width + 400, target.getPreferredSize().height);
		target.doLayout();

		assertEquals(0, caption.getX());
	}

	@Test
	void aFormSetOnASectionTabScrollsInsideTheTab() {
		System.setProperty("java.awt.headless", "true");
		// as a Buchungsregel's Verkehrszahl tab: the rule's form laid out on the tab itself, its Buchen row wider than the tab
		com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab tab = new com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab() {
		};
		JComboBox<String> bankAccount = new JComboBox<>(new String[] {"Planung WB Konzessionen, gewerbliche Schutzrechte (Neuinvestitionen)"});
		FormLayout layout = FormLayout.createEmbeddedDefault(tab);
		layout.add(0, 0, new JLabel("Buchen:"), FormLayout.LABEL_WEST);
		layout.add(1, 0, bankAccount, FormLayout.HORIZONTAL_FILL);
		layout.addColumnToFillIfSpaceAvailable(1);

		tab.setSize(bankAccount.getPreferredSize().width / 2, 300);
		layOut(tab);

		assertTrue(tab.getContentPanel().isAncestorOf(bankAccount));
		assertEquals(tab.getSize(), tab.getComponent(0).getSize());
		assertEquals(bankAccount.getPreferredSize().width, bankAccount.getWidth());
		// at its preferred height the tab shows the form whole above the sideways bar
		tab.setSize(tab.getWidth(), tab.getPreferredSize().height);
		layOut(tab);
		assertFalse(((javax.swing.JScrollPane) tab.getComponent(0)).getVerticalScrollBar().isVisible());
	}

	@Test
	void aSectionTabNarrowerThanItsFormsPreferredWidthFitsItDownToItsMinimum() {
		System.setProperty("java.awt.headless", "true");
		// as a Buchung's Werte tab: its block details, which prefer the width of the hidden block overview too
		com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab tab = new com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab() {
		};
		JLabel details = new JLabel("Soll Haben Buchungstext Konto Gegenkonto Betrag Währung Zeitraum Partner Bewertungsebene");
		details.setMinimumSize(new Dimension(details.getPreferredSize().width / 3, 20));
		tab.add(0, 0, details, FormLayout.BOTH_FILL);
		tab.addColToFillIfSpaceAvailable(0);

		tab.setSize(details.getPreferredSize().width / 2, 300);
		layOut(tab);

		assertEquals(tab.getWidth(), tab.getContentPanel().getWidth());
	}

	@Test
	void aSectionTabScrollsSidewaysToTheSecondSideOfItsSplitPaneAtItsPreferredWidth() {
		System.setProperty("java.awt.headless", "true");
		// as a new Konsolidierung der Vorräte entry's Werte tab: relations left of the detail panel with its tool bar, both sides
		// with 30x30 minimums, the divider at the view settings' 400 px
		com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab tab = new com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab() {
		};
		com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane split = new com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane();
		JLabel relations = new JLabel("Leistungsbeziehungen");
		JLabel details = new JLabel("Drucken Spalte 'Partner' einblenden Spalte 'Bewegungsart' einblenden");
		relations.setMinimumSize(new Dimension(30, 30));
		details.setMinimumSize(new Dimension(30, 30));
		split.setLeftComponent(relations);
		split.setRightComponent(details);
		tab.add(0, 0, split, FormLayout.BOTH_FILL);
		tab.addColToFillIfSpaceAvailable(0);
		tab.addRowToFillIfSpaceAvailable(0);
		split.setHorizontalDividerLocation(400);

		tab.setSize(400 + details.getPreferredSize().width, 500);
		layOut(tab);

		assertEquals(details.getPreferredSize().width, details.getWidth());
	}

	@Test
	void aSectionTabNarrowerThanAFormThatScrollsItselfScrollsItBothWaysWithItsBarsInSight() {
		System.setProperty("java.awt.headless", "true");
		// as an Engage form's Expectations tab: its form in a scroll pane of its own that scrolls only up and down, its goal
		// columns wider than the tab at the default split
		com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab tab = new com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab() {
		};
		InnerFormPanel form = new InnerFormPanel();
		JLabel goals = new JLabel("Erwartung oder Teamziel  Was?  Weshalb?  Wann?  Strategische Dimension");
		goals.setMinimumSize(goals.getPreferredSize());
		goals.setPreferredSize(new Dimension(goals.getPreferredSize().width, 1000));
		FormLayout.createEmbeddedDefault(form).add(0, 0, goals, FormLayout.HORIZONTAL_FILL);
		javax.swing.JScrollPane formScrollPane = com.calnolio.lisa.widgets.scroll.LNScrollPane.createForInnerFormPanel(form);
		tab.add(0, 0, formScrollPane, FormLayout.BOTH_FILL);
		tab.addColToFillIfSpaceAvailable(0);
		tab.addRowToFillIfSpaceAvailable(0);

		tab.setSize(goals.getMinimumSize().width / 2, 300);
		layOut(tab);

		// the tab's own bars scroll it, at its edges; the form's own up-down bar, which lay past the tab's edge, isn't needed
		assertTrue(((javax.swing.JScrollPane) tab.getComponent(0)).getVerticalScrollBar().isVisible());
		assertFalse(formScrollPane.getVerticalScrollBar().isVisible());
		assertEquals(goals.getMinimumSize().width, goals.getWidth());
	}

	@Test
	void aFormInAColumnSetToCrunchKeepsWhatItsFieldsNeed() {
		System.setProperty("java.awt.headless", "true");
		// as a Beleg's Allgemein: its Typ left, set to crunch, beside its info table, which keeps its size
		FormPanel general = new FormPanel(true);
		InnerFormPanel content = new InnerFormPanel();
		FormLayout contentLayout = FormLayout.createEmbeddedDefault(content);
		JLabel type = new JLabel("Überleitung des Hauptbuchs");
		contentLayout.add(0, 0, new JLabel("Typ:"), FormLayout.LABEL_WEST);
		contentLayout.add(1, 0, type);
		// and a Buchung's Storno option, hidden but kept its room, which the room short gives up
		JLabel option = new JLabel("Stornobuchung in der Periode der Originalbuchung");
		option.setVisible(false);
		contentLayout.add(1, 1, option);
		contentLayout.setHideMode(FormLayout.HideMode.REMOVE_NOTHING);
		JLabel info = new JLabel("Basis-Bewertungsebene: Bewertungsebene");
		general.add(0, 0, content, FormLayout.BOTH_FILL);
		general.add(1, 0, info, FormLayout.BOTH_FILL);
		general.addColToFillIfSpaceAvailable(0);
		general.setColToCrunchIfNecessary(0, 10);

		general.setSize(general.getMinimumSize());
		layOut(general);

		assertTrue(content.getWidth() >= type.getX() + type.getPreferredSize().width);
		assertTrue(content.getWidth() < content.getPreferredSize().width);
		assertEquals(info.getPreferredSize().width, info.getWidth());
	}

	@Test
	void aFormShortOfWidthKeepsItsFieldsUsableAndDrawsNothingOverItsOverview() {
		System.setProperty("java.awt.headless", "true");
		// as a development order's form: the Jira field in the column that fills, the team overview right of it over three
		// rows, and a row filled by one component beside the overview
		InnerFormPanel form = new InnerFormPanel();
		FormLayout layout = FormLayout.createEmbeddedDefault(form);
		javax.swing.JTextField jira = new javax.swing.JTextField(15);
		JLabel releases = new JLabel("Releases: CalnoLio 12, CalnoLio 13");
		InnerFormPanel overview = new InnerFormPanel();
		overview.setMinimumSize(new Dimension(22, 0));
		overview.setPreferredSize(new Dimension(450, 100));
		layout.add(0, 0, new JLabel("Jira:"), FormLayout.LABEL_WEST);
		layout.add(1, 0, jira);
		layout.add(2, 0, 1, 3, overview, FormLayout.NORTH_FILL);
		layout.add(0, 1, 2, 1, releases, FormLayout.HORIZONTAL_FILL);
		layout.addColumnToFillIfSpaceAvailable(1);

		form.setSize(form.getMinimumSize().width, form.getPreferredSize().height);
		form.doLayout();

		assertEquals(jira.getPreferredSize().width, jira.getWidth());
		assertTrue(releases.getX() + releases.getWidth() <= overview.getX());
	}

	@Test
	void aFormWithNoColumnSetToFillGivesUpTheWidthItLacksDownToItsComponentsMinimum() {
		System.setProperty("java.awt.headless", "true");
		// as a development order's team overview: its sheet, a table in a scroll pane, placed WEST in a form of its own
		InnerFormPanel overview = new InnerFormPanel();
		javax.swing.JScrollPane sheet = new javax.swing.JScrollPane(new javax.swing.JTable(5, 6));
		FormLayout.createEmbeddedDefault(overview).add(0, 0, sheet);
		// and the Import-Statusbericht's form: its link, which wraps, right of the fields
		FormPanel report = new FormPanel(true);
		JLabel link = new JLabel("<html><u>Anzahl der Datenimporte je Buchungskreis konfigurieren</u></html>");
		JComboBox<String> circle = new JComboBox<>(new String[] {"Konzernkreis"});
		report.add(0, 0, new JLabel("Konsolidierungskreis:"), FormLayout.LABEL_WEST);
		report.add(1, 0, circle, FormLayout.HORIZONTAL_FILL);
		report.add(2, 0, link);

		overview.setSize(overview.getPreferredSize().width - 14, overview.getPreferredSize().height);
		overview.doLayout();
		report.setSize(report.getPreferredSize().width - link.getPreferredSize().width / 3, report.getPreferredSize().height);
		report.doLayout();

		assertEquals(overview.getWidth(), sheet.getWidth());
		assertEquals(report.getWidth() - report.getInsets().right, link.getX() + link.getWidth());
		assertEquals(circle.getPreferredSize().width, circle.getWidth());
	}

	@Test
	void aFormShortOfWidthGivesUpTheRoomOfHiddenAndSpanningComponentsBeforeItsLabelsAndLinks() {
		System.setProperty("java.awt.headless", "true");
		// as a new Datenimport: captions left of its fields, a column set to fill, and below them the actions spanning
		// both columns, their links left of fields that are hidden but keep their room
		FormPanel form = new FormPanel(true);
		JLabel caption = new JLabel("Zuordnungstabelle:");
		JComboBox<String> table = new JComboBox<>(new String[] {"Tabelle"});
		InnerFormPanel actions = new InnerFormPanel();
		FormLayout actionLayout = FormLayout.createEmbeddedDefault(actions);
		JLabel link = new JLabel("1. Importieren");
		JComboBox<String> period = new JComboBox<>(new String[] {"Buchungszeitraum von Januar bis Dezember des Jahres 2026"});
		period.setVisible(false);
		actionLayout.add(0, 0, link);
		actionLayout.add(1, 0, new JLabel("Datenimport als Erstkonsolidierung durchführen"), FormLayout.WEST);
		actionLayout.add(2, 0, period, FormLayout.HORIZONTAL_FILL);
		actionLayout.setHideMode(FormLayout.HideMode.REMOVE_NOTHING);
		form.add(0, 0, caption, FormLayout.LABEL_WEST);
		form.add(1, 0, table, FormLayout.HORIZONTAL_FILL);
		form.add(2, 0, new InnerFormPanel(), FormLayout.HORIZONTAL_FILL);
		form.add(0, 1, new JLabel("Aktionen:"), FormLayout.LABEL_WEST);
		form.add(1, 1, 2, 1, actions, FormLayout.NORTH_FILL);
		form.getFormLayout().addColumnToFillIfSpaceAvailable(2);

		form.setSize(form.getMinimumSize().width + 20, form.getPreferredSize().height);
		layOut(form);

		assertEquals(caption.getPreferredSize().width, caption.getWidth());
		assertEquals(link.getPreferredSize().width, link.getWidth());
	}

	private static void layOut(java.awt.Container container) {
		container.doLayout();
		for (java.awt.Component component : container.getComponents()) {
			if (component instanceof java.awt.Container) {
				layOut((java.awt.Container) component);
			}
		}
	}
}
