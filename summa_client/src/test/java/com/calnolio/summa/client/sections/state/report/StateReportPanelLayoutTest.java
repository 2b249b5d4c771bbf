package com.calnolio.summa.client.sections.state.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * The state dialog's section lays out a report with a table and a link as StateDPSection does (a general form above a
 * "Status" form around the report) in the room the 900x500 dialog leaves it: the table gives up height, the link shows.
 */
class StateReportPanelLayoutTest {

	@Test
	void theLinkBelowTheTableShowsInTheSectionsRoom() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// the report of a plan level's node: headline, the table of its accounting areas and the link that recalculates
			StateReportPanelModel model = new StateReportPanelModel(null);
			model.putValue(StateReportPanelModel.HEADLINE_KEY, UIText.DE("In folgenden Buchungskreisen sind abhängige Geschäftsvorfälle …"));
			model.putValue(StateReportPanelModel.CHILDREN_REPORT_KEY, new SimpleTableReport());
			model.putValue(StateReportPanelModel.HYPERLINK_KEY, new RevalidationActions.RevalidateTimeLevelAction(null, 1L));
			StateReportPanel reportPanel = new StateReportPanel(model, null);

			FormPanel statusPanel = new FormPanel((Data) UIText.DE("Status"), false, null);
			statusPanel.add(0, 0, reportPanel, FormPanel.BOTH_FILL);
			statusPanel.addColToFillIfSpaceAvailable(0);
			statusPanel.addRowToFillIfSpaceAvailable(0);
			JPanel section = new JPanel();
			VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(section);
			layout.addRow(new FormPanel((Data) UIText.DE("Allgemein"), true, null));
			layout.addRow(statusPanel);
			section.setSize(622, 450);
			layoutAll(section);

			LNHyperlink link = find(reportPanel);
			Rectangle shown = SwingUtilities.convertRectangle(link.getParent(), link.getBounds(), section);
			assertTrue(link.isVisible() && shown.height > 0 && shown.y + shown.height <= section.getHeight(), "the link lies at " + shown);
		});
	}

	@Test
	void aShortReportStartsBelowTheTitle() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// the report of a planned action: headline and the link that removes it, far shorter than the section
			StateReportPanelModel model = new StateReportPanelModel(null);
			model.putValue(StateReportPanelModel.HEADLINE_KEY, UIText.DE("Diese Aufgabe ist zur verzögerten Ausführung geplant."));
			model.putValue(StateReportPanelModel.HYPERLINK_KEY, new RevalidationActions.RevalidateTimeLevelAction(null, 1L));
			FormPanel statusPanel = new FormPanel((Data) UIText.DE("Status"), false, null);
			statusPanel.add(0, 0, new StateReportPanel(model, null), FormPanel.BOTH_FILL);
			JPanel section = new JPanel();
			FormPanel generalPanel = new FormPanel((Data) UIText.DE("Allgemein"), true, null);
			VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(section);
			layout.addRow(generalPanel);
			layout.addRow(statusPanel);
			section.setSize(622, 450);
			layoutAll(section);

			assertEquals(section.getInsets().top, generalPanel.getY());
		});
	}

	private static void layoutAll(Container container) {
		container.doLayout();
		for (Component c : container.getComponents()) {
			if (c instanceof Container) {
				layoutAll((Container) c);
			}
		}
	}

	private static LNHyperlink find(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof LNHyperlink) {
				return (LNHyperlink) c;
			}
		}
		throw new AssertionError("no link");
	}
}
