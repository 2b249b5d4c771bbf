package com.calnolio.lisa.application.viewconfig;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.ui_scaling.dto.UIScaleContext;

/**
 * Keeps the popup size of a selection field in the user's view settings, under a key, as the
 * list [width, height, minimum width]. Fields sharing a key share the size.
 */
public class UserViewConfigSelectionFieldPopupSizeController implements SelectionField.PopupSizeController {

	private static final SelectionField.PopupSize DEFAULT_SIZE = new SelectionField.PopupSize(250, 200, 0, 0);

	private final String key;
	private UIScaleContext uiScaleContext;
	/** While active, the stored size is kept here and follows changes of the user view config. */
	private Object activeStoredSize;
	private final PropertyChangeListener storedSizeListener = e -> activeStoredSize = e.getNewValue();
	private boolean active;

	public UserViewConfigSelectionFieldPopupSizeController(String key, UIScaleContext uiScaleContext) {
		this.key = key;
		this.uiScaleContext = uiScaleContext;
	}

	public String getKey() {
		return key;
	}

	public UIScaleContext getUIScaleContext() {
		return uiScaleContext;
	}

	public void uiScaleContextChanged(UIScaleContext uiScaleContext) {
		this.uiScaleContext = uiScaleContext;
	}

	/** Starts following the size stored in the user view config. */
	public void activate() {
		if (!active && UIController.isInstalled()) {
			ViewConfig config = UIController.getInstance().getUserViewConfig();
			activeStoredSize = config.getProperty(key);
			config.addPropertyChangeListener(key, storedSizeListener);
			active = true;
		}
	}

	public void deactivate() {
		if (active) {
			UIController.getInstance().getUserViewConfig().removePropertyChangeListener(key, storedSizeListener);
			active = false;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public SelectionField.PopupSize getPopupSize(UIScaleContext context) {
		if (!UIController.isInstalled()) {
			return DEFAULT_SIZE;
		}
		Object stored = active ? activeStoredSize : UIController.getInstance().getUserViewConfig().getProperty(key);
		if (!(stored instanceof List) || ((List<Integer>) stored).size() < 2) {
			return DEFAULT_SIZE;
		}
		List<Integer> values = (List<Integer>) stored;
		return new SelectionField.PopupSize(values.get(0), values.get(1), values.size() > 2 ? values.get(2) : 0, 0);
	}

	@Override
	public void setPopupSize(SelectionField.PopupSize size, UIScaleContext context) {
		if (UIController.isInstalled()) {
			UIController.getInstance().getUserViewConfig().setProperty(key,
					Arrays.asList(size.getWidth(), size.getHeight(), size.getMinimumWidth()));
		}
	}
}
