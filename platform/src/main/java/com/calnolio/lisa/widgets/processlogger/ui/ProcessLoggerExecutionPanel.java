package com.calnolio.lisa.widgets.processlogger.ui;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.processlogger.ProcessLogElement;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerErrorLevel;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * Starts a process logger task in the background and shows how it goes: its state, a button to start (and, while it
 * runs, to abort) it, and the log as details. The log shows from the start, so a dialog holding the panel opens large
 * enough for it; where a details button is bound, it is hidden until that button shows it.
 */
public class ProcessLoggerExecutionPanel extends LNPanel {

	private static final long serialVersionUID = 1L;

	/** Is asked before the task starts and told when it has ended. */
	public interface Hook {

		/** False keeps the task from starting. */
		boolean canStart();

		/** @param cancelled whether the user aborted the task */
		void stopped(boolean cancelled);
	}

	private final boolean abortable;
	@Nullable
	private final StateCommunicator communicator;
	private final Data<?> title;
	private final JLabel stateLabel = new JLabel(" ");
	private final JButton startButton = new JButton("Starten");
	private final JTextArea logText = new JTextArea();
	private final JScrollPane details = new JScrollPane(logText);
	private Consumer<Boolean> detailButtonVisibilityCallback = visible -> {
	};
	private ProcessLoggerTask<?> task;
	private String logName;
	private Hook hook;
	private UserAbortController abortController;
	private ProcessLogElement log;

	public ProcessLoggerExecutionPanel(@NotNull UIContext context, boolean abortable, @NotNull Data<?> title) {
		this(context, abortable, null, null, title);
	}

	/**
	 * @param communicator    is told how the task goes; null for none
	 * @param headerComponent shown above the state; null for none
	 */
	public ProcessLoggerExecutionPanel(@NotNull UIContext context, boolean abortable, @Nullable StateCommunicator communicator,
			@Nullable JComponent headerComponent, @NotNull Data<?> title) {
		super();
		this.abortable = abortable;
		this.communicator = communicator;
		this.title = title;
		setLayout(new BorderLayout(4, 4));
		logText.setEditable(false);
		logText.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, logText.getFont().getSize()));
		details.setPreferredSize(new Dimension(600, 300));
		JPanel top = new JPanel(new BorderLayout(4, 4));
		top.setOpaque(false);
		if (headerComponent != null) {
			top.add(headerComponent, BorderLayout.NORTH);
		}
		JPanel statePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		statePanel.setOpaque(false);
		statePanel.add(startButton);
		statePanel.add(stateLabel);
		top.add(statePanel, BorderLayout.CENTER);
		add(top, BorderLayout.NORTH);
		add(details, BorderLayout.CENTER);
		startButton.setEnabled(false);
		startButton.addActionListener(e -> {
			if (isRunning()) {
				abort();
			} else {
				start();
			}
		});
	}

	/**
	 * Binds the task the start button runs.
	 *
	 * @param logName name of the logger the finished log is written to
	 * @param hook    asked before the start and told of the end; null for none
	 */
	public void setProcessLoggerTask(@NotNull ProcessLoggerTask<?> task, @NotNull String logName, @Nullable Hook hook) {
		this.task = task;
		this.logName = logName;
		this.hook = hook;
		startButton.setText("Starten");
		startButton.setEnabled(true);
	}

	/** Told whether the panel has details worth showing (a log); the details button it stands for shows them. */
	public void setDetailButtonVisibilityCallback(@NotNull Consumer<Boolean> callback) {
		this.detailButtonVisibilityCallback = callback;
		setDetailsVisible(false);
		callback.accept(log != null);
	}

	public boolean isRunning() {
		return log != null && log.isRunning();
	}

	public void setDetailsVisible(boolean visible) {
		details.setVisible(visible);
		revalidate();
	}

	public boolean isDetailsVisible() {
		return details.isVisible();
	}

	/** The log of the current or last run; null before the first start. */
	@Nullable
	public ProcessLogElement getProcessLogElement() {
		return log;
	}

	/**
	 * Starts the bound task in the background, unless it runs already or the hook says no; the focused field's edit is
	 * ended first, as a dialog's OK does ({@link UIController#stopEditing()}), so a value typed and started at once is taken.
	 */
	public void start() {
		if (task == null || isRunning() || (UIController.isInstalled() && !UIController.getInstance().stopEditing())
				|| (hook != null && !hook.canStart())) {
			return;
		}
		abortController = new UserAbortController(abortable);
		log = new ProcessLogElement(title, abortController);
		log.start();
		log.addChangeListener(() -> SwingUtilities.invokeLater(this::showLog));
		startButton.setText("Abbrechen");
		startButton.setEnabled(abortable);
		stateLabel.setText("Läuft ...");
		detailButtonVisibilityCallback.accept(true);
		if (communicator != null) {
			communicator.stateIsRunning();
		}
		ProcessLoggerTask<?> running = task;
		ProcessLogElement runLog = log;
		Thread worker = new Thread(() -> {
			running.run(runLog);
			LoggerFactory.getLogger(logName).info(runLog.toText());
			SwingUtilities.invokeLater(() -> finished(runLog));
		}, "process " + DisplayDataFormatContextManager.toDisplayString(title));
		worker.start();
	}

	/** Asks the running task to stop. */
	public void abort() {
		if (abortController != null && abortable) {
			abortController.pleaseAbort();
			startButton.setEnabled(false);
		}
	}

	private void showLog() {
		if (log != null) {
			logText.setText(log.toText());
			Data<?> progress = log.getProgress();
			if (progress != null && log.isRunning()) {
				stateLabel.setText(DisplayDataFormatContextManager.toDisplayString(progress));
			}
		}
	}

	private void finished(ProcessLogElement runLog) {
		showLog();
		ProcessLoggerErrorLevel level = runLog.getErrorLevel();
		boolean cancelled = level == ProcessLoggerErrorLevel.ABORTED_BY_USER;
		switch (level) {
			case OK:
				stateLabel.setText("Erfolgreich beendet.");
				break;
			case WARNING:
				stateLabel.setText("Mit Warnungen beendet.");
				break;
			case ABORTED_BY_USER:
				stateLabel.setText("Abgebrochen.");
				break;
			default:
				stateLabel.setText("Mit Fehlern beendet.");
				setDetailsVisible(true);
		}
		if (communicator != null) {
			if (cancelled) {
				communicator.stateIsAborted();
			} else if (level == ProcessLoggerErrorLevel.ERROR) {
				communicator.stateIsError();
			} else {
				communicator.stateIsOK();
			}
		}
		// a finished task is started again only after it was bound anew
		task = null;
		startButton.setText("Starten");
		startButton.setEnabled(false);
		if (hook != null) {
			hook.stopped(cancelled);
		}
	}
}
