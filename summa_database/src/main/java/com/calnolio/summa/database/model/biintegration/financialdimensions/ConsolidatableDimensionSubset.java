/*
 * Links the consolidation unit dimension to the database model by keeping a persistent map from
 * organisation element object IDs to changed element IDs. The hierarchy creator's validation
 * result replaces the map, which is saved as XML children, restored when loading, copied with the
 * subset and pruned of IDs whose objects no longer exist. The subset listens to the organisation
 * element facade and schedules a post-database access runner when children are added. Construction
 * from XML or from a copy, and panel data updates, notify listeners through fireListenerModified.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.shared.biintegration.DimensionType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.text.Name;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/** This Class implements the Summa Database Model - OLAP Model Link for the Consolidatable Dimension
 * 
 */
public class ConsolidatableDimensionSubset
		extends IdentifiableDimensionSubset<OrganisationElement, Long>
		implements PersistentPropertyChangeListener, DefaultObjectGraphMember {

	private static String					postDatabaseRunnerKey	= "CONSOLIDATABLE_DIMENSION_SUBSET_POST_DATABASE_RUNNER_KEY";
	private PersistentMap<Long, String>		objectIDToChangedElementIDMap;
	private static int						stateNone				= 0;
	private static int						stateSet				= 1;

	public ConsolidatableDimensionSubset(Name name) {
		super(name);
		objectIDToChangedElementIDMap = new PersistentHashMap<Long, String>();
	}

	public ConsolidatableDimensionSubset(LNElement element) {
		super(element);
		objectIDToChangedElementIDMap = new PersistentHashMap<Long, String>();
		loadElementMappings(element);
		// Listeners are notified only after the mappings are loaded, so they see the restored
		// state.
		fireListenerModified();
	}

	private ConsolidatableDimensionSubset(ConsolidatableDimensionSubset copySource) {
		super(copySource);
		objectIDToChangedElementIDMap = new PersistentHashMap<Long, String>();
		// Entries go into a new persistent map, so later changes to either subset do not affect
		// the other.
		for (Map.Entry<Long, String> entry : copySource.objectIDToChangedElementIDMap.entrySet()) {
			objectIDToChangedElementIDMap.put(entry.getKey(), entry.getValue());
		}
		fireListenerModified();
	}

	@Override
	public DimensionType getType() {
		return DimensionType.CONSOLIDATIONUNIT;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public ConsolidatableHierarchyCreator getHierarchyCreator() {
		return new ConsolidatableHierarchyCreator(this);
	}

	@Override
	public String getChangedElementID(Long key) {
		return objectIDToChangedElementIDMap.get(key);
	}

	@Override
	public FinancialDimensionSubset createCopy() {
		return new ConsolidatableDimensionSubset(this);
	}

	@Override
	public void setPanelData(Map<String, Object> data) {
		super.setPanelData(data);
		// Panel data changes are reported to listeners after the superclass has applied them.
		fireListenerModified();
	}

	@Override
	public void propertyChange(PersistentNotificationKey key, PropertyChangeEvent event) {
		// Only additions of children to an organisation element schedule the runner; removals and
		// other properties just pass to the superclass. The runner key includes the object ID, so
		// it is specific to this subset.
		if ("OrganisationElementFacade.property_children".equals(event.getPropertyName())) {
			if (event.getEventType() == PropertyChangeEvent.EventType.Add) {
				addPostDatabaseAccessRunner(postDatabaseRunnerKey + getObjectID());
			}
		}
		super.propertyChange(key, event);
	}

	@Override
	public void register(ListenerRegistrationHelper helper) {
		super.register(helper);
		// Subscribes to the facade's notification key so that propertyChange receives organisation
		// element events.
		helper.register(SummaRoot.current().getOrganisationElementFacade().getPersistentNotificationKey());
	}

	@Override
	protected Attributable getAttributable(OrganisationElement element) {
		Attributable attributable;
		// For a reference, attributes are read from its target element rather than from the
		// reference itself.
		if (element instanceof OrganisationElementReference) {
			OrganisationElementReference organisationElementReference = (OrganisationElementReference) element;
			Attributable target = organisationElementReference.getTarget();
			attributable = target;
		}
		else {
			attributable = super.getAttributable(element);
		}
		return attributable;
	}

	@Override
	protected void validateElementConfiguration(List<PersistentElementConfiguration<OrganisationElement>> elementConfigurations) {
		Map<Long, String> map = getHierarchyCreator().validateElementConfiguration(elementConfigurations);
		setChangedElementIDMap(map);
	}

	/**
	 * Returns the persistent map itself, not a copy, so changes made by the caller alter this
	 * subset's mappings.
	 */
	Map<Long, String> getChangedElementIDMap() {
		return objectIDToChangedElementIDMap;
	}

	void setChangedElementIDMap(Map<Long, String> changedElementIDMap) {
		// Clearing first makes the given map the complete new content, so no stale entries
		// survive.
		objectIDToChangedElementIDMap.clear();
		objectIDToChangedElementIDMap.putAll(changedElementIDMap);
	}

	void removeUnknownElements() {
		// IDs are gathered in a separate set and removed after the loop, because removing from the
		// map while iterating its key set would break the iteration. Any ID whose lookup throws
		// IdentifiableNotFoundException is removed.
		Set<Long> objectIDsToRemove = new HashSet<Long>();
		for (Long object : objectIDToChangedElementIDMap.keySet()) {
			try {
				IdentifiableManager.current().getIdentifiable(object);
			} catch (IdentifiableNotFoundException e) {
				objectIDsToRemove.add(object);
			}
		}
		for (Long objectID : objectIDsToRemove) {
			objectIDToChangedElementIDMap.remove(objectID);
		}

	}

	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
	}

	private void loadElementMappings(LNElement element) {
		List<LNElement> oidChildren = element.getChildren("OIDToChangedElementID");
		objectIDToChangedElementIDMap.clear();
		for (LNElement idChildren : oidChildren) {
			// oid is parsed as a long, matching the longValue that getLNXMLElement writes.
			long oid = XMLUtil.getLong(idChildren,"oid");
			String changedElementID = XMLUtil.getString(idChildren,"changedElementID");
			objectIDToChangedElementIDMap.put(oid, changedElementID);
		}
	}

	@Override
	public LNElement getLNXMLElement(String name) {
		LNElement element = super.getLNXMLElement(name);
		// Each entry becomes one OIDToChangedElementID child with oid and changedElementID
		// attributes, which is the form loadElementMappings reads back.
		for (Map.Entry<Long, String> entry : objectIDToChangedElementIDMap.entrySet()) {
			LNElement objectElement = new LNElement("OIDToChangedElementID");
			objectElement.setAttribute("oid", XMLUtil.toString(entry.getKey().longValue()));
			objectElement.setAttribute("changedElementID", XMLUtil.toString(entry.getValue()));
			element.addChild(objectElement);
		}
		return element;
	}
}
