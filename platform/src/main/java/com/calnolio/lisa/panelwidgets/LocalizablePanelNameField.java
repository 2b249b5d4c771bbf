package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.locale.Localizable;
import com.calnolio.lisa.ui.UIContext;

import org.jetbrains.annotations.NotNull;

/**
 * A field bound to a (localized) name of a panel model that shows the name anew in the display language whenever the
 * language changes (register it with the locale manager).
 */
public class LocalizablePanelNameField extends PanelDataField implements Localizable {

	public LocalizablePanelNameField(@NotNull UIContext uiContext, @NotNull PanelModel model, @NotNull String key) {
		super(uiContext);
		setModelAndKey(model, key);
	}

	@Override
	public void localeChanged() {
		// shows the same value again, now in the new language; the model is not written as the value is unchanged
		setData(getData());
	}
}
