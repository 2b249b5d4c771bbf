package calnolio.api.rest;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.api.rest.exceptions.ResourceNotAccessibleException;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.NamedElement;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_data.text.URIScheme;
import ln.base_data.text.VarChar;
import ln.base_data.uri.URI;
import ln.base_data.uri.URIAuthority;
import ln.base_data.uri.URIPath;
import ln.base_util.Castable;

/**
 * An element reachable by a path of segments from the root resource.
 */
public interface Resource extends NamedElement {

	/** What a requester wants to do with a resource. */
	enum AccessType {
		STRUCTURE_READ, STRUCTURE_WRITE, VALUE_READ, VALUE_WRITE
	}

	URIPathSegment getPathSegment();

	/** The parent, or null for the root. */
	Resource getParentResource();

	/** The path from the root; the root itself, and an element without its segment yet (read in a restore), have the empty path. */
	default URIPath getPath() {
		Resource parent = getParentResource();
		URIPathSegment segment = parent == null ? null : getPathSegment();
		return segment == null ? URIPath.NIL : parent.getPath().append(segment.stringValue());
	}

	/**
	 * Removes the model element behind the resource: the element it casts to, or the resource
	 * itself where it is the element.
	 *
	 * @throws IllegalStateException if no model element stands behind the resource
	 */
	default void delete() {
		Object element = this instanceof Castable ? ((Castable<?>) this).getCastedInstance() : this;
		if (!(element instanceof Identifiable)) {
			throw new IllegalStateException("no model element behind " + this);
		}
		((Identifiable) element).kill();
	}

	/** The URI naming the resource: its path in the "ln" scheme. */
	default URI getIdentifier() {
		return URI.valueOf(URIScheme.LN, URIAuthority.NIL, getPath(), VarChar.NIL, VarChar.NIL);
	}

	/** The data type of the resource's name; plain names unless the resource says otherwise. */
	default NameData.NameDataType getNameDataType() {
		return Name.TYPE;
	}

	/** Whether this element is reachable as a resource; elements that only look like one say no. */
	default boolean isResource() {
		return true;
	}

	default boolean hasStructureReadAccess() {
		return true;
	}

	default boolean hasStructureWriteAccess() {
		return hasStructureReadAccess();
	}

	default boolean hasValueReadAccess() {
		return hasStructureReadAccess();
	}

	default boolean hasValueWriteAccess() {
		return hasValueReadAccess() && hasStructureWriteAccess();
	}

	/** Throws if the current user may not access this resource in the given way. */
	default void checkAccess(AccessType accessType) throws ResourceException {
		boolean allowed;
		switch (accessType) {
			case STRUCTURE_READ:
				allowed = hasStructureReadAccess();
				break;
			case STRUCTURE_WRITE:
				allowed = hasStructureWriteAccess();
				break;
			case VALUE_READ:
				allowed = hasValueReadAccess();
				break;
			default:
				allowed = hasValueWriteAccess();
				break;
		}
		if (!allowed) {
			ResourceNotAccessibleException.throwNoAccessException(this);
		}
	}
}
