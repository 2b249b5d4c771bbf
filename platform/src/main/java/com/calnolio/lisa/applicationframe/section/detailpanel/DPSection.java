package com.calnolio.lisa.applicationframe.section.detailpanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * A section of a detail panel, showing its model. The detail panel creates it by its class, hands
 * it model and context, then calls initDPSection once and activate/deactivate as it is shown and
 * hidden.
 */
public abstract class DPSection extends LNPanel {

	/** The section's model, set by the detail panel before {@link #initDPSection()}. */
	protected DPSectionModel model;
	/** The context of the detail panel, set with the model. */
	protected DetailPanelContext context;

	protected DPSection() {
		super(new BorderLayout());
	}

	/**
	 * Called by the detail panel before initDPSection.
	 */
	public void setDPSectionModelAndContext(@NotNull DPSectionModel dpSectionModel, DetailPanelContext detailPanelContext) {
		this.context = detailPanelContext;
		setDPSectionModel(dpSectionModel);
	}

	/** Sets the model the section shows; subclasses may take further steps (calling this first). */
	public void setDPSectionModel(@NotNull DPSectionModel dpSectionModel) {
		this.model = dpSectionModel;
	}

	@NotNull
	public DPSectionModel getDPSectionModel() {
		if (model == null) {
			throw new IllegalStateException("the section has no model yet: " + getClass().getName());
		}
		return model;
	}

	public DetailPanelContext getDetailPanelContext() {
		return context;
	}

	/**
	 * The model class this section needs; null to share the detail panel's default model.
	 */
	public Class<?> getDPSectionModelClass() {
		return null;
	}

	/** Builds the components; the model and context are set. */
	public void initDPSection() {
	}

	public void activate() {
	}

	public void deactivate() {
	}

	/** The language changed: the texts are shown anew. */
	public void localeChanged() {
		revalidate();
		repaint();
	}

	public Data getTitle() {
		return Text.NIL;
	}

	/** Whether the detail panel shows its title bar (with the edit controls) above this section; yes by default. */
	public boolean showTitleBar() {
		return true;
	}

	/** Makes the header shown above the explorer while this section is shown; null (none) by default. */
	@org.jetbrains.annotations.Nullable
	public com.calnolio.lisa.applicationframe.section.explorer.Explorer.HeaderCreator getHeaderCreator() {
		return null;
	}

	/** The symbol shown with the title; none by default. */
	public ln.base_data.other.Symbol getSymbol() {
		return ln.base_data.other.Symbol.NIL;
	}

	public DetailPanelTitleComponent[] getTitleComponents() {
		return new DetailPanelTitleComponent[0];
	}

	public HelpID getHelpID() {
		return null;
	}

	/** Whether the section is refreshed only when its own model changes, not with every refresh of the detail panel. */
	public boolean refreshPerDPSectionModelOnly() {
		return false;
	}

	/**
	 * Called by the detail panel when editing starts or ends. Passes the usable state on to the usable components inside this section (not nested in other
	 * usable components). If this section is a Usable.Callback, it gives each component's state.
	 */
	public void setUsableComponents(boolean usable) {
		setUsableChildren(this, usable);
	}

	private void setUsableChildren(Container container, boolean usable) {
		for (Component child : container.getComponents()) {
			if (child instanceof Usable) {
				Usable component = (Usable) child;
				component.setUsable(this instanceof Usable.Callback ? ((Usable.Callback) this).shouldSetUsable(component, usable) : usable);
			} else if (child instanceof Container) {
				setUsableChildren((Container) child, usable);
			}
		}
	}
}
