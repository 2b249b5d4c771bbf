package com.calnolio.lisa.panelwidgets;

import java.beans.PropertyChangeListener;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;

import org.jetbrains.annotations.NotNull;

/**
 * The caption of a detail panel that names the kind of element shown, and its object ID while it
 * is configured (not while it is created). Follows the model while active.
 */
public class PanelTypeLabel extends LNLabel implements Usable {

	private final UIContext uiContext;
	private final HelpID helpID;
	private final boolean showObjectID;
	private PanelModel model;
	private String typeKey;
	private String oidKey;
	private boolean active;
	private boolean usable = true;
	private final PropertyChangeListener modelListener = e -> readFromModel();

	private PanelTypeLabel(UIContext uiContext, HelpID helpID, boolean showObjectID) {
		this.uiContext = uiContext;
		this.helpID = helpID;
		this.showObjectID = showObjectID;
	}

	/** For an element that exists: shows its type and ID. */
	public static PanelTypeLabel createForElementConfiguration() {
		return new PanelTypeLabel(null, null, true);
	}

	/** For an element that exists, in a context that can navigate to it. */
	public static PanelTypeLabel createForElementConfigurationWithURIPath(UIContext uiContext) {
		return new PanelTypeLabel(uiContext, null, true);
	}

	/** For an element being created: shows its type; the help ID tells where its help is. */
	public static PanelTypeLabel createForElementCreation(UIContext uiContext, HelpID helpID) {
		return new PanelTypeLabel(uiContext, helpID, false);
	}

	public UIContext getUIContext() {
		return uiContext;
	}

	public HelpID getHelpID() {
		return helpID;
	}

	/**
	 * @param typeKey the key of the type name
	 * @param oidKey  the key of the object ID
	 */
	public void setModelAndKey(@NotNull PanelModel model, @NotNull String typeKey, @NotNull String oidKey) {
		boolean wasActive = active;
		deactivate();
		this.model = model;
		this.typeKey = typeKey;
		this.oidKey = oidKey;
		readFromModel();
		if (wasActive) {
			activate();
		}
	}

	public void activate() {
		if (!active && model != null) {
			model.getPropertyChangeFacade().addPropertyChangeListener(modelListener);
			active = true;
			readFromModel();
		}
	}

	public void deactivate() {
		if (active) {
			model.getPropertyChangeFacade().removePropertyChangeListener(modelListener);
			active = false;
		}
	}

	private void readFromModel() {
		String text = PanelValues.toText(model.get(typeKey));
		Object oid = model.get(oidKey);
		if (showObjectID && oid != null) {
			text = text + " (ID " + oid + ")";
		}
		setText(text);
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
	}

	@Override
	public boolean isUsable() {
		return usable;
	}
}
