package com.calnolio.summa.client.sections.state;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.widgets.MultiLineLabel;

/**
 * The state dialog's "Status" box of a state folder in the room the dialog leaves it: the OK headline takes the box's
 * width, neither a narrow column nor a line reaching out of sight.
 */
class StateFolderDPSectionLayoutTest {

	@Test
	void theHeadlineTakesTheWidthOfTheSection() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			StateFolderDPSection section = new StateFolderDPSection();
			MultiLineLabel headline = find(section);
			headline.setText("Sämtliche abhängige Geschäftsvorfälle basieren auf aktuellen Berechnungsgrundlagen.");
			section.setSize(120, 400);
			layoutAll(section);
			section.setSize(350, 400);
			layoutAll(section);

			Rectangle shown = SwingUtilities.convertRectangle(headline.getParent(), headline.getBounds(), section);
			assertTrue(shown.x + shown.width <= section.getWidth() && shown.width >= section.getWidth() / 2, "the headline lies at " + shown);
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

	private static MultiLineLabel find(Container container) {
		for (Component c : container.getComponents()) {
			if (c instanceof MultiLineLabel) {
				return (MultiLineLabel) c;
			}
			if (c instanceof Container) {
				try {
					return find((Container) c);
				} catch (AssertionError notHere) {
					// look on
				}
			}
		}
		throw new AssertionError("no headline");
	}
}
