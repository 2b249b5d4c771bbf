/*
 * Base for OLAP elements in a hierarchy. It holds the fixed key, the observable name and ID
 * properties and the owning hierarchy, and leaves parent, children, reserved attribute values and
 * custom attribute lookup to subclasses. getAttribute is the entry point for attribute values: it
 * resolves the key against the dimension's attribute containers, then either dispatches a reserved
 * attribute to the matching getter or delegates to doGetAttribute.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.element;

import com.calnolio.binding.collection.list.W_ObservableList;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPIdentifiable;
import com.calnolio.summa.database.model.biintegration.caching.structure.ModelUpdateHandler;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;
import com.calnolio.summa.shared.biintegration.DimensionAttributeContainer;
import com.calnolio.summa.shared.biintegration.DimensionType;

import ln.base_binding.object.ObjectProperty;
import ln.base_binding.object.ObservableObject;
import ln.base_binding.object.SimpleObjectProperty;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

public abstract class LNOLAPElement implements LNOLAPIdentifiable, OLAPElement, ModelUpdateHandler {
	
	/** exposed attribute value returned for not defined attributes */
	public static final String NOT_DEFINED_ATTRIBUTE = "#NOT_DEFINED#";
	
	private final String key;
	private final ObjectProperty<Name> name;
	private final ObjectProperty<Text> id;
	private final LNOLAPHierarchy hierarchy;

	protected LNOLAPElement(LNOLAPHierarchy hierarchy, String key, String name) {		
		this.name = new SimpleObjectProperty<Name>(Name.valueOf(name));
		// The ID property is built from the key, so both carry the same text.
		id = new SimpleObjectProperty<Text>(Text.valueOf(key));
		this.key = key;
		this.hierarchy = hierarchy;
	}
	
	public abstract ObservableObject<? extends LNOLAPElement> propParent();
	public abstract W_ObservableList<LNOLAPElement> propChildren();
	
	public ObjectProperty<Name> propName() {
		return name;
	}
	
	public ObjectProperty<Text> propID() {
		return id;
	}
	
	/**
	 * The element type is not stored; it is read from the hierarchy's dimension on each call.
	 */
	public DimensionType getElementType() {
		return hierarchy.getDimension().getDimensionType();
	}	
	
	public String getElementKey() {
		return key;
	}
	
	public abstract String getType();
	public abstract String getIconID();		
	public abstract String getObjectIDAttribute();
	public abstract String getRowFormatID();
	
	public void kill() {
		// This only removes the element from its hierarchy. LNOLAPConsolidatableElement adds the
		// teardown of children and of the parent link around this call.
		hierarchy.removeElement(this);
	}
	
	public final String getAttribute(String key) {
		// A key that matches no container, or whose container is not reserved, falls through to
		// doGetAttribute with the key exactly as the caller gave it.
		DimensionAttributeContainer attr = findAttributeContainer(key);
		
		// handle reserved attributes
		if (attr != null && attr.isReservedAttribute()) {
			switch(attr.getReservedAttribute()) {
				case ICONID: return getIconID();
				case NAME : return propName().get().stringValue();
				case OID : return getObjectIDAttribute();
				case ROWFORMATID : return getRowFormatID();
				case TYPE : return getType();
				default: throw new IllegalStateException("snh: invalid attribute");
			}
		}
		
		// handle custom element attributes
		return doGetAttribute(key);
	}
	
	@Override
	public String getDescription() {
		return "NULL";
	}
		
	@Override
	public LNOLAPHierarchy getHierarchy() {
		return hierarchy;
	}
	
	protected abstract String doGetAttribute(String key);
	
	private DimensionAttributeContainer findAttributeContainer(String key) {
		// check in dimension attribute list
		for (DimensionAttributeContainer container:getHierarchy().getDimension().getAttributes()) {
			// Matching ignores case, so "Region" and "REGION" find the same container. The first
			// match in the dimension's list wins.
			if (container.getKey().equalsIgnoreCase(key)) return container;
		}
		return null;
	}
	
}
