package com.calnolio.lisa.applicationframe.navigation;

import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.ui.UIContext;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * A navigation point that opens the section with the given key.
 */
public abstract class SectionNavigationPoint extends InternalNavigationPoint {

	private static final long serialVersionUID = 1L;

	protected SectionNavigationPoint(@NotNull String sectionKey, @NotNull NameData name) {
		super(sectionKey, name);
	}

	@NotNull
	public String getSectionKey() {
		return getPersistentID();
	}

	/**
	 * Shows the section (the container opens it where it isn't yet), then lets its navigation controller show this
	 * point; nothing happens when the shown section vetoes the change.
	 */
	@Override
	protected void navigate(UIContext context, NavigationObserver observer) {
		SectionManager sections = context.getUiContainer().getSectionManager();
		try {
			if (!sections.loadSection(getSectionKey(), true)) {
				return;
			}
		} catch (InsufficientSectionAccessException e) {
			navigationExceptionOccured(observer);
			return;
		}
		sections.getSection(getSectionKey()).getNavigationController().navigateTo(this, observer);
	}
}
