package com.calnolio.lisa.help;

import java.awt.event.ActionEvent;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.widgets.LNHyperlink;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the help page of the action's help ID (which may be set later).
 */
public class ShowHelpTopicUserAction extends AbstractUserAction {

	private static final UIText HELP = UIText.DE("Hilfe");

	/**
	 * @param showName whether buttons of the action show the name "Hilfe" or only the symbol
	 */
	public ShowHelpTopicUserAction(@NotNull UIContext uiContext, @Nullable HelpID helpID, boolean showName) {
		super(uiContext, showName ? HELP : Text.NIL, Symbol.HELP_16);
		setTooltip(HELP);
		setHelpID(helpID);
	}

	@Override
	protected void execute(ActionEvent e) {
		HelpManager.getInstance().showHelp(getUIContext(), getHelpID());
	}

	/** A link that shows the help page. */
	@NotNull
	public LNHyperlink createHyperLink() {
		LNHyperlink link = new LNHyperlink(HELP, HELP);
		link.addActionListener(this::executeNow);
		return link;
	}
}
