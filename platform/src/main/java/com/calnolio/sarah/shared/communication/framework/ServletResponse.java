package com.calnolio.sarah.shared.communication.framework;

import com.calnolio.lisa.util.status.Status;
import com.calnolio.sarah.shared.datamodel.DataModelUpdate;
import com.calnolio.sarah.shared.notification.ClientNotificationEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The server's answer to a {@link ServletRequest}: the result or the failure, together with the
 * changes of the client's data models, status messages and notifications that piled up for the
 * session since its last request.
 */
public final class ServletResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	@Nullable
	private final Object result;
	@Nullable
	private final ServerAccessException exception;
	private final List<DataModelUpdate> dataModelUpdates = new ArrayList<>();
	private final List<Status> statusUpdates = new ArrayList<>();
	private final List<ClientNotificationEvent> notifications = new ArrayList<>();

	private ServletResponse(@Nullable Object result, @Nullable ServerAccessException exception) {
		this.result = result;
		this.exception = exception;
	}

	public static ServletResponse result(@Nullable Object result) {
		return new ServletResponse(result, null);
	}

	public static ServletResponse failure(ServerAccessException exception) {
		return new ServletResponse(null, exception);
	}

	/** The result, or the server's exception thrown again on this side. */
	@Nullable
	public Object getResultOrThrow() throws ServerAccessException {
		if (exception != null) {
			throw exception;
		}
		return result;
	}

	public void addDataModelUpdate(DataModelUpdate update) {
		dataModelUpdates.add(update);
	}

	public void addStatusUpdate(Status status) {
		statusUpdates.add(status);
	}

	public void addNotification(ClientNotificationEvent event) {
		notifications.add(event);
	}

	public List<DataModelUpdate> getDataModelUpdates() {
		return Collections.unmodifiableList(dataModelUpdates);
	}

	public List<Status> getStatusUpdates() {
		return Collections.unmodifiableList(statusUpdates);
	}

	public List<ClientNotificationEvent> getNotifications() {
		return Collections.unmodifiableList(notifications);
	}
}
