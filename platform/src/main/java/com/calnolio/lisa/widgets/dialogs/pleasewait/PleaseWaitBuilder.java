package com.calnolio.lisa.widgets.dialogs.pleasewait;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a task in the background while a modal dialog asks the user to wait. The dialog shows the message and the
 * status the forwarder passes on; it closes when the task ends or the closer says so. {@link #buildAndShow()}
 * returns when the task has ended; what it threw is thrown on (checked exceptions wrapped).
 */
public class PleaseWaitBuilder {

	private UIContext uiContext;
	private Data<?> message = UIText.DE("Bitte warten ...");
	private PleaseWaitStatusForwarder statusForwarder;
	private PleaseWaitCloser closer;
	private Callable<?> task;
	private int prefWidth = 300;
	private int prefHeight;
	private long showDelayMillis;
	private UserAbortController userAbortController;

	public PleaseWaitBuilder setUiContext(@Nullable UIContext uiContext) {
		this.uiContext = uiContext;
		return this;
	}

	public PleaseWaitBuilder setMessage(@NotNull Data<?> message) {
		this.message = message;
		return this;
	}

	public PleaseWaitBuilder setStatusForwarder(@Nullable PleaseWaitStatusForwarder statusForwarder) {
		this.statusForwarder = statusForwarder;
		return this;
	}

	public PleaseWaitBuilder setCloser(@Nullable PleaseWaitCloser closer) {
		this.closer = closer;
		return this;
	}

	public PleaseWaitBuilder setTask(@NotNull Runnable task) {
		this.task = () -> {
			task.run();
			return null;
		};
		return this;
	}

	public PleaseWaitBuilder setTask(@NotNull ServerAccessCall<?> task) {
		this.task = task::call;
		return this;
	}

	public PleaseWaitBuilder setTask(@NotNull Callable<?> task) {
		this.task = task;
		return this;
	}

	/** The width of the dialog in pixels. */
	/** An abortable controller gives the dialog a button that asks the task to stop. */
	public PleaseWaitBuilder setUserAbortController(@Nullable UserAbortController userAbortController) {
		this.userAbortController = userAbortController;
		return this;
	}

	public PleaseWaitBuilder setPrefWidth(int prefWidth) {
		this.prefWidth = prefWidth;
		return this;
	}

	/** The size of the dialog in pixels (at least the size its content needs). */
	public PleaseWaitBuilder setPrefSize(int width, int height) {
		this.prefWidth = width;
		this.prefHeight = height;
		return this;
	}

	/** The dialog appears only if the task runs longer than this; 0 shows it at once. */
	public PleaseWaitBuilder setShowDelay(long millis) {
		this.showDelayMillis = millis;
		return this;
	}

	/** Runs the task, showing the dialog meanwhile; returns the task's result when it has ended. */
	@Nullable
	public Object buildAndShow() {
		if (task == null) {
			throw new IllegalStateException("no task set");
		}
		return run(task);
	}

	@SuppressWarnings("unchecked")
	<T> T run(@NotNull Callable<T> job) {
		if (!SwingUtilities.isEventDispatchThread()) {
			return call(job);
		}
		Window owner = uiContext == null || uiContext.getXWindow() == null ? null : uiContext.getXWindow().getWindow();
		JDialog dialog = new JDialog(owner, DisplayDataFormatContextManager.toDisplayString(message), java.awt.Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		JLabel messageLabel = new JLabel(DisplayDataFormatContextManager.toDisplayString(message));
		JLabel statusLabel = new JLabel(" ");
		JProgressBar progress = new JProgressBar();
		progress.setIndeterminate(true);
		JPanel panel = new JPanel(new BorderLayout(6, 6));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(messageLabel, BorderLayout.NORTH);
		panel.add(progress, BorderLayout.CENTER);
		if (userAbortController != null && userAbortController.isAbortable()) {
			JPanel south = new JPanel(new BorderLayout(6, 6));
			javax.swing.JButton abortButton = new javax.swing.JButton(UIManager.getString("OptionPane.cancelButtonText"));
			abortButton.addActionListener(e -> {
				userAbortController.pleaseAbort();
				abortButton.setEnabled(false);
			});
			south.add(statusLabel, BorderLayout.CENTER);
			south.add(abortButton, BorderLayout.EAST);
			panel.add(south, BorderLayout.SOUTH);
		} else {
			panel.add(statusLabel, BorderLayout.SOUTH);
		}
		dialog.getContentPane().add(panel);
		dialog.pack();
		dialog.setSize(new Dimension(Math.max(prefWidth, dialog.getWidth()), Math.max(prefHeight, dialog.getHeight())));
		dialog.setLocationRelativeTo(owner);

		Consumer<Status> statusTarget = status -> SwingUtilities.invokeLater(() -> {
			Data<?> text = status.getStatusText();
			statusLabel.setText(text == null ? " " : DisplayDataFormatContextManager.toDisplayString(text));
			if (status.getTotal() > 0 && status.getCurrent() >= 0) {
				progress.setIndeterminate(false);
				progress.setMaximum(status.getTotal());
				progress.setValue(status.getCurrent());
			}
		});
		Runnable closeDialog = () -> SwingUtilities.invokeLater(() -> {
			dialog.setVisible(false);
			dialog.dispose();
		});
		if (statusForwarder != null) {
			statusForwarder.addTarget(statusTarget);
		}
		if (closer != null) {
			closer.addCloser(closeDialog);
		}
		Object[] result = new Object[1];
		Throwable[] failure = new Throwable[1];
		boolean[] done = new boolean[1];
		SecondaryLoop waitLoop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
		Thread worker = new Thread(() -> {
			try {
				result[0] = job.call();
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				synchronized (done) {
					done[0] = true;
				}
				closeDialog.run();
				SwingUtilities.invokeLater(waitLoop::exit);
			}
		}, "please-wait task");
		worker.setDaemon(true);
		worker.start();
		if (showDelayMillis > 0) {
			// join(0) would wait for the end of the task, which may need the event thread (a message it shows)
			try {
				worker.join(showDelayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		boolean finished;
		synchronized (done) {
			finished = done[0];
		}
		if (!finished && (closer == null || !closer.isClosed())) {
			dialog.setVisible(true);
		}
		synchronized (done) {
			finished = done[0];
		}
		if (!finished) {
			// keep the event thread dispatching until the task has ended
			waitLoop.enter();
		}
		try {
			worker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (statusForwarder != null) {
			statusForwarder.removeTarget(statusTarget);
		}
		if (closer != null) {
			closer.removeCloser(closeDialog);
		}
		dialog.dispose();
		rethrow(failure[0]);
		return (T) result[0];
	}

	private static <T> T call(Callable<T> job) {
		try {
			return job.call();
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static void rethrow(@Nullable Throwable failure) {
		if (failure == null) {
			return;
		}
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
		throw new IllegalStateException(failure.getMessage(), failure);
	}
}
