/*
 * Wraps a section navigation point for financial views in an internal URL, either parsed from an
 * existing URL or built from a section key and name. readFromURL and isFinancialNavigationURL
 * accept two spellings of the type and of the section key. URLs built here always use the short
 * ones, so they read back through readFromURL. Equality and hash code combine the URL with the
 * superclass's values.
 */
package com.calnolio.summa.shared;

import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationObserver;
import com.calnolio.lisa.applicationframe.navigation.SectionNavigationPoint;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/** a navigation point for views in the lisa financial nav structure */
public class FinancialNavigationPoint extends SectionNavigationPoint {

	private static final String FIN_TYPE = "fin";
	private static final String NAME_KEY = "name";
	private static final String SECTION_KEY_SHORT = "sK";
	private static final String FINANCIAL_TYPE = "financial";
	private static final String SECTION_KEY = "sectionKey";

	private InternalURL internalURL;
	@SuppressWarnings("FieldCanBeLocal")
	private boolean navigationAllowed = true;

	public static FinancialNavigationPoint readFromURL(InternalURL internalURL) {
		// The short section key wins when both keys are present; without it, the long key is read.
		if(!internalURL.containsKey(SECTION_KEY_SHORT)) {
			// the long section key
			return new FinancialNavigationPoint(internalURL, internalURL.getString(SECTION_KEY));
		}

		// the "short" version
		return new FinancialNavigationPoint(internalURL, internalURL.getString(SECTION_KEY_SHORT));
	}

	public static boolean isFinancialNavigationURL(InternalURL internalURL) {
		String type = internalURL.getType();
		return (Util.equals(type, FIN_TYPE) ||
				Util.equals(type, FINANCIAL_TYPE));
	}

	private FinancialNavigationPoint(final InternalURL financialURL, final String sectionKey) {
		// The name is parsed from the URL's name entry, and the URL is kept as given rather than
		// rebuilt.
		super(sectionKey, (NameData) Name.safeValueOf(financialURL.getString(NAME_KEY)));
		internalURL = financialURL;
	}

	public FinancialNavigationPoint(final String sectionKey, final @NotNull NameData name) {
		super(sectionKey, name);
		// The URL is created from the name's display string, then tagged with the short type, the
		// name and the short section key.
		this.internalURL = InternalURL.create(DisplayDataFormatContextManager.toDisplayString(name));
		this.internalURL.putType(FIN_TYPE);
		this.internalURL.put(NAME_KEY, DisplayDataFormatContextManager.toDisplayString(getName()));
		this.internalURL.put(SECTION_KEY_SHORT, getSectionKey());
	}

	public FinancialNavigationPoint(String sectionKey, @NotNull NameData name, boolean navigationAllowed) {
		this(sectionKey, name);
		// The flag defaults to true through its field initialiser; only this constructor can turn
		// navigation off.
		this.navigationAllowed = navigationAllowed;
	}

	public InternalURL getInternalURL() {
		return internalURL;
	}

	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	public boolean equals(final Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		final FinancialNavigationPoint that = (FinancialNavigationPoint) o;

		// Two points with equal section data but different URLs are unequal; hashCode includes the
		// URL to stay consistent with this.
		return internalURL.equals(that.internalURL);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + internalURL.hashCode();
	}

	@Override
	protected void navigationExceptionOccured(NavigationObserver observer) {
		// When navigation is not allowed, the observer gets a denied exception for this point
		// instead of the superclass's handling.
		if (!navigationAllowed) {
			observer.navigationExceptionOccurred(NavigationException.denied(this));
		} else {
			super.navigationExceptionOccured(observer);
		}
	}
}
