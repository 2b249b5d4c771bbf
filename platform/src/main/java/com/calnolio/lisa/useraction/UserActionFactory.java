package com.calnolio.lisa.useraction;

import com.calnolio.lisa.ui.UIContext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Creates the user actions a component offers in a UI context (e.g. buttons of a tool bar).
 */
public interface UserActionFactory {

	@NotNull
	Set<UserAction> createUserActions(@NotNull UIContext uiContext);
}
