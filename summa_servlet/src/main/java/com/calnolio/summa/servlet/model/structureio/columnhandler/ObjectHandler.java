package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for handlers that look up and hold a persistent object of a workspace.
 *
 * @param <T> the type of represented persistence-enabled objects
 */
public abstract class ObjectHandler<T extends Identifiable> {
	/**
	 * A dimension equal to this value selects the exact name match over all identifiables instead
	 * of an attribute lookup; the comparison is case-sensitive.
	 */
	static final String NAME_COLUMN = "name";
	/** 
	 * Names of additional columns for output.
	 */
    protected final Set<String> additionalColumnsForOutput;
	
	/**
	 * Stays null until loadIdentifiable or setElement assigns it, and loadIdentifiable can store
	 * null when logging is off.
	 */
	private T element;

	/**
	 * Defined possible permission settings for the scope of permission verification of the target object.
     */
	public enum PermissionCheckType {
		/** Verifies that the target object may be modified. */
		WRITE,
		/** Checks that the target object is readable. */
		READ,
		NONE,
		ACCESS
	}

	/**
	 * Creates an object handler.
	 *
	 * @param additionalColumnsForOutput additional columns to include in the output
	 */
	protected ObjectHandler(Set<String> additionalColumnsForOutput) {
        // Copies the set, so later changes to the caller's set do not reach this handler; a null
        // argument throws a NullPointerException here.
        this.additionalColumnsForOutput = new HashSet<>(additionalColumnsForOutput);
	}

    /**
     * Returns the managed persistent object.
     *
     * @return the element
     */
	public T getElement() {
		return element;
	}

	/**
	 * Sets the managed persistent object.
     *
	 * @param element the element to set
	 */
	void setElement(T element) {
		this.element = element;
	}

	/**
	 * Looks the given identifier up in the database and stores the found element in the handler.
	 *
	 * @param dimension  the dimension to look up in
	 * @param identifier the identifier to look up
	 * @throws LNActionException if the object couldn't be found or some other problem occurs.
	 */
	public void loadIdentifiable(String dimension, String identifier, final PermissionCheckType permissionCheckType,
			AttributableCache attributableClassifications, boolean logAccessAndDataErrors) throws LNActionException {
		// Fetch the element to find the managed object
		// Store the managed element in the handler
		if (logAccessAndDataErrors) {
			// This path turns a null lookup result into an LNActionException; the other path can
			// store null, for example when no name matches or the identifier is null.
			element = searchIdentifiableThrowException(dimension, identifier, permissionCheckType,
					attributableClassifications);
		} else {
			element = findIdentifiable(dimension, identifier, permissionCheckType, attributableClassifications);
		}
	}

	/**
	 * Queries the session for an object with the given identifier in the given column and throws an exception if
	 * the object cannot be found <strong>for you</strong>.
	 *
	 * @return the object, which can be assumed to be accessible according to the permission check requirements
	 * @throws LNActionException when permission requirements were not fulfilled, or something went wrong
	 */
	@NotNull
	public T searchIdentifiableThrowException(@Nullable String dimension, String columnContent,
			PermissionCheckType permissionCheckType, AttributableCache attributableCache) throws LNActionException {
		// Delegates with a condition that accepts every object.
		return searchIdentifiableThrowException(dimension, columnContent, permissionCheckType, attributableCache, i -> true);
	}

	/**
	 * Queries the session for an object with the given identifier in the given column and throws an exception if
	 * the object cannot be found <strong>for you</strong>.
	 *
	 * @return the object, which can be assumed to be accessible according to the permission check requirements
	 * @throws LNActionException when permission requirements were not fulfilled, or something went wrong
	 */
	@NotNull
	public T searchIdentifiableThrowException(@Nullable String dimension, String columnContent,
			PermissionCheckType permissionCheckType, AttributableCache attributableCache, Predicate<T> condition)
			throws LNActionException {
		// Null here comes from a name lookup with no match or an attribute lookup with a null
		// identifier; both are reported as not found below.
		Identifiable element = findIdentifiableMatching(dimension, columnContent, permissionCheckType, attributableCache, condition);

		if (element != null) {
			return (T) element;
		} else if (!StringUtil.isEmpty(dimension) && !Util.equals(dimension, "oid")) {
			throw LNActionException.createInternalError(
					UIText.textDE("Es konnte f\u00fcr den Arbeitsbereich '%1' kein Objekt mit dem Attribut '%2' und der ID '%3' gefunden werden!")
							.param("%1", getWorkspaceName()).param("%2", Text.safeValueOf(dimension)).param("%3", Text.safeValueOf(columnContent)).build());
		} else {
			throw LNActionException.createInternalError(
					UIText.textDE("Es konnte f\u00fcr den Arbeitsbereich '%1' kein Objekt mit der ID '%2' gefunden werden!")
					.param("%1", getWorkspaceName()).param("%2", Text.safeValueOf(columnContent)).build());
		}
	}

