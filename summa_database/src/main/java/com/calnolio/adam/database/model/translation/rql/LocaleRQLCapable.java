/*
 * Wraps one UI language as a read-only REST resource below the locale manager held by SummaRoot.
 * The constructor fixes a path segment from the language and country codes, and the read handler
 * reports the language tag and name.
 */
package com.calnolio.adam.database.model.translation.rql;

import com.calnolio.adam.database.model.translation.rql._message._LocaleRQLCapable;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.summa.database.model.SummaRoot;

import ln.base_data.locale.LanguageTag;
import ln.base_data.other.Skin;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.StringUtil;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;

import org.jetbrains.annotations.NotNull;

public final class LocaleRQLCapable implements Resource {

	private final URIPathSegment pathSegment;
	private final LanguageTag languageTag;

	LocaleRQLCapable(@NotNull LanguageTag languageTag) {
		// Language code and country code are joined with no separator, so language "de" with
		// country "AT" gives "deAT", which the next line upper-cases to the segment "DEAT".
		String tag = languageTag.getLanguageCode().getLanguageCode() + languageTag.getCountryCode().getCountryCode();
		// A tag that StringUtil.isEmpty rejects becomes the fixed segment "NIL", so every locale
		// gets some segment value.
		String name = StringUtil.isEmpty(tag) ? "NIL" : tag.toUpperCase();
		this.pathSegment = URIPathSegment.valueOf(name);
		this.languageTag = languageTag;
	}

	public URIPathSegment getPathSegment() {
		return this.pathSegment;
	}

	public Resource getParentResource() {
		return SummaRoot.current().getLocaleRQLManager();
	}

	@Override
	public Name getName() {
		return this.languageTag.getName();
	}

	public Skin getSkin() {
		// The cast throws ClassCastException if the language tag's name is a Name that is not a
		// NameData.
		return Skin.valueOf((NameData) getName());
	}

	@Read
	public void read(_LocaleRQLCapable.Read read) {
		read.setLocaleKey(this.languageTag.getLanguageTag());
		read.setName(this.getName());
	}

	@Override
	public boolean hasStructureReadAccess() {
		return com.calnolio.permission.SecurityManager.current()
				.hasPermission(TranslationUtil.AT_LEAST_ONE_TRANSLATION_PERMISSION);
	}

	public boolean hasStructureWriteAccess() {
		// Always throws, so callers must not use this as a yes/no check.
		throw new IllegalStateException("snh: there are no write operations allowed for this resource: " + getClass());
	}

	LanguageTag getLanguageTag() {
		return languageTag;
	}

}
