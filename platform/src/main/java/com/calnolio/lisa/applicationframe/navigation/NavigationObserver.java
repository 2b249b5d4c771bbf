/*
 * Receives a navigation's outcome: either a success call, or the NavigationException that tells
 * why the target failed.
 */
package com.calnolio.lisa.applicationframe.navigation;

import org.jetbrains.annotations.NotNull;

/**
 * Told how a navigation ended.
 */
public interface NavigationObserver {

	void navigationSucceeded();

	void navigationExceptionOccurred(@NotNull NavigationException exception);
}
