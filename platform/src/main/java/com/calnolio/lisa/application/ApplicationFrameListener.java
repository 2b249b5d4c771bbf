package com.calnolio.lisa.application;

import com.calnolio.lisa.applicationframe.UIContainer;

/**
 * Told when an application frame becomes the active one and when it stops being it.
 */
public interface ApplicationFrameListener {

	void frameActivated(UIContainer activeFrame);

	void frameDeactivated(UIContainer oldFrame);
}
