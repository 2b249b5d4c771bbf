package com.calnolio.sarah.shared.license.log;

import java.awt.Component;
import java.io.Serializable;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.base_data.time.point.UTC;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One event in the history of a licence: when it happened and what was done (e.g. issued,
 * extended, revoked). Events may be scheduled in advance, such as an expiry; those lie in the
 * future until their time has come.
 */
public class LicenseLogEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final UTC occurredAt;
	@NotNull
	private final Data<?> action;
	@NotNull
	private final Data<?> details;

	public LicenseLogEntry(@NotNull UTC occurredAt, @NotNull Data<?> action) {
		this(occurredAt, action, null);
	}

	/** @param details further lines shown below the action; null for none */
	public LicenseLogEntry(@NotNull UTC occurredAt, @NotNull Data<?> action, @Nullable Data<?> details) {
		this.occurredAt = occurredAt;
		this.action = action;
		this.details = details == null ? Text.NIL : details;
	}

	/** When the event happened (or will happen). */
	@NotNull
	public UTC getOccurredAt() {
		return occurredAt;
	}

	/** What happened. */
	@NotNull
	public Data<?> getAction() {
		return action;
	}

	@NotNull
	public Data<?> getDetails() {
		return details;
	}

	/** Whether the event lies after the current time. */
	public boolean isFutureEvent() {
		return occurredAt.compareTo(UTC.now()) > 0;
	}

	/** The component showing the action, with the details below it if there are any. */
	@NotNull
	public Component createUIComponent() {
		com.calnolio.lisa.widgets.LNLabel actionLabel = com.calnolio.lisa.widgets.LNLabel.createText(action);
		if (details.isNIL()) {
			return actionLabel;
		}
		javax.swing.JPanel panel = new javax.swing.JPanel();
		panel.setOpaque(false);
		panel.setLayout(new javax.swing.BoxLayout(panel, javax.swing.BoxLayout.Y_AXIS));
		actionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(actionLabel);
		com.calnolio.lisa.widgets.LNLabel detailLabel = com.calnolio.lisa.widgets.LNLabel.createText(details);
		detailLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(detailLabel);
		return panel;
	}

	@Override
	public String toString() {
		return occurredAt + ": " + action;
	}
}
