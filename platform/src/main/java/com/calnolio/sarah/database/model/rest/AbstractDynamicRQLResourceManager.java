package com.calnolio.sarah.database.model.rest;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import com.calnolio.identifiable.database.model.DomainIDManager;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.ModelRoot;

import ln.base_data.text.URIPathSegment;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.DefaultPersistentResource;
import calnolio.api.rest.Resource;
import calnolio.plaf.jre.service.res.operation.OperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A REST resource that manages the model elements of one kind (T). The manager has a fixed path
 * segment; its elements are addressed below it by their domain ID, written as a decimal number
 * (see {@link #encode(int)}).
 */
public abstract class AbstractDynamicRQLResourceManager<T> extends DefaultPersistentResource implements DefaultObjectGraphMember {

	private String pathSegment;
	private Resource parentResource;

	protected AbstractDynamicRQLResourceManager(@NotNull String pathSegment) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, 0, pathSegment, txn);
	}

	protected AbstractDynamicRQLResourceManager(LogConstructorElement element) {
		super(element);
	}

	protected AbstractDynamicRQLResourceManager(InstanceConstructorElement element) {
		super(element);
	}

	/** A name that tells the manager apart in logs and messages; by default the simple name of its class. */
	public String getIdentificationName() {
		return getClass().getSimpleName();
	}

	@Override
	public URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf((String) _ln_getChangeManager(Transaction.current()).getFieldValue(this, 0, Transaction.current()));
	}

	/** The resource the manager hangs below; the model (the root resource) unless one was set. */
	@Override
	public Resource getParentResource() {
		Resource parent = (Resource) _ln_getChangeManager(Transaction.current()).getFieldValue(this, 1, Transaction.current());
		return parent != null ? parent : ModelRoot.current();
	}

	public void setParentResource(@Nullable Resource parentResource) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, 1, parentResource, txn);
	}

	/** The path segment of the element with the given domain ID. */
	@NotNull
	public static String encode(int domainID) {
		return Integer.toString(domainID);
	}

	/**
	 * The domain ID in a path segment made by {@link #encode(int)}.
	 *
	 * @param resource the resource the segment was looked up in (for the message)
	 * @throws OperationException if the segment holds no domain ID
	 */
	public static int decode(@NotNull URIPathSegment segment, @Nullable Resource resource) throws OperationException {
		try {
			return Integer.parseInt(segment.toString());
		} catch (NumberFormatException e) {
			throw OperationException.invalidPathSegment(segment, resource);
		}
	}

	/**
	 * The element with the domain ID in the manager.
	 *
	 * @throws OperationException if the manager holds no such element
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public static <D extends DomainIdentifiable> D getRessource(@NotNull URIPathSegment segment, @Nullable Resource parent,
			@NotNull DomainIDManager<?> manager, int domainID) throws OperationException {
		try {
			return (D) manager.getDomainIdentifiable(domainID);
		} catch (DomainIDManager.DomainIdentifiableNotFoundException e) {
			throw OperationException.lookupFailed(segment, parent);
		}
	}

	/**
	 * The managed element (of the kind T) whose domain ID is in the segment.
	 *
	 * @throws OperationException if the segment holds no domain ID or no such element exists
	 */
	@SuppressWarnings("unchecked")
	@NotNull
	public T readResource(@NotNull URIPathSegment segment, @NotNull Resource resource) throws OperationException {
		int domainID = decode(segment, resource);
		Class<?> elementType = getElementType();
		for (Identifiable identifiable : IdentifiableManager.current().getAllIdentifiables()) {
			if (elementType.isInstance(identifiable) && identifiable instanceof DomainIdentifiable
					&& ((DomainIdentifiable) identifiable).getDomainID() == domainID) {
				return (T) identifiable;
			}
		}
		throw OperationException.lookupFailed(segment, resource);
	}

	/**
	 * The child resource named by the segment: by default the managed element with the domain ID in it.
	 *
	 * @throws OperationException if the segment holds no domain ID or no such element exists
	 */
	public Object getChild(@NotNull URIPathSegment segment) throws OperationException {
		return readResource(segment, this);
	}

	/**
	 * The managed elements by domain ID. The IDs are stored at the elements themselves, so the
	 * registry is rebuilt from them when first needed after a restart.
	 */
	private transient DomainIDManager<DomainIdentifiable> domainIDs;

	private synchronized DomainIDManager<DomainIdentifiable> getDomainIDs() {
		if (domainIDs == null) {
			DomainIDManager<DomainIdentifiable> manager = new DomainIDManager<>();
			Class<?> elementType = getElementType();
			for (Identifiable identifiable : IdentifiableManager.current().getAllIdentifiables()) {
				if (elementType.isInstance(identifiable) && identifiable instanceof DomainIdentifiable
						&& ((DomainIdentifiable) identifiable).getDomainID() > 0) {
					manager.registerDomainID((DomainIdentifiable) identifiable);
				}
			}
			domainIDs = manager;
		}
		return domainIDs;
	}

	/** A new domain ID, higher than all in use, under which the element is registered. */
	public int createDomainID(T element) {
		return getDomainIDs().createDomainID((DomainIdentifiable) element);
	}

	/** Registers the element under its present domain ID. */
	public void registerDomainID(T element) {
		getDomainIDs().registerDomainID((DomainIdentifiable) element);
	}

	public void removeDomainID(T element) {
		getDomainIDs().removeDomainID((DomainIdentifiable) element);
	}

	/** The class of the managed elements, from the type argument the subclass gives. */
	private Class<?> getElementType() {
		for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
			Type type = c.getGenericSuperclass();
			if (type instanceof ParameterizedType
					&& ((ParameterizedType) type).getRawType() == AbstractDynamicRQLResourceManager.class) {
				Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
				if (argument instanceof Class) {
					return (Class<?>) argument;
				}
				if (argument instanceof ParameterizedType) {
					return (Class<?>) ((ParameterizedType) argument).getRawType();
				}
			}
		}
		return Object.class;
	}

	@Override
	public String toString() {
		return getIdentificationName() + " " + getPathSegment();
	}

	@Override
	public int _ln_getFieldCount() {
		return 2;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0: return pathSegment;
			case 1: return parentResource;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0: pathSegment = (String) value; return;
			case 1: parentResource = (Resource) value; return;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0: return "pathSegment";
			case 1: return "parentResource";
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index == 0 || index == 1) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
