package com.calnolio.lisa.locale;

import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * The name of a section: a translatable name, or the key of the section (e.g. its class name),
 * which is then shown by its last part.
 */
public class UILocaleNameSupport implements DefaultExplorerDetailSectionNameSupport {

	private final String sectionKey;
	private final Data<?> sectionName;

	public UILocaleNameSupport(@NotNull Data<?> sectionName) {
		this.sectionName = sectionName;
		this.sectionKey = DisplayDataFormatContextManager.toDisplayString(sectionName);
	}

	public UILocaleNameSupport(@NotNull String sectionKey) {
		this.sectionKey = sectionKey;
		this.sectionName = UIName.GLOBAL(sectionKey.substring(sectionKey.lastIndexOf('.') + 1));
	}

	@Override
	@NotNull
	public Data getSectionName() {
		return sectionName;
	}

	@Override
	@NotNull
	public String getSectionKey() {
		return sectionKey;
	}
}
