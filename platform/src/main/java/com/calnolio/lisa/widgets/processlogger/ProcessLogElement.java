package com.calnolio.lisa.widgets.processlogger;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One step of a logged process with its messages and sub-steps. Its error level is the worst of
 * its own and its sub-steps'. Safe to log into from a worker thread while it is shown.
 */
public class ProcessLogElement implements ProcessLogger {

	private final Data<?> name;
	private final UserAbortController abortController;
	private final ProcessLogElement parent;
	// another logger that gets everything logged here too (e.g. the logger of the caller); null for none
	@Nullable
	private final ProcessLogger mirror;
	private final List<ProcessLogElement> children = new CopyOnWriteArrayList<>();
	private final List<String> errors = new CopyOnWriteArrayList<>();
	private final List<String> messages = new CopyOnWriteArrayList<>();
	private volatile String debugDetails;
	private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();
	private volatile ProcessLoggerErrorLevel ownErrorLevel = ProcessLoggerErrorLevel.OK;
	private volatile Supplier<? extends Data<?>> progress;
	private volatile boolean running;

	public ProcessLogElement(@NotNull Data<?> name, @NotNull UserAbortController abortController) {
		this(name, abortController, null, null);
	}

	/**
	 * A log that hands everything logged into it on to the given logger as well.
	 */
	public ProcessLogElement(@NotNull Data<?> name, @NotNull UserAbortController abortController, @NotNull ProcessLogger mirror) {
		this(name, abortController, null, mirror);
	}

	private ProcessLogElement(Data<?> name, UserAbortController abortController, ProcessLogElement parent, ProcessLogger mirror) {
		this.name = name;
		this.abortController = abortController;
		this.parent = parent;
		this.mirror = mirror;
	}

	@NotNull
	@Override
	public ProcessLogElement logProcess(@NotNull Data<?> stepName) throws UserAbortedException {
		abortController.checkUserAborted();
		ProcessLogElement child = new ProcessLogElement(stepName, abortController, this,
				mirror == null ? null : mirror.logProcess(stepName));
		children.add(child);
		fireChanged();
		return child;
	}

	@NotNull
	@Override
	public ProcessLogElement getProcessLogElement() {
		return this;
	}

	@Override
	public void start() {
		running = true;
		if (mirror != null) {
			mirror.start();
		}
		fireChanged();
	}

	@Override
	public void stop() {
		running = false;
		if (mirror != null) {
			mirror.stop();
		}
		fireChanged();
	}

	@Override
	public void updateProgress(@NotNull Supplier<? extends Data<?>> progress) {
		this.progress = progress;
		if (mirror != null) {
			mirror.updateProgress(progress);
		}
		fireChanged();
	}

	/** The controller through which the user asks the logged work to stop. */
	@NotNull
	public UserAbortController getAbortController() {
		return abortController;
	}

	@Override
	public void checkUserAborted() throws UserAbortedException {
		abortController.checkUserAborted();
		if (mirror != null) {
			mirror.checkUserAborted();
		}
	}

	@Override
	public void logDebug(@NotNull Data<?> message) {
		messages.add(DisplayDataFormatContextManager.toDisplayString(message));
		if (mirror != null) {
			mirror.logDebug(message);
		}
		fireChanged();
	}

	/** Records the warning; this step counts as warned from now on. */
	@Override
	public void logWarning(@NotNull Data<?> warning) throws UserAbortedException {
		errors.add(DisplayDataFormatContextManager.toDisplayString(warning));
		ownErrorLevel = ownErrorLevel.max(ProcessLoggerErrorLevel.WARNING);
		fireChanged();
		if (mirror != null) {
			mirror.logWarning(warning);
		}
	}

	@Override
	public void setDebugDetails(@NotNull Data<?> details) {
		debugDetails = DisplayDataFormatContextManager.toDisplayString(details);
		if (mirror != null) {
			mirror.setDebugDetails(details);
		}
		fireChanged();
	}

