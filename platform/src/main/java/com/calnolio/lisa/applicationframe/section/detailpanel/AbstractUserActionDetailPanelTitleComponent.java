package com.calnolio.lisa.applicationframe.section.detailpanel;

import javax.swing.JComponent;

import com.calnolio.lisa.useraction.UserAction;

/**
 * A title component that is a toolbar button for a user action. Whether it is usable follows
 * the panel's usable state, or what a usable callback makes of it.
 */
public abstract class AbstractUserActionDetailPanelTitleComponent implements DetailPanelTitleComponent {

	/** Decides from the panel's usable state whether the button is usable. */
	@FunctionalInterface
	public interface UsableCallback {
		boolean isUsable(boolean panelUsable);
	}

	private final UserAction action;
	private final String sortKey;
	private final javax.swing.AbstractButton button;
	private UsableCallback usableCallback;
	private boolean panelUsable;

	protected AbstractUserActionDetailPanelTitleComponent(UserAction action, String sortKey) {
		this.action = action;
		this.sortKey = sortKey;
		this.button = action.createToolbarButton();
	}

	public UserAction getUserAction() {
		return action;
	}

	@Override
	public String getSortKey() {
		return sortKey;
	}

	@Override
	public JComponent getJComponent() {
		return button;
	}

	@Override
	public void activate() {
	}

	@Override
	public void deactivate() {
	}

	@Override
	public void usabilityChanged(boolean usable) {
		this.panelUsable = usable;
		updateEnabled();
	}

	/** Null to follow the panel's usable state. */
	public void setUsableCallback(UsableCallback usableCallback) {
		this.usableCallback = usableCallback;
		updateEnabled();
	}

	public void setEnabled(boolean enabled) {
		action.setEnabled(enabled);
	}

	public void setVisible(boolean visible) {
		button.setVisible(visible);
	}

	private void updateEnabled() {
		action.setEnabled(usableCallback == null ? panelUsable : usableCallback.isUsable(panelUsable));
	}
}
