package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.TranslationFilterType;

/**
 * Filter criteria for translation rows, adding the empty-translation and approved-help-topic flags
 * and a filter type.
 */
interface TranslationFilterSpec extends TranslationFilter {

	/**
	 * @return <code>true</code> if only rows with empty tranlsations should pass the filter
	 */
	boolean onlyEmptyTranslations();

	/**
	 * @return <code>true</code> if only rows which have approved helptopics should pass the filter
	 */
	boolean onlyApprovedHelpTopics();

	/**
	 * @return the filter type
	 */
	TranslationFilterType getFilterType();
}