	/** Records an error message; this step counts as failed from now on. */
	@Override
	public void logError(@NotNull Data<?> message) {
		errors.add(DisplayDataFormatContextManager.toDisplayString(message));
		ownErrorLevel = ProcessLoggerErrorLevel.ERROR;
		if (mirror != null) {
			mirror.logError(message);
		}
		fireChanged();
	}

	/** Records the error under the message; this step counts as failed from now on. */
	@Override
	public void logError(@NotNull Throwable error, @NotNull Data<?> message) {
		String detail = error.getLocalizedMessage();
		errors.add(DisplayDataFormatContextManager.toDisplayString(message) + (detail == null ? "" : " (" + detail + ")"));
		ownErrorLevel = ProcessLoggerErrorLevel.ERROR;
		if (mirror != null) {
			mirror.logError(error, message);
		}
		fireChanged();
	}

	@Override
	public void abortedByUser() {
		markAborted();
	}

	@Nullable
	public String getDebugDetails() {
		return debugDetails;
	}

	/** Records the error; this step counts as failed from now on. */
	@Override
	public void logError(@NotNull Throwable error) {
		String message = error.getLocalizedMessage();
		errors.add(message == null ? error.getClass().getName() : message);
		ownErrorLevel = ProcessLoggerErrorLevel.ERROR;
		if (mirror != null) {
			mirror.logError(error);
		}
		fireChanged();
	}

	/** Records that the user stopped this step before it was done. */
	public void markAborted() {
		errors.add("aborted by the user");
		ownErrorLevel = ownErrorLevel.max(ProcessLoggerErrorLevel.ABORTED_BY_USER);
		if (mirror != null) {
			mirror.abortedByUser();
		}
		fireChanged();
	}

	@NotNull
	public ProcessLoggerErrorLevel getErrorLevel() {
		ProcessLoggerErrorLevel level = ownErrorLevel;
		for (ProcessLogElement child : children) {
			level = level.max(child.getErrorLevel());
		}
		return level;
	}

	public boolean isRunning() {
		return running;
	}

	@NotNull
	public Data<?> getName() {
		return name;
	}

	@NotNull
	public List<ProcessLogElement> getChildren() {
		return new ArrayList<>(children);
	}

	@Nullable
	public Data<?> getProgress() {
		Supplier<? extends Data<?>> current = progress;
		return current == null ? null : current.get();
	}

	/** Called, possibly on a worker thread, whenever this step or one below it changes. */
	public void addChangeListener(@NotNull Runnable listener) {
		changeListeners.add(listener);
	}

	public void removeChangeListener(@NotNull Runnable listener) {
		changeListeners.remove(listener);
	}

	/** The step tree as indented text, one line per step, progress and error. */
	@NotNull
	public String toText() {
		StringBuilder text = new StringBuilder();
		appendText(text, "");
		return text.toString();
	}

	private void appendText(StringBuilder text, String indent) {
		text.append(indent).append(DisplayDataFormatContextManager.toDisplayString(name));
		if (getErrorLevel() != ProcessLoggerErrorLevel.OK) {
			text.append(" [").append(getErrorLevel()).append(']');
		}
		text.append('\n');
		Data<?> currentProgress = getProgress();
		if (currentProgress != null) {
			text.append(indent).append("  ").append(DisplayDataFormatContextManager.toDisplayString(currentProgress)).append('\n');
		}
		for (String message : messages) {
			text.append(indent).append("  ").append(message).append('\n');
		}
		for (String error : errors) {
			text.append(indent).append("  ! ").append(error).append('\n');
		}
		for (ProcessLogElement child : children) {
			child.appendText(text, indent + "  ");
		}
	}

	private void fireChanged() {
		for (Runnable listener : changeListeners) {
			listener.run();
		}
		if (parent != null) {
			parent.fireChanged();
		}
	}
}
