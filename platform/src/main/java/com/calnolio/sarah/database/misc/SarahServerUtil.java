/*
 * Converts between identifiables and their views, object IDs, comma-separated ID strings and XML
 * OID lists, and checks the installed licence for modules. IDs are turned back into identifiables
 * through getIdentifiableThrowRuntimeException of the current IdentifiableManager. The string and
 * XML forms come in pairs: getCommaSeparatedOIDString writes what the two comma-separated readers
 * parse, and addIdentifiableOIDsToLNElement writes what getIdentifiablesFromXmlReader reads. Casts
 * to the type parameters are unchecked, so a wrong element type shows up only where a caller uses
 * the result.
 */
package com.calnolio.sarah.database.misc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.sarah.server.license.LicenseController;

import ln.xml.LNElement;
import ln.xml.XMLReader;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers of the server model: between identifiables and their views or object IDs, and licence
 * checks.
 */
public final class SarahServerUtil {

	/**
	 * Writer and reader share these names: each ID is an OID child carrying an oid attribute.
	 */
	private static final String OID_ELEMENT = "OID";
	private static final String OID_ATTRIBUTE = "oid";

	private SarahServerUtil() {
	}

	/** Whether the installed licence has every one of the modules. */
	public static boolean allLicensesMatch(@NotNull Collection<LicenseModule> modules) {
		// containsAll is true for an empty collection, so asking for no modules always passes.
		return LicenseController.getInstance().getLicense().getLicenseModules().containsAll(modules);
	}

	/** The identifiable the view stands for; null for a null view. */
	@SuppressWarnings("unchecked")
	@Nullable
	public static <T extends Identifiable> T getIdentifiableOrNull(@Nullable IdentifiableView view) {
		// The cast is unchecked; a class that does not fit T fails only at the caller's
		// assignment.
		return view == null ? null : (T) IdentifiableManager.current().getIdentifiableThrowRuntimeException(view.getObjectID());
	}

	/** The view of the identifiable; null for a null identifiable. */
	@SuppressWarnings("unchecked")
	@Nullable
	public static <V extends IdentifiableView> V createIdentifiableViewOrNull(@Nullable Identifiable identifiable) {
		return identifiable == null ? null : (V) identifiable.createIdentifiableView();
	}

	/** The identifiables the views stand for, in their order. */
	@NotNull
	public static <T extends Identifiable> ArrayList<T> convertToIdentifiablesArrayList(@NotNull List<? extends IdentifiableView> views) {
		ArrayList<T> identifiables = new ArrayList<>(views.size());
		for (IdentifiableView view : views) {
			// A null view yields a null element, so the result keeps the input's size and
			// positions.
			identifiables.add(getIdentifiableOrNull(view));
		}
		return identifiables;
	}

	/**
	 * The views in the collection's iteration order, each made afresh by createIdentifiableView.
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	public static <V extends IdentifiableView> ArrayList<V> convertToIdentifiableViewArrayList(
			@NotNull Collection<? extends Identifiable> identifiables) {
		ArrayList<V> views = new ArrayList<>(identifiables.size());
		for (Identifiable identifiable : identifiables) {
			views.add((V) identifiable.createIdentifiableView());
		}
		return views;
	}

	@SuppressWarnings("unchecked")
	@NotNull
	public static <V extends IdentifiableView> Set<V> convertToIdentifiableViewSet(
			@NotNull Collection<? extends Identifiable> identifiables) {
		// LinkedHashSet keeps first-seen order and drops views equal to an earlier one, so the set
		// may be smaller than the input.
		Set<V> views = new LinkedHashSet<>();
		for (Identifiable identifiable : identifiables) {
			views.add((V) identifiable.createIdentifiableView());
		}
		return views;
	}

	/**
	 * The object IDs in iteration order; duplicates are kept.
	 */
	@NotNull
	public static List<Long> getOIDs(@NotNull Collection<? extends Identifiable> identifiables) {
		List<Long> oids = new ArrayList<>(identifiables.size());
		for (Identifiable identifiable : identifiables) {
			oids.add(identifiable.getObjectID());
		}
		return oids;
	}

	@NotNull
	public static Set<Long> getOIDSet(@NotNull Collection<? extends Identifiable> identifiables) {
		// Duplicates drop while order stays: IDs 3, 5, 3 give {3, 5}.
		return new LinkedHashSet<>(getOIDs(identifiables));
	}

	/** The object IDs joined by commas, e.g. "12,15,7". */
	@NotNull
	public static String getCommaSeparatedOIDString(@NotNull Collection<? extends Identifiable> identifiables) {
		// An empty collection gives an empty string.
		StringJoiner joiner = new StringJoiner(",");
		for (Identifiable identifiable : identifiables) {
			joiner.add(Long.toString(identifiable.getObjectID()));
		}
		return joiner.toString();
	}

	/** The object IDs of a string made by getCommaSeparatedOIDString, in order; "" gives none. */
	@NotNull
	public static List<Long> getOIDListFromCommaSeparatedOIDString(@Nullable String text) {
		List<Long> oids = new ArrayList<>();
		if (text == null) {
			return oids;
		}
		// split drops trailing empty parts and blank parts are skipped, so " 12, ,7," gives [12,
		// 7]; a non-numeric part makes Long.parseLong throw NumberFormatException.
		for (String part : text.split(",")) {
			if (!part.trim().isEmpty()) {
				oids.add(Long.parseLong(part.trim()));
			}
		}
		return oids;
	}

	/**
	 * Resolves each parsed ID in string order; null or blank text gives an empty list.
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	public static <T extends Identifiable> List<T> getIdentifiableListFromCommaSeparatedOIDString(@Nullable String text) {
		List<T> result = new ArrayList<>();
		for (Long oid : getOIDListFromCommaSeparatedOIDString(text)) {
			result.add((T) IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid));
		}
		return result;
	}

	/** Adds a child named tagName that lists the object IDs of the identifiables. */
	public static void addIdentifiableOIDsToLNElement(@NotNull LNElement parent,
			@NotNull Collection<? extends Identifiable> identifiables, @NotNull String tagName) {
		// IDs 4 and 9 give a tagName element with two OID children, oid="4" and oid="9", in
		// iteration order.
		LNElement list = new LNElement(tagName);
		for (Identifiable identifiable : identifiables) {
			list.addChild(new LNElement(OID_ELEMENT).setAttribute(OID_ATTRIBUTE, XMLUtil.toString(identifiable.getObjectID())));
		}
		parent.addChild(list);
	}

	/** Reads the next element, written by addIdentifiableOIDsToLNElement, into the list. */
	@SuppressWarnings("unchecked")
	public static <T> void getIdentifiablesFromXmlReader(@NotNull Collection<T> target, @NotNull String tagName,
			@NotNull XMLReader reader) {
		// Takes the whole next element, validated by tagName, so the reader must stand just before
		// a list written under the same tag name.
		LNElement list = reader.getCompleteNextAndValidateByName(tagName);
		for (LNElement oid : list.getChildren(OID_ELEMENT)) {
			// Adds to the target without clearing it, so earlier contents stay ahead of the read
			// ones.
			target.add((T) IdentifiableManager.current().getIdentifiableThrowRuntimeException(XMLUtil.getLong(oid, OID_ATTRIBUTE)));
		}
	}
}
