package com.calnolio.lisa.widgets.processlogger.ui;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.widgets.processlogger.ProcessLogElement;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerErrorLevel;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Runs a task in the background and shows its log in a modal dialog while it runs.
 */
public final class ProcessLoggerDialogCreator {

	private ProcessLoggerDialogCreator() {
	}

	/**
	 * Shows a dialog that runs the task at once and shows how it goes; returns when the dialog is closed (which the
	 * user can do only once the task has ended).
	 *
	 * @param closeWhenDone whether the dialog closes by itself when the task ends without problems
	 * @param processName   name of the process at the top of the log
	 */
	public static void showDialog(@Nullable Component parent, @NotNull UIContext context, @NotNull Data<?> title,
			@NotNull ProcessLoggerTask<?> task, @NotNull String logName, boolean closeWhenDone, @NotNull Data<?> processName) {
		showDialog(parent, context, title, task, logName, closeWhenDone, processName, null);
	}

	/**
	 * As above; the hook is asked before the task starts (it may refuse) and told when it has ended.
	 */
	public static void showDialog(@Nullable Component parent, @NotNull UIContext context, @NotNull Data<?> title,
			@NotNull ProcessLoggerTask<?> task, @NotNull String logName, boolean closeWhenDone, @NotNull Data<?> processName,
			@Nullable ProcessLoggerExecutionPanel.Hook hook) {
		Window owner = parent != null ? SwingUtilities.getWindowAncestor(parent)
				: context.getXWindow() == null ? null : context.getXWindow().getWindow();
		JDialog dialog = new JDialog(owner, DisplayDataFormatContextManager.toDisplayString(title), Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		ProcessLoggerExecutionPanel panel = new ProcessLoggerExecutionPanel(context, true, processName);
		JButton closeButton = new JButton("Schlie\u00dfen");
		closeButton.addActionListener(e -> dialog.dispose());
		panel.setProcessLoggerTask(task, logName, new ProcessLoggerExecutionPanel.Hook() {
			@Override
			public boolean canStart() {
				boolean start = hook == null || hook.canStart();
				closeButton.setEnabled(!start);
				return start;
			}

			@Override
			public void stopped(boolean cancelled) {
				if (hook != null) {
					hook.stopped(cancelled);
				}
				closeButton.setEnabled(true);
				ProcessLogElement log = panel.getProcessLogElement();
				if (closeWhenDone && log != null && log.getErrorLevel() == ProcessLoggerErrorLevel.OK) {
					dialog.dispose();
				}
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(closeButton);
		dialog.getContentPane().add(panel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowOpened(java.awt.event.WindowEvent e) {
				panel.start();
			}
		});
		dialog.setVisible(true);
	}

	/**
	 * Starts the task and returns once it has ended and the dialog is closed. The finished log is
	 * also written to the logger of the given name.
	 *
	 * @param parent        the component the dialog belongs to
	 * @param logName       name of the logger the finished log goes to
	 * @param closeWhenDone whether the dialog closes by itself when the task ends without problems
	 * @param processName   name of the process at the top of the log
	 */
	public static void startAndShow(@Nullable Component parent, @NotNull UIContext context, @NotNull Data<?> title,
			@NotNull ProcessLoggerTask<?> task, @NotNull String logName, boolean closeWhenDone, @NotNull Data<?> processName) {
		UserAbortController abortController = new UserAbortController(true);
		ProcessLogElement log = new ProcessLogElement(processName, abortController);

		Window owner = parent != null ? SwingUtilities.getWindowAncestor(parent)
				: context.getXWindow() == null ? null : context.getXWindow().getWindow();
		JDialog dialog = new JDialog(owner, DisplayDataFormatContextManager.toDisplayString(title), Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JTextArea text = new JTextArea();
		text.setEditable(false);
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(600, 400));
		JButton abortButton = new JButton("Abbrechen");
		JButton closeButton = new JButton("Schlie\u00dfen");
		closeButton.setEnabled(false);
		abortButton.addActionListener(e -> {
			abortController.pleaseAbort();
			abortButton.setEnabled(false);
		});
		closeButton.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(abortButton);
		buttons.add(closeButton);
		dialog.getContentPane().add(scroll, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);

		log.addChangeListener(() -> SwingUtilities.invokeLater(() -> text.setText(log.toText())));
		Thread worker = new Thread(() -> {
			task.run(log);
			LoggerFactory.getLogger(logName).info(log.toText());
			SwingUtilities.invokeLater(() -> {
				text.setText(log.toText());
				abortButton.setEnabled(false);
				closeButton.setEnabled(true);
				if (closeWhenDone && log.getErrorLevel() == ProcessLoggerErrorLevel.OK) {
					dialog.dispose();
				}
			});
		}, "process " + DisplayDataFormatContextManager.toDisplayString(processName));
		worker.start();
		dialog.setVisible(true);
	}
}
