package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.ui.UIContext;

import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Shows a section in a dialog of its own; subclasses build the section and hand it over.
 */
public abstract class DefaultExplorerDetailSectionDialogCreator {

	private final UIContext uiContext;
	private DefaultExplorerDetailSection section;

	protected DefaultExplorerDetailSectionDialogCreator(@NotNull UIContext uiContext) {
		this.uiContext = uiContext;
	}

	protected void setSection(@NotNull DefaultExplorerDetailSection section) {
		this.section = section;
	}

	@NotNull
	public DefaultExplorerDetailSection getSection() {
		if (section == null) {
			throw new IllegalStateException("no section was set");
		}
		return section;
	}

	@NotNull
	protected UIContext getUIContext() {
		return uiContext;
	}

	/** Shows the section's detail panel in a dialog; returns when it is closed. */
	public void showDialog() {
		DialogBuilder.forOKCancel(uiContext)
				.content(getSection().getDetailPanel())
				.create()
				.show();
	}
}
