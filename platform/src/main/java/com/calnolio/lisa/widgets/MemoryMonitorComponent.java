package com.calnolio.lisa.widgets;

import java.awt.event.HierarchyEvent;

import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Shows how much of the memory the program may use is in use, refreshed every second while it is shown.
 */
public class MemoryMonitorComponent extends JProgressBar {

	private static final long serialVersionUID = 1L;

	private final Timer timer = new Timer(1000, e -> refresh());

	public MemoryMonitorComponent() {
		super(0, 100);
		setStringPainted(true);
		refresh();
		addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
				if (isShowing()) {
					timer.start();
				} else {
					timer.stop();
				}
			}
		});
	}

	private void refresh() {
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		long max = runtime.maxMemory();
		setValue((int) (used * 100 / max));
		setString(used / (1024 * 1024) + " MB / " + max / (1024 * 1024) + " MB");
	}
}
