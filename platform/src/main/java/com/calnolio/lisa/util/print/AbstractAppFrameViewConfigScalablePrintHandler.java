package com.calnolio.lisa.util.print;

import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;

/**
 * A print handler that keeps the user's scaling in the view config, under its key.
 */
public abstract class AbstractAppFrameViewConfigScalablePrintHandler extends AbstractScalablePrintHandler {

	private final String key;
	private final AppFrameViewConfig viewConfig;

	protected AbstractAppFrameViewConfigScalablePrintHandler(String key, AppFrameViewConfig viewConfig) {
		this.key = key;
		this.viewConfig = viewConfig;
	}

	@Override
	public ScalablePrintProperties getScalablePrintProperties() {
		return viewConfig.getScalablePrintProperties(key);
	}

	@Override
	public void setScalablePrintProperties(ScalablePrintProperties properties) {
		viewConfig.setScalablePrintProperties(key, properties);
	}
}
