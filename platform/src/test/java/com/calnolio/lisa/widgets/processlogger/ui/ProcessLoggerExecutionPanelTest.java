package com.calnolio.lisa.widgets.processlogger.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.ui.UIContext;

import ln.base_data.text.Text;

class ProcessLoggerExecutionPanelTest {

	@Test
	void anExecutionDialogOpensLargeEnoughForItsLogUnlessADetailsButtonShowsIt() {
		System.setProperty("java.awt.headless", "true");
		// the panel keeps no part of its context
		UIContext context = (UIContext) Proxy.newProxyInstance(UIContext.class.getClassLoader(), new Class<?>[] { UIContext.class },
				(proxy, method, arguments) -> null);
		// as the script and Financial Warehouse execution dialogs hold it: no details button, the log shows
		ProcessLoggerExecutionPanel panel = new ProcessLoggerExecutionPanel(context, true, Text.valueOf("Lauf"));
		assertTrue(panel.getPreferredSize().height >= 300, panel.getPreferredSize().toString());

		// as the import dialog holds it: its details button shows the log when asked
		panel.setDetailButtonVisibilityCallback(visible -> {
		});
		assertTrue(panel.getPreferredSize().height < 100, panel.getPreferredSize().toString());
	}
}
