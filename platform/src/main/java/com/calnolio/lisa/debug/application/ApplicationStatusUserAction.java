/*
 * Builds a plain-text report of the JVM and host from system properties and the
 * java.lang.management beans. It shows the report in a read-only, monospaced text area inside an
 * information dialog over the context's window. createStatusText reads the figures afresh on each
 * call, so every run shows current values.
 */
package com.calnolio.lisa.debug.application;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;

import ln.base_data.text.Text;

/**
 * Shows the status of the running application: Java version, uptime, memory and threads.
 */
public class ApplicationStatusUserAction extends AbstractUserAction {

	public ApplicationStatusUserAction(UIContext uiContext) {
		super(uiContext, Text.valueOf("Anwendungsstatus"));
	}

	@Override
	protected void execute(ActionEvent e) {
		// 14 rows by 60 columns sets the area's preferred size; the scroll pane handles longer
		// text.
		JTextArea area = new JTextArea(createStatusText(), 14, 60);
		area.setEditable(false);
		// A monospaced font keeps the values lined up after the fixed-width labels.
		area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		JOptionPane.showMessageDialog(getUIContext().getXWindow().getWindow(), new JScrollPane(area),
				"Anwendungsstatus", JOptionPane.INFORMATION_MESSAGE);
	}

	static String createStatusText() {
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		StringBuilder sb = new StringBuilder();
		sb.append("Java:            ").append(System.getProperty("java.version")).append(" (")
				.append(System.getProperty("java.vendor")).append(")\n");
		sb.append("Betriebssystem:  ").append(System.getProperty("os.name")).append(' ')
				.append(System.getProperty("os.version")).append('\n');
		// getUptime is in milliseconds, and integer division drops the remainder, so 61500 ms
		// shows as 61 s.
		sb.append("Laufzeit:        ").append(runtime.getUptime() / 1000).append(" s\n");
		sb.append("Prozessoren:     ").append(Runtime.getRuntime().availableProcessors()).append('\n');
		// Shifting right by 20 divides by 1,048,576 and turns bytes into whole MB; for example,
		// 3,000,000 bytes shows as 2 MB.
		sb.append("Heap genutzt:    ").append(heap.getUsed() >> 20).append(" MB\n");
		sb.append("Heap reserviert: ").append(heap.getCommitted() >> 20).append(" MB\n");
		// getMax returns -1 when no maximum is defined, and -1 >> 20 stays -1, so this line then
		// reads -1 MB.
		sb.append("Heap maximal:    ").append(heap.getMax() >> 20).append(" MB\n");
		sb.append("Threads:         ").append(ManagementFactory.getThreadMXBean().getThreadCount()).append('\n');
		return sb.toString();
	}
}
