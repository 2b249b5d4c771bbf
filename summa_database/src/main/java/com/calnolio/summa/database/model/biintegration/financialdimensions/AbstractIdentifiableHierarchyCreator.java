/*
 * Builds element IDs for OLAP hierarchies from identifiable objects held in a dimension subset.
 * Subclasses supply the key type and getObjectID, createElementID picks the ID source by name, and
 * validateElementConfiguration returns a key-to-ID map that the subset stores.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractIdentifiableHierarchyCreator<T_KEY_TYPE, K extends Identifiable, T extends IdentifiableDimensionSubset<K, T_KEY_TYPE>, T1 extends LNOLAPHierarchy>
		implements HierarchyCreator<T1> {

	protected final T	dimensionSubset;

	protected AbstractIdentifiableHierarchyCreator(T set) {
		dimensionSubset = set;
	}

	public abstract Map<T_KEY_TYPE, String> validateElementConfiguration(List<PersistentElementConfiguration<K>> elements);

	/**
	 * Chooses the ID by idSource: "OID" uses the subclass key, "name" uses the object's name, and
	 * any other value is treated as an attribute name whose value is read from the attribute
	 * model.
	 */
	protected String createElementID(Identifiable identifiable, @Nullable Identifiable parent, String idSource) {
		String id = null;
		if (idSource.equals("OID")) {
			id = getObjectID(identifiable, parent).toString();
		} else if (idSource.equals("name")) {
			id = identifiable.getNameAsString();
		} else {
			/*
			 * id source belongs to the attributes
			 */
			if (identifiable instanceof Attributable) {
				Attributable attributable = (Attributable) identifiable;
				Object attributeValue = SummaRoot.current().getAttributeValueModel().getAttributeValue(attributable, idSource);

				// A missing attribute value falls back to the name, so an element whose attribute
				// is unset still gets an ID.
				id = attributeValue != null ? attributeValue.toString() : identifiable.getNameAsString();
			} else {
				throw new IllegalStateException("snh: element not of type attributable!");
			}
		}
		return id;
	}

	abstract T_KEY_TYPE getObjectID(Identifiable identifiable, Identifiable parent);
}
