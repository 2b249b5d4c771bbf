package com.calnolio.lisa.help;

import java.util.regex.Pattern;

import com.calnolio.lisa.applicationframe.navigation.NavigationObserver;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.ui.UIContext;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

/**
 * Navigating to it shows the help page of a help ID.
 */
public final class HelpTopicNavigationPoint extends NavigationPoint {

	private static final long serialVersionUID = 1L;

	/** A help ID: letters, digits, '_', '-' and '.', starting with a letter (so no URL is one). */
	private static final Pattern HELP_ID = Pattern.compile("[A-Za-z][A-Za-z0-9_.\\-]*");

	private final HelpID helpID;

	private HelpTopicNavigationPoint(@NotNull HelpID helpID) {
		super(UIName.GLOBAL(helpID.getID()));
		this.helpID = helpID;
	}

	public static boolean isValidHelpID(@NotNull String text) {
		return HELP_ID.matcher(text).matches();
	}

	/** @throws IllegalArgumentException if the text is no valid help ID */
	@NotNull
	public static HelpTopicNavigationPoint create(@NotNull String helpID) {
		if (!isValidHelpID(helpID)) {
			throw new IllegalArgumentException("Not a help ID: " + helpID);
		}
		return new HelpTopicNavigationPoint(HelpID.create(helpID));
	}

	@NotNull
	public HelpID getHelpID() {
		return helpID;
	}

	@Override
	protected void navigate(UIContext context, NavigationObserver observer) {
		HelpManager.getInstance().showHelp(context, helpID);
		observer.navigationSucceeded();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HelpTopicNavigationPoint && ((HelpTopicNavigationPoint) o).helpID.equals(helpID);
	}

	@Override
	public int hashCode() {
		return helpID.hashCode();
	}
}
