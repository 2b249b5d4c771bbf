package com.calnolio.sarah.client.useraction;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.event.ActionEvent;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A user action of the client. Subclasses do their work in {@link #doExecute(ActionEvent)}.
 */
public abstract class ClientUserAction extends AbstractUserAction {

	protected ClientUserAction(@Nullable UIContext uiContext, @NotNull Data<?> name) {
		super(uiContext, name);
	}

	protected ClientUserAction(@Nullable UIContext uiContext, @NotNull Data<?> name, @Nullable Symbol symbol) {
		super(uiContext, name, symbol);
	}

	/** Does the work; a failed server call is shown to the user. */
	protected abstract void doExecute(ActionEvent event) throws ServerAccessException;

	@Override
	protected final void execute(ActionEvent e) {
		try {
			doExecute(e);
		} catch (ServerAccessException ex) {
			ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
		}
	}

	/** A hyperlink that runs this action and follows its enabled state. */
	@NotNull
	public LNHyperlink createHyperLink() {
		LNHyperlink link = new LNHyperlink(getName(), getName());
		link.setEnabled(isEnabled());
		link.addActionListener(this::executeNow);
		addPropertyChangeListener(event -> {
			if ("enabled".equals(event.getPropertyName())) {
				link.setEnabled(isEnabled());
			}
		});
		return link;
	}
}
