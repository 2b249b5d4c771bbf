package com.calnolio.lisa.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;

class InnerFormPanelScrollTest {

	@Test
	void aFormWiderThanAScrollPaneThatScrollsSidewaysKeepsItsWidth() {
		System.setProperty("java.awt.headless", "true");
		// as in a transformer element's section: an inner form in a scroll pane with a horizontal scroll bar as needed
		InnerFormPanel form = new InnerFormPanel();
		FormLayout layout = FormLayout.createEmbeddedDefault(form);
		layout.add(0, 0, new JLabel("Quelle:"));
		layout.add(1, 0, new JTextField(40), FormAlignment.HORIZONTAL_FILL);
		LNScrollPane scrollPane = LNScrollPane.create(form);
		scrollPane.setSize(300, 200);
		scrollPane.doLayout();
		scrollPane.getViewport().doLayout();

		assertEquals(form.getPreferredSize().width, form.getWidth());
	}
}
