package com.calnolio.sarah.database.model.xml;

import java.util.function.Function;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sets a reference of a restored object once all objects are restored: the object ID is read from
 * an attribute of the object's XML element now, and the referenced object is looked up and handed
 * to {@link #set} when the finalizer runs. A missing attribute sets null.
 *
 * @param <T> the object that holds the reference
 * @param <U> the kind of the referenced object
 */
public abstract class XMLImportIdentifiableSetter<T extends Identifiable, U extends Identifiable> implements XMLImportFinalizer.Finalizer {

	private final T target;
	private final Long objectID;
	private Function<Long, ? extends Identifiable> resolveOIDFunction;

	public XMLImportIdentifiableSetter(@NotNull T target, @NotNull LNElement element, @NotNull String attributeName) {
		this.target = target;
		this.objectID = XMLUtil.containsAttribute(element, attributeName) && XMLUtil.getLong(element, attributeName) != -1
				? XMLUtil.getLong(element, attributeName) : null;
	}

	/**
	 * A lookup tried before the usual one; where it gives null, the object ID is looked up as
	 * usual (through the legacy mapping of the restore).
	 */
	public void setResolveOIDFunction(@Nullable Function<Long, ? extends Identifiable> resolveOIDFunction) {
		this.resolveOIDFunction = resolveOIDFunction;
	}

	@NotNull
	public T getTarget() {
		return target;
	}

	/** The object ID read from the element, null where the element had none. */
	@Nullable
	public Long getObjectID() {
		return objectID;
	}

	protected abstract void set(T target, U value);

	@SuppressWarnings("unchecked")
	@Override
	public void execute() {
		U value = null;
		if (objectID != null) {
			Identifiable resolved = resolveOIDFunction == null ? null : resolveOIDFunction.apply(objectID);
			value = (U) (resolved != null ? resolved : XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(objectID));
		}
		set(target, value);
	}
}
