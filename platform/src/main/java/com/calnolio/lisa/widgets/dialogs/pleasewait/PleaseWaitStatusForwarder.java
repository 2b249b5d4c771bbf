package com.calnolio.lisa.widgets.dialogs.pleasewait;

import com.calnolio.lisa.util.status.Status;
import com.calnolio.lisa.util.status.StatusListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Passes the status of a running job on to the please-wait dialog that shows it. Register it wherever the job tells
 * its status; the dialog takes it up while it is shown.
 */
public class PleaseWaitStatusForwarder implements StatusListener {

	private final List<Consumer<Status>> targets = new CopyOnWriteArrayList<>();
	private volatile Status lastStatus;

	@Override
	public void statusChanged(Status status) {
		lastStatus = status;
		for (Consumer<Status> target : targets) {
			target.accept(status);
		}
	}

	/** The last status told; null before any. */
	public Status getLastStatus() {
		return lastStatus;
	}

	void addTarget(@NotNull Consumer<Status> target) {
		targets.add(target);
		Status status = lastStatus;
		if (status != null) {
			target.accept(status);
		}
	}

	void removeTarget(@NotNull Consumer<Status> target) {
		targets.remove(target);
	}
}
