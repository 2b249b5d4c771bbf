package com.calnolio.sarah.client.view;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.util.Map;

import ln.base_data.exception.LNException;

import org.jetbrains.annotations.NotNull;

/**
 * Commits the changes of a detail panel section model that sends them to the server itself: the
 * model's servlet call runs with the optional data, and a server error is shown to the user. A
 * server question (an error code of {@link #CONFIRMED_KEYS}) is asked with Ja/Nein; Ja repeats the
 * call with the key that confirms it set.
 */
public interface DPSectionCommitHelper {

	/** The optional data key that confirms the question asked under an error code. */
	Map<String, String> CONFIRMED_KEYS = Map.of("ConfirmSubLedgerPartnerInformationChange", "SUB_LEDGER_FORCE_PARTNER_CHANGE_CALCULATION");

	/** A section model that can send its changes to the server. */
	interface CommitCapable {

		/** Sends the model's values (merged into the optional data) to the server. */
		void executeServlet(@NotNull Map<String, Object> optionalData) throws ServerAccessException;

		/** The context errors are shown in. */
		DetailPanelContext getDetailPanelContext();
	}

	/**
	 * Sends the model's changes; a server error is shown and reported as failure, as is a question
	 * answered Nein.
	 *
	 * @return whether the changes were committed
	 */
	static boolean doCommit(@NotNull CommitCapable model, @NotNull Map<String, Object> optionalData) {
		try {
			model.executeServlet(optionalData);
			return true;
		} catch (ServerAccessException e) {
			// an ordinary refusal has no error code, which Map.of can't look up
			String confirmedKey = e.getErrorCode() == null ? null : CONFIRMED_KEYS.get(e.getErrorCode());
			if (confirmedKey != null && !optionalData.containsKey(confirmedKey)) {
				if (!LNOptionPane.showYesNoDialog(model.getDetailPanelContext().getUiContainer(), null, LNException.getMessageDataFrom(e))) {
					return false;
				}
				optionalData.put(confirmedKey, Boolean.TRUE);
				return doCommit(model, optionalData);
			}
			ServerAccessUIUtil.showErrorMessage(model.getDetailPanelContext(), e);
			return false;
		}
	}
}