	/**
	 * Returns the handler's own copy, so changes made through it are visible to this handler.
	 */
	public Set<String> getAdditionalColumnsForOutput() {
		return additionalColumnsForOutput;
	}

	/**
	 * Human-readable workspace name, used for output in exceptions. 
	 *
	 * @return the workspace name
	 */
	@NotNull
	public abstract Data getWorkspaceName();
    boolean hasElement() {
		return element != null;
	}

	/**
	 * Fetches the identifiable based on the given oid.
	 *
	 * @param id the identifier of the identifiable
	 * @return the identifiable
	 * @throws LNActionException if the identifier cannot be interpreted as oid or the oid does not exist
	 */
	static Identifiable getIdentifiableByOid(String id) throws LNActionException {
		try {
			// Only plain decimal longs parse: "42" gives 42, while " 42", "4.2" or null raise
			// NumberFormatException.
			long oid = Long.parseLong(id);

			return IdentifiableManager.current().getIdentifiable(oid);
		} catch (NumberFormatException e) {
			throw LNActionException.createInternalError(
					UIText.textDE("Die ID '%1' l\u00e4sst sich nicht als oid interpretieren!")
							.param("%1", Text.safeValueOf(id)).build(), e);
		} catch (IdentifiableNotFoundException e) {
			throw LNActionException.createInternalError(
					UIText.textDE("Es existiert kein Objekt mit der oid '%1'").param("%1", Text.safeValueOf(id)).build(), e);
		}
	}

	/**
	 * Fetches the identifiable based on the given column and identifier.
	 *
	 * @param dimension  header of the column
	 * @param identifier content of the column
	 * @return the identifiable
	 * @throws LNActionException if the object cannot be found or permission requirements were not fulfilled
	 */
	final T findIdentifiable(@Nullable String dimension, String identifier, PermissionCheckType permissionCheckType,
			AttributableCache attributableCache) throws LNActionException {
		return findIdentifiableMatching(dimension, identifier, permissionCheckType, attributableCache, i -> true);
	}

	/**
	 * Fetches the identifiable based on the given column and identifier.
	 *
	 * @param dimension      header of the column
	 * @param identifier     content of the column
	 * @param condition      any condition that the found object has to fulfill; usually used to check for appropriate
	 *                       object types
	 * @return the identifiable
	 * @throws LNActionException if the object cannot be found or permission requirements were not fulfilled
	 */
	final T findIdentifiableMatching(@Nullable String dimension, String identifier, PermissionCheckType permissionCheckType,
			AttributableCache attributableCache, Predicate<T> condition) throws LNActionException {
		// Routing rule: null, empty or "oid" means the identifier is an oid, "name" means a name
		// match, and any other value is an attribute key.
		if (!StringUtil.isEmpty(dimension) && !dimension.equals("oid")) {
			if (Util.equals(dimension, NAME_COLUMN)) {
				return checkAccessibility(findIdentifiableByName(identifier, condition, permissionCheckType),
						permissionCheckType);
			}
			
			return findIdentifiableByAttribute(dimension, identifier, condition, permissionCheckType, attributableCache);			
		} else {
			// The permission check runs before the condition, so an inaccessible object fails on
			// permissions even if it would not match.
			T element = checkAccessibility(getIdentifiableByOid(identifier), permissionCheckType);
			if (condition.test(element)) {
				return element;
			}
			
			throw LNActionException.createInternalError(
					UIText.textDE("Es existiert kein Objekt mit der oid '%1', das die angegebene Bedingung erf\u00fcllt!")
							.param("%1", Text.safeValueOf(identifier)).build());
		} //end-if
	}

