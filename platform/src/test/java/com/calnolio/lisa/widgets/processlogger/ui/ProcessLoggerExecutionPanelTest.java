package com.calnolio.lisa.widgets.processlogger.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;
import java.awt.KeyboardFocusManager;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;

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

	@Test
	void aNumberTypedAndStartedAtOnceIsTheOneTheImportReadsAndOneTheFieldRefusesGoesBack() {
		System.setProperty("java.awt.headless", "true");
		UIController.install(new UIController(new UserViewConfig(), stored -> {
		}));
		UIContext context = (UIContext) Proxy.newProxyInstance(UIContext.class.getClassLoader(), new Class<?>[] { UIContext.class },
				(proxy, method, arguments) -> null);
		ProcessLoggerExecutionPanel panel = new ProcessLoggerExecutionPanel(context, true, Text.valueOf("Import"));
		// as the import dialog's period "bis" (1 to 16): Starten clicked with the typed number still in the field, 40 over
		// its maximum
		FormattedNumberField toPeriod = new FormattedNumberField(new FormattedNumber(1L, 0, false), 1.0, 16.0);
		List<Object> read = new ArrayList<>();
		// the import's hook reads the dialog's fields before it runs (and here stops it)
		panel.setProcessLoggerTask(new ProcessLoggerTask<>() {
			@Override
			public void execute() {
			}
		}, "INFO.Import", new ProcessLoggerExecutionPanel.Hook() {
			@Override
			public boolean canStart() {
				read.add(toPeriod.getFormattedNumber().intValue());
				return false;
			}

			@Override
			public void stopped(boolean cancelled) {
			}
		});
		KeyboardFocusManager.setCurrentKeyboardFocusManager(new DefaultKeyboardFocusManager() {
			@Override
			public Component getFocusOwner() {
				return toPeriod;
			}
		});
		try {
			for (String typed : new String[] { "12", "40" }) {
				toPeriod.setText(typed);
				panel.start();
			}
		} finally {
			KeyboardFocusManager.setCurrentKeyboardFocusManager(null);
		}
		assertEquals(List.of(12, 12), read);
	}

	@Test
	void aRateTypedAndAButtonClickedAtOnceIsTheOneItsActionReadsAndOneTheFieldRefusesGoesBack() {
		System.setProperty("java.awt.headless", "true");
		UIController.install(new UIController(new UserViewConfig(), stored -> {
		}));
		// as the Prognoseassistent's Steigerungsfaktor and its own button "Prognose anwenden"
		PercentageNumberField rate = new PercentageNumberField(new PercentageNumber(0.10, 4, false), Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY, false);
		LNButton apply = new LNButton(Text.valueOf("Prognose anwenden"));
		List<Object> read = new ArrayList<>();
		apply.addActionListener(e -> read.add(rate.getPercentageNumber().doubleValue()));
		KeyboardFocusManager.setCurrentKeyboardFocusManager(new DefaultKeyboardFocusManager() {
			@Override
			public Component getFocusOwner() {
				return rate;
			}

			// the field and its button stand in no window, like none focused (a dialog an earlier test closed may still be)
			@Override
			public java.awt.Window getFocusedWindow() {
				return null;
			}
		});
		try {
			for (String typed : new String[] { "11", "x" }) {
				rate.setText(typed);
				apply.doClick();
			}
		} finally {
			KeyboardFocusManager.setCurrentKeyboardFocusManager(null);
		}
		assertEquals(List.of(0.11, 0.11), read);
	}
}
