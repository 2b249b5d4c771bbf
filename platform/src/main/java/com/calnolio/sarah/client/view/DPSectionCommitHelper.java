package com.calnolio.sarah.client.view;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Commits the changes of a detail panel section model that sends them to the server itself: the
 * model's servlet call runs with the optional data, and a server error is shown to the user.
 */
public interface DPSectionCommitHelper {

	/** A section model that can send its changes to the server. */
	interface CommitCapable {

		/** Sends the model's values (merged into the optional data) to the server. */
		void executeServlet(@NotNull Map<String, Object> optionalData) throws ServerAccessException;

		/** The context errors are shown in. */
		DetailPanelContext getDetailPanelContext();
	}

	/**
	 * Sends the model's changes; a server error is shown and reported as failure.
	 *
	 * @return whether the changes were committed
	 */
	static boolean doCommit(@NotNull CommitCapable model, @NotNull Map<String, Object> optionalData) {
		try {
			model.executeServlet(optionalData);
			return true;
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(model.getDetailPanelContext(), e);
			return false;
		}
	}
}