	protected abstract T checkAccessibility(Identifiable element, boolean writeAccess) throws LNActionException;

	protected abstract T checkAccessibility(Identifiable element, PermissionCheckType rwAccess) throws LNActionException;

	/**
	 * Returns the first attribute of this dimension type whose key equals the dimension, or null
	 * if none does.
	 */
	protected final PersistentAttribute getPersistentAttribute(String dimension) {
		PersistentAttribute attributable = null;
		List<PersistentAttribute> attributes =
				SummaRoot.current().getAttributeModel().getAllAttributesAssignedToAttributableDimension(getAttributableDimensionType());
		for (PersistentAttribute attribute : attributes) {
			if (Util.equals(attribute.getKey(), dimension)) {
				attributable = attribute;
				break;
			}
		}
		return attributable;
	}
	
	protected abstract boolean supportsAttributables();

	protected abstract Iterator<? extends Identifiable> getAllIdentifiables();

	protected abstract AttributableDimensionType getAttributableDimensionType();

	public abstract long getWorkspaceOID();

	public abstract String getCategory();

    /**
     * Each name match is permission-checked before the condition is tested, so an inaccessible
     * non-matching element can still abort the search. Returns null when nothing matches, and
     * throws when two or more matches pass the condition.
     */
    private Identifiable findIdentifiableByName(String columnContent, Predicate<T> condition, PermissionCheckType permissionCheckType) throws LNActionException {
		Iterator<? extends Identifiable> it = getAllIdentifiables();
		Identifiable result = null;
		while (it.hasNext()) {
			Identifiable element = it.next();
			if (Util.equals(element.getNameAsString(), columnContent)) {
				// Check permissions.
				element = checkAccessibility(element, permissionCheckType);

				// The cast is unchecked; the condition receives the object returned by
				// checkAccessibility.
				if (condition.test((T) element)) {
					if (result == null) {
						result = element;
					} else {
						throw LNActionException.createInternalError(
								UIText.textDE("Es wurden mehrere Elemente mit dem Namen '%1' gefunden!")
										.param("%1", Name.safeValueOf(columnContent)).build());
					}
				}
			}
		} //end-while

		return result;
	}

	private T findIdentifiableByAttribute(String dimension, String identifier, Predicate<T> condition, PermissionCheckType permissionCheckType,
			AttributableCache attributableCache) throws LNActionException {
		// This runs before the null check, so a handler without attributables rejects an attribute
		// dimension even when the identifier is null.
		if (!supportsAttributables()) {
			throw LNActionException.createInternalError(
					UIText.textDE("Das Attribut '%1' ist dem Arbeitsbereich '%2' nicht zugeordnet!")
							.param("%1", Text.safeValueOf(dimension)).param("%2", getWorkspaceName()).build());
		}
		
		// Returns null without building the cache; the throwing search turns this into a not-found
		// error.
		if (identifier == null) {
			return null;
		}
		
		PersistentAttribute attribute = getPersistentAttribute(dimension);
		if (attribute == null) {
			throw LNActionException.createInternalError(
					UIText.textDE("Das Attribut '%1' ist dem Arbeitsbereich '%2' nicht zugeordnet!")
							.param("%1", Text.safeValueOf(dimension)).param("%2", getWorkspaceName()).build());
		}
		// The cache is populated for this workspace and attribute before the lookup; how often
		// work is repeated depends on AttributableCache.
		attributableCache.buildCache(getWorkspaceOID(), attribute, getAllIdentifiables());
		T attributable = checkAccessibility(attributableCache
				.getAttributable(getWorkspaceOID(), dimension, identifier), permissionCheckType);

		if (condition.test(attributable)) {
			return attributable;
		}
		
		throw LNActionException.createInternalError(
				UITextBlock.textDE("Es existiert kein Objekt mit dem Attribut '%1' und dem Attributwert '%2', das die angegebene Bedingung erf\u00fcllt!")
						.param("%1", Text.safeValueOf(dimension)).param("%2", Text.safeValueOf(identifier)).build());
	}
}
