package com.calnolio.lisa.application.viewconfig;

import java.util.Map;

import com.calnolio.lisa.applicationframe.favorites.Favorite;
import com.calnolio.lisa.applicationframe.favorites.FavoriteConfig;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;

/**
 * The view settings of a user that outlive a frame: favorites and the state of selection field
 * popups among others.
 */
public class UserViewConfig extends AbstractViewConfig {

	public static final String USER_FAVORITES = "userFavorites";
	public static final String HELP_TOPIC_CONTENT_CHANGE_REPORT_DATE = "helpTopicContentChangeReportDate";

	public UserViewConfig() {
	}

	@Override
	protected ViewConfig newInstanceForCreateCopy() {
		return new UserViewConfig();
	}

	@Override
	protected Map<String, Object> getPersistentDefaults() {
		Map<String, Object> defaults = super.getPersistentDefaults();
		defaults.put(USER_FAVORITES, new FavoriteConfig(new Favorite[0]));
		return defaults;
	}

	public FavoriteConfig getFavoriteConfig() {
		FavoriteConfig config = (FavoriteConfig) getProperty(USER_FAVORITES);
		return config == null ? new FavoriteConfig(new Favorite[0]) : config;
	}

	public void setFavoriteConfig(FavoriteConfig favoriteConfig) {
		setProperty(USER_FAVORITES, favoriteConfig);
	}

	/** The tab visibility of a selection field popup; null when none is stored. */
	@SuppressWarnings("unchecked")
	public TreeSelectionField.TabPopupProperties getTabProperties(String key) {
		Object stored = getProperty(key);
		return stored == null ? null : new TreeSelectionField.TabPopupProperties((Map<String, Object>) stored);
	}

	/** Stored in map form. */
	public void setTabProperties(String key, TreeSelectionField.TabPopupProperties properties) {
		setProperty(key, properties.getPropertiesMapToStore());
	}

	/** The day from which the report of content changes of help topics starts; today when none is stored. */
	@org.jetbrains.annotations.NotNull
	public ln.base_data.time.point.Date getHelpTopicContentChangeReportDate() {
		Object stored = getProperty(HELP_TOPIC_CONTENT_CHANGE_REPORT_DATE);
		return stored instanceof ln.base_data.time.point.Date ? (ln.base_data.time.point.Date) stored : ln.base_data.time.point.Date.today();
	}

	public void setHelpTopicContentChangeReportDate(@org.jetbrains.annotations.Nullable ln.base_data.time.point.Date date) {
		setProperty(HELP_TOPIC_CONTENT_CHANGE_REPORT_DATE, date);
	}
}
