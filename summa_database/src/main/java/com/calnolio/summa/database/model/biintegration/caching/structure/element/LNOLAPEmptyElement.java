/*
 * Represents an empty dimension as a single fixed element. Its key and OID attribute are
 * "EMPTY_DIMENSION" and its object ID is -1; it has no parent and no children. It ignores model
 * events and reports every custom attribute as not defined.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.element;

import com.calnolio.binding.collection.list.W_ObservableList;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;

import ln.base_binding.object.ObservableObject;
import ln.base_binding.object.SimpleObject;

public class LNOLAPEmptyElement extends LNOLAPElement {

	private final ObservableObject<LNOLAPElement> parent = new SimpleObject<LNOLAPElement>(null);
	/**
	 * The after-change listener throws, so any change made to this list raises an
	 * IllegalStateException.
	 */
	private final W_ObservableList<LNOLAPElement> children = W_ObservableList.<LNOLAPElement>of()
			.onAfterChange((list, change, fromIndex, toIndex, oldElement, newElement) -> {
				throw new IllegalStateException("no change for empty element");
			});
	
	public LNOLAPEmptyElement(LNOLAPHierarchy hierarchy) {
		super(hierarchy, "EMPTY_DIMENSION", "empty dimension");		
	}
	
	@Override
	public String getType() {
		return "no type";
	}

	@Override
	public String getIconID() {
		return null;
	}
	
	@Override
	public String getObjectIDAttribute() {
		return "EMPTY_DIMENSION";
	}
	
	@Override
	public String getRowFormatID() {
		return Integer.toString(Resources.FORMAT_CONTENT_BLUE);
	}
	
	@Override
	public ObservableObject<LNOLAPElement> propParent() {
		return parent;
	}

	@Override
	public W_ObservableList<LNOLAPElement> propChildren() {
		return children;
	}
	
	public long getObjectID() {
		return -1;
	}

	@Override
	public boolean modelChanged(ModelEvent event) {
		// Always false, so the element's name never updates from model events.
		return false;
	}

	@Override
	protected String doGetAttribute(String key) {
		return NOT_DEFINED_ATTRIBUTE;
	}

}
