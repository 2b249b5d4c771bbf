/*
 * Adds a model object ID to an OLAP element and builds on it: the ID attribute is the ID as text,
 * model edit events refresh the displayed name, and custom attributes are read from the object's
 * attribute values. Each of these reloads the object by ID through the current IdentifiableManager
 * instead of holding it.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.element;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.notification.IdentifiableEditEvent;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributeValueChangeEvent;
import com.calnolio.sarah.database.model.attribute.PersistentAttribute;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;
import com.calnolio.summa.database.model.biintegration.financialdimensions.IdentifiableDimensionSubset;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;

public abstract class LNOLAPIdentifiableElement extends LNOLAPElement {

	private final long objectID;
	
	protected LNOLAPIdentifiableElement(LNOLAPHierarchy hierarchy, long objectID, String key, String displayString) {
		super(hierarchy, key, displayString);
		this.objectID = objectID;
	}
	
	public long getObjectID() {
		return objectID;
	}
	
	@Override
	public String getObjectIDAttribute() {
		return Long.toString(getObjectID());
	}

	@Override
	public boolean modelChanged(ModelEvent event) {
		// Only identifiable edits and attribute value changes are handled; other events return
		// false without any lookup.
		if (event instanceof IdentifiableEditEvent ||
			(Object) event instanceof AttributeValueChangeEvent) {
			
			Identifiable i = IdentifiableManager.current().getIdentifiableThrowRuntimeException(getObjectID());
			// The new name is computed from the reloaded identifiable by the hierarchy's own model
			// object, which is cast to IdentifiableDimensionSubset.
			final String displayString =
					((IdentifiableDimensionSubset)IdentifiableManager.current().
							getIdentifiableThrowRuntimeException(getHierarchy().getObjectID())).
								getElementName(i);
			
			// Returns true only when the name actually changed, so an edit that leaves the display
			// string as it was reports no update.
			if (!propName().get().stringValue().equals(displayString)) {
				propName().set(Name.valueOf(displayString));
				return true;
			}
		}
		return false;
	}

	/** implements attribute retrieval */
	protected Attributable getAttributable() {
		Identifiable i = IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
						
		if (i instanceof Attributable) return (Attributable) i; 
		return null;
	}
	
	@Override
	protected String doGetAttribute(String key) {
		
		Attributable attributable = getAttributable();
		
		// if no attributable, no attributes
		if (attributable != null) {
			// get valid attributes for the attributables type
			List<PersistentAttribute> attributes = (List<PersistentAttribute>) (List) SummaRoot.current().getAttributeModel().getAllAttributesAssignedToAttributableDimension(attributable.getAttributableDimensionType());

			// Only attributes assigned to the attributable's dimension type are searched, so a key
			// is answered only if that type carries the attribute. This key match is
			// case-sensitive, unlike the container lookup in LNOLAPElement.getAttribute.
			for (PersistentAttribute attribute: attributes) {
				
				if (attribute.getKey().equals(key)) {
					Object val = SummaRoot.current().getAttributeValueModel().getAttributeValueForReporting(attributable, key);

					// A missing or empty value yields the attributable's name for model-locale
					// attributes and an empty string otherwise, never the not-defined marker.
					if (val == null || val.toString().length() == 0) {
						return attribute.isModelLocale() ? attributable.getNameAsString() : "";
					}
					
					// Data values are formatted for display through
					// DisplayDataFormatContextManager; any other value uses its toString.
					if (val instanceof Data) {
						return DisplayDataFormatContextManager.toDisplayString((Data)val);
					}
						
					return val.toString();
				}
			}
		}
		
		// attribute not found
		return NOT_DEFINED_ATTRIBUTE;		
	}

}
