/*
 * Runs a server call on a worker thread while a modal dialog with a progress bar holds the event
 * thread, then returns the worker's result or rethrows its failure as if the call had run inline.
 * Every public entry point ends in execute. With a SchedulableServletRequestAbortController,
 * execute first reads the long-running-action settings, which decide whether to offer planning and
 * whether to start an automatic cancel timer. Status messages under a matching key update the
 * dialog while it is open, and error messages are always shown on the event thread.
 */
package com.calnolio.sarah.client.communication.framework;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.SchedulableServletRequestAbortController;
import com.calnolio.sarah.database.model.delayedexecution.DelayedExecutionConfiguration;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs server accesses behind a modal "please wait" dialog and shows their failures.
 */
public final class ServerAccessUIUtil {

	private ServerAccessUIUtil() {
	}

	/**
	 * Can be called from any thread; off the event thread the message is queued, so the method
	 * returns before the user sees it.
	 */
	public static void showErrorMessage(@Nullable UIContext context, @NotNull ServerAccessException exception) {
		Runnable show = () -> LNOptionPane.showErrorMessage(ownerOf(context), UIText.DE("Fehler beim Serverzugriff"),
				exception.getMessageData());
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			SwingUtilities.invokeLater(show);
		}
	}

	/** Shows the failure with a text saying what was being done. */
	public static void showErrorMessage(@Nullable UIContext context, @NotNull Data<?> action, @NotNull ServerAccessException exception) {
		Data<?> message = UIText.textDE("%1\n\n%2").param("%1", action).param("%2", exception.getMessageData()).build();
		Runnable show = () -> LNOptionPane.showErrorMessage(ownerOf(context), UIText.DE("Fehler beim Serverzugriff"), message);
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			SwingUtilities.invokeLater(show);
		}
	}

	/**
	 * Returns the call's result; off the event thread the call just runs there and no dialog
	 * appears.
	 */
	public static <T> T executeServerAccessLambdaDisplayingPleaseWaitDialog(@Nullable UIContext context, @Nullable Data<?> message,
			@NotNull ServerAccessCall<T> call) throws ServerAccessException {
		return execute(context, message, call, null, null);
	}

	public static void executeServerAccessLambdaDisplayingPleaseWaitDialog(@Nullable UIContext context, @Nullable Data<?> message,
			@NotNull ServerAccessRunnable runnable) throws ServerAccessException {
		execute(context, message, asCall(runnable), null, null);
	}

	/** Like the please wait dialog, with a cancel button that aborts the request. */
	public static <T> T executeAbortableServerAccessDisplayingPleaseWaitDialog(@Nullable UIContext context, @Nullable Data<?> message,
			@NotNull ServerAccessCall<T> call, @NotNull ServletRequestAbortController abortController) throws ServerAccessException {
		// Only a SchedulableServletRequestAbortController brings the planning question and the
		// automatic cancel; any other controller only adds the cancel button.
		return execute(context, message, call, null, abortController);
	}

	public static void executeAbortableServerAccessDisplayingPleaseWaitDialog(@Nullable UIContext context, @Nullable Data<?> message,
			@NotNull ServerAccessRunnable runnable, @NotNull ServletRequestAbortController abortController) throws ServerAccessException {
		execute(context, message, asCall(runnable), null, abortController);
	}

	/** Shows the status messages the server sends under the status key while the access runs. */
	public static <T> T executeServerAccessLambdaDisplayingStatusUpdates(@Nullable UIContext context, @NotNull ServerAccessCall<T> call,
			@Nullable Data<?> message, @NotNull String statusKey, @Nullable ServletRequestAbortController abortController)
			throws ServerAccessException {
		return execute(context, message, call, statusKey, abortController);
	}

	public static void executeServerAccessLambdaDisplayingStatusUpdates(@Nullable UIContext context, @NotNull ServerAccessRunnable runnable,
			@Nullable Data<?> message, @NotNull String statusKey, @Nullable ServletRequestAbortController abortController)
			throws ServerAccessException {
		execute(context, message, asCall(runnable), statusKey, abortController);
	}

	/**
	 * Wraps a runnable as a call that yields null, so both shapes share execute.
	 */
	private static ServerAccessCall<Void> asCall(ServerAccessRunnable runnable) {
		return () -> {
			runnable.run();
			return null;
		};
	}

	@Nullable
	private static Window ownerOf(@Nullable UIContext context) {
		// A null context, or one without a window, gives a null owner, so the dialogs have no
		// parent and setLocationRelativeTo centres the wait dialog on the screen.
		return context == null || context.getXWindow() == null ? null : context.getXWindow().getWindow();
	}

	/** Where the model's settings allow planned actions, asks whether the action is to be planned rather than run now. */
	private static boolean askToPlan(@Nullable UIContext context, @NotNull Map<String, Object> settings) {
		// Short-circuits, so the question is asked only when the setting is exactly Boolean.TRUE;
		// an empty settings map never asks.
		return Boolean.TRUE.equals(settings.get(DelayedExecutionConfiguration.DELAYED_EXECUTION_ENABLED))
				&& LNOptionPane.showYesNoDialog(ownerOf(context), UIText.DE("Länger dauernde Aktion"),
						UIText.DE("Soll die Aktion geplant und von der Job-Steuerung ausgeführt werden (statt sofort)?"));
	}

	private static <T> T execute(@Nullable UIContext context, @Nullable Data<?> message, ServerAccessCall<T> call,
			@Nullable String statusKey, @Nullable ServletRequestAbortController abortController) throws ServerAccessException {
		// This path has no planning question, cancel button, status display or automatic cancel.
		if (!SwingUtilities.isEventDispatchThread()) {
			// off the event thread no dialog can wait modally; the caller's thread waits instead
			return call.call();
		}
		// the model's settings for long-running actions (object 3807) decide on planning and on cancelling an action run now
		Map<String, Object> settings = abortController instanceof SchedulableServletRequestAbortController
				? ServletAccess.get(PanelDataServlet.class).readPanelData(DelayedExecutionConfiguration.OBJECT_ID) : Map.of();
		// If the user chooses planning, the call runs right here on the event thread without a
		// dialog and the method returns null whatever the call gave, so callers of schedulable
		// actions must accept null.
		if (abortController instanceof SchedulableServletRequestAbortController && askToPlan(context, settings)) {
			((SchedulableServletRequestAbortController) abortController).setPlanned(true);
			call.call();
			LNOptionPane.showInformationMessage(ownerOf(context), UIText.DE("Länger dauernde Aktion"),
					UIText.DE("Die Aktion wurde geplant. Die Job-Steuerung führt sie aus; bis dahin steht sie unter \"Geplante Aktionen\"."));
			return null;
		} else if (abortController instanceof SchedulableServletRequestAbortController) {
			((SchedulableServletRequestAbortController) abortController).setPlanned(false);
		}
		JDialog dialog = new JDialog(ownerOf(context), JDialog.DEFAULT_MODALITY_TYPE);
		// Closing is ignored so that only the worker's dispose ends the dialog; otherwise
		// setVisible could return early and the join below would block the event thread.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// A single space instead of empty text keeps the label's height, so pack leaves room for
		// status messages that arrive later.
		JLabel label = new JLabel(message == null ? " " : DisplayDataFormatContextManager.toDisplayString(message));
		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(label, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		if (abortController != null) {
			JButton cancel = new JButton(DisplayDataFormatContextManager.toDisplayString(UIText.DE("Abbrechen")));
			// Disabled after one click, and pleaseAbort runs on its own thread so the modal loop
			// keeps pumping events.
			cancel.addActionListener(e -> {
				cancel.setEnabled(false);
				new Thread(abortController::pleaseAbort, "abort request").start();
			});
			JPanel buttons = new JPanel();
			buttons.add(cancel);
			panel.add(buttons, BorderLayout.SOUTH);
		}
		dialog.setContentPane(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(dialog.getOwner());

		// ServerConnection hands on statuses on the thread that sent the request, here the worker,
		// so the widgets are updated through invokeLater.
		Consumer<Status> statusConsumer = status -> {
			if (statusKey != null && statusKey.equals(status.getSource())) {
				SwingUtilities.invokeLater(() -> showStatus(status, label, progressBar));
			}
		};
		if (statusKey != null) {
			ServerConnection.addStatusConsumer(statusConsumer);
		}
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		Thread worker = new Thread(() -> {
			try {
				result.set(call.call());
			} catch (Throwable t) {
				failure.set(t);
			} finally {
				SwingUtilities.invokeLater(dialog::dispose);
			}
		}, "server access");
		// The event thread stays busy until setVisible starts the modal loop, so the queued
		// dispose cannot run before the dialog is shown, even if the call ends at once.
		worker.start();
		Timer autoCancel = null;
		// Settings are empty unless the controller is schedulable, so abortController is never
		// null here; the time is in seconds, e.g. 30 gives a single 30000 ms timer that sends the
		// same abort as the button.
		if (Boolean.TRUE.equals(settings.get(DelayedExecutionConfiguration.AUTOMATIC_CANCEL_OPTION_ENABLED))
				&& settings.get(DelayedExecutionConfiguration.MAX_TRANSACTION_TIME) instanceof Number) {
			autoCancel = new Timer(((Number) settings.get(DelayedExecutionConfiguration.MAX_TRANSACTION_TIME)).intValue() * 1000,
					e -> new Thread(abortController::pleaseAbort, "abort request").start());
			autoCancel.setRepeats(false);
			autoCancel.start();
		}
		dialog.setVisible(true);
		try {
			// The worker sets its result or failure before posting dispose, so join returns
			// promptly and makes those writes visible here.
			worker.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServerAccessException(e);
		} finally {
			// Stopped in every case so a finished call is not aborted later, and the status
			// consumer is removed so it does not outlive the dialog.
			if (autoCancel != null) {
				autoCancel.stop();
			}
			if (statusKey != null) {
				ServerConnection.removeStatusConsumer(statusConsumer);
			}
		}
		Throwable t = failure.get();
		if (t instanceof ServerAccessException) {
			throw (ServerAccessException) t;
		}
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		return result.get();
	}

	private static void showStatus(Status status, JLabel label, JProgressBar progressBar) {
		if (status.getMessage() != null) {
			label.setText(DisplayDataFormatContextManager.toDisplayString(status.getMessage()));
		}
		// Once a status reports progress, the bar stays determinate; e.g. total 200 and current 50
		// fill a quarter. A status without a message keeps the previous text.
		if (status.hasProgress()) {
			progressBar.setIndeterminate(false);
			progressBar.setMaximum(status.getTotal());
			progressBar.setValue(status.getCurrent());
		}
	}
}
