package com.calnolio.lisa.application.viewconfig;

import java.util.List;
import java.util.Map;

import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.locale.UINegativeNumberFormatWrapper;
import com.calnolio.lisa.util.print.ScalablePrintProperties;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.user.database.model.User;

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

	/**
	 * Stores the user's current interface language and formats on the user at the server, under the
	 * keys the user keeps them by; the client puts them in force at the user's next login.
	 */
	default void saveUILanguageAndFormattingOnUser() {
		ln.base_locale.UINumberFormat numberFormat = UILocaleManager.getUINumberFormat();
		ServletAccess.get(UserServlet.class).updateUILanguageAndFormatting(Map.of(
				User.UI_LANGUAGE_KEY, UILocaleManager.getUILocale().getUILanguageTag(),
				User.UI_DATE_FORMAT_KEY, UILocaleManager.getUIDateFormat(),
				User.UI_NUMBER_FORMAT_KEY, numberFormat,
				User.UI_NEGATIVE_NUMBER_FORMAT_KEY, new UINegativeNumberFormatWrapper(UILocaleManager.getUINegativeNumberFormat(), numberFormat)));
	}

	void setHelpTopicSelectedLanguageKeys(Long topicId, List<String> languages);

	List<String> getHelpTopicSelectedLanguageKeys(Long topicId);
}
