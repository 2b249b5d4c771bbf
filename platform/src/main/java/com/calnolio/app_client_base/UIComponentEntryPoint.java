package com.calnolio.app_client_base;

import com.calnolio.document.element.component.Component;

import org.jetbrains.annotations.NotNull;

/**
 * The entry point of an app that shows a user interface: its root component.
 */
public interface UIComponentEntryPoint {

	@NotNull
	Component getUIRoot();
}
