/*
 * Defines the contract for a persistent dimension attribute: its name, key, XML form, copying, and
 * listener registration that decides when an element is removed.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.summa.shared.biintegration.DimensionAttributeContainer;

import ln.base_data.text.NameData;
import ln.imdb.Persistent;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * This interface serves as the base type for all dimension attributes
 */
@Persistent
public interface FinancialDimensionAttribute {

	/**
	 * The annotation requires a non-null name.
	 */
	@NotNull
	public NameData getName();

	/**
	 * DefaultHierarchyCreator passes this key on when it derives element IDs for duplicate checks.
	 */
	public String getKey();

	public boolean isAllowedAsElementName();

	public DimensionAttributeContainer createContainer();

	public void register(ListenerRegistrationHelper helper);

	public boolean shouldRemove(PersistentListenerSubject element);

	public LNElement getXMLElement(String xmlTagName);

	public FinancialDimensionAttribute createCopy();
}
