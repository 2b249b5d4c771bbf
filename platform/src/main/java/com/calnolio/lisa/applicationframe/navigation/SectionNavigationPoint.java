package com.calnolio.lisa.applicationframe.navigation;

import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.section.Section;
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

	/** Makes the section current, then lets its navigation controller show this point. */
	@Override
	protected void navigate(UIContext context, NavigationObserver observer) {
		SectionManager sections = context.getUiContainer().getSectionManager();
		Section section = sections.getSection(getSectionKey());
		if (section == null) {
			navigationExceptionOccured(observer);
			return;
		}
		sections.setCurrentSection(section);
		section.getNavigationController().navigateTo(this, observer);
	}
}
