package com.calnolio.sarah.shared.state;

import com.calnolio.lisa.help.HelpID;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

/**
 * A kind of state check: its help topic, the headlines for the error and the OK state, and the
 * name of the folder that lists the objects in error state.
 */
public interface StateTypeInterface {

	String name();

	@Nullable
	HelpID getHelpID();

	UIText createErrorStateHeadline();

	UIText createOkStateHeadline();

	UIName getFolderName();
}
