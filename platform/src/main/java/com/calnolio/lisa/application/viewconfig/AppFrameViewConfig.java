package com.calnolio.lisa.application.viewconfig;

import java.util.List;
import java.util.Map;

import com.calnolio.lisa.util.print.ScalablePrintProperties;

/**
 * The view settings of an application frame, handed on to the sections it opens: the layout of
 * the navigator, per-section properties, print settings and dialog bounds.
 */
public interface AppFrameViewConfig extends ViewConfig {

	int getNavigatorDetailDividerLocation();

	void setNavigatorDetailDividerLocation(int value);

	int getNavigatorDividerLocation();

	void setNavigatorDividerLocation(int value);

	void setNavigatorDetailsVisibility(boolean value);

	boolean isNavigatorDetailVisible();

	void setNavigatorVisible(boolean value);

	boolean isNavigatorVisible();

	void setNavigatorFixed(boolean value);

	boolean isNavigatorFixed();

	void setSectionProperties(String section, Map properties);

	Map<String, Object> getSectionProperties(String sectionKey);

	ScalablePrintProperties getScalablePrintProperties(String groupName);

	void setScalablePrintProperties(String groupName, ScalablePrintProperties properties);

	DialogBoundsConfig getDialogBoundConfig();

	/** The property under which {@link #saveUILanguageAndFormattingOnUser()} keeps the language and formats. */
	String UI_LANGUAGE_AND_FORMATTING_PROPERTY = "uiLanguageAndFormatting";

	/**
	 * Keeps the user's current interface language and formats in these settings, which are stored
	 * for the user; the formats are part of the interface locale.
	 */
	default void saveUILanguageAndFormattingOnUser() {
		setProperty(UI_LANGUAGE_AND_FORMATTING_PROPERTY,
				new com.calnolio.lisa.locale.uilangueandformatting.ApplicationConfigUILanguageAndFormattingHolder(
						com.calnolio.lisa.locale.UILocaleManager.getUILocale()));
	}

	void setHelpTopicSelectedLanguageKeys(Long topicId, List<String> languages);

	List<String> getHelpTopicSelectedLanguageKeys(Long topicId);
}
