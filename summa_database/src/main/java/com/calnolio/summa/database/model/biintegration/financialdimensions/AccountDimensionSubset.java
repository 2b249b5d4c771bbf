/*
 * Links the Account dimension to the database model by keeping a persistent map from value-holder
 * object IDs to changed element IDs. The map is filled from the hierarchy creator's validation
 * result, written into and read back from XML child elements, copied along with the subset, and
 * pruned of keys whose objects no longer exist. Financial section changes schedule a post-database
 * access runner keyed to this subset.
 */
package com.calnolio.summa.database.model.biintegration.financialdimensions;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.biintegration.DimensionType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.text.Name;
import ln.base_util.Util;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/** This Class implements the Summa Database Model - OLAP Model Link for the Account Dimension
 * 
 */
public class AccountDimensionSubset
		extends IdentifiableDimensionSubset<ValueHolder, String>
		implements DefaultObjectGraphMember {

	private static String					postDatabaseRunnerKey	= "ACCOUNT_DIMENSION_SUBSET_POST_DATABASE_RUNNER_KEY";
	/**
	 * Keys are either a single numeric object ID or two IDs joined by "_REF_", and
	 * removeUnknownElements relies on this format.
	 */
	private PersistentMap<String, String>	objectIDToChangedElementIDMap;
	private static int						stateNone				= 0;
	private static int						stateSet				= 1;

	public AccountDimensionSubset(Name name) {
		super(name);
		objectIDToChangedElementIDMap = new PersistentHashMap<String, String>();
	}

	/**
	 * Restores the mappings from the OIDToChangedElementID children that getLNXMLElement writes.
	 */
	public AccountDimensionSubset(LNElement element) {
		super(element);
		objectIDToChangedElementIDMap = new PersistentHashMap<String, String>();
		loadElementMappings(element);
	}

	/**
	 * Entries are copied into a fresh persistent map, so the copy and the source can change
	 * independently.
	 */
	private AccountDimensionSubset(AccountDimensionSubset copySource) {
		super(copySource);
		objectIDToChangedElementIDMap = new PersistentHashMap<String, String>();
		for (Map.Entry<String, String> entry : copySource.objectIDToChangedElementIDMap.entrySet()) {
			objectIDToChangedElementIDMap.put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public DimensionType getType() {
		return DimensionType.ACCOUNT;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	/**
	 * A new creator bound to this subset is built on each call.
	 */
	@Override
	public AccountHierarchyCreator getHierarchyCreator() {
		return new AccountHierarchyCreator(this);
	}

	@Override
	String getChangedElementID(String key) {
		return objectIDToChangedElementIDMap.get(key);
	}

	@Override
	public FinancialDimensionSubset createCopy() {
		return new AccountDimensionSubset(this);
	}

	@Override
	public void register(ListenerRegistrationHelper helper) {
		super.register(helper);
		helper.register(SummaRoot.current().getBIIntegrationManager().getFinancialSectionChangeNotificationKey());
	}

	@Override
	public void propertyChange(PersistentNotificationKey key, PropertyChangeEvent event) {
		if (Util.equals(key, SummaRoot.current().getBIIntegrationManager().getFinancialSectionChangeNotificationKey())) {
			// Appending the object ID makes the runner key specific to this subset.
			addPostDatabaseAccessRunner(postDatabaseRunnerKey + getObjectID());
		}
		// The superclass still handles every event, including the ones this override acts on.
		super.propertyChange(key, event);
	}

	@Override
	protected void validateElementConfiguration(List<PersistentElementConfiguration<ValueHolder>> elementConfigurations) {
		Map<String, String> map = getHierarchyCreator().validateElementConfiguration(elementConfigurations);
		// Clearing before putAll drops entries for elements that the new configuration no longer
		// yields.
		objectIDToChangedElementIDMap.clear();
		objectIDToChangedElementIDMap.putAll(map);
	}

	void removeUnknownElements() {
		// IDs are collected first and removed after the loop, because removing from the map while
		// iterating its key set would break the iteration.
		Set<String> invalidVHIDSet = new HashSet<String>();		
		for (String vhid : objectIDToChangedElementIDMap.keySet()) {
			// Example: "12" gives one part, so only object 12 is looked up; "12_REF_34" gives two
			// parts, and both 12 and 34 must exist; a key with more parts is dropped without any
			// lookup.
			String[] vhidSplit = vhid.split("_REF_");
			if (vhidSplit.length == 1) {
				String actualVHID = vhidSplit[0];
				long elementID = Long.parseLong(actualVHID);
				// A lookup that throws IdentifiableNotFoundException marks the key for removal;
				// the returned object itself is not used.
				try {
					IdentifiableManager.current().getIdentifiable(elementID);
				} catch (IdentifiableNotFoundException e) {
					invalidVHIDSet.add(vhid);
				}
			}
			else if (vhidSplit.length == 2) {
				String actualVHID = vhidSplit[0];
				String referencedVHID = vhidSplit[1];
				try {
					long oid1 = Long.parseLong(actualVHID);
					long oid2 = Long.parseLong(referencedVHID);
					IdentifiableManager.current().getIdentifiable(oid1);
					IdentifiableManager.current().getIdentifiable(oid2);
				} catch (IdentifiableNotFoundException e) {
					invalidVHIDSet.add(vhid);
				}				
			}
			else {
				invalidVHIDSet.add(vhid);
			}
		}
		 
		for (String invalidVHID : invalidVHIDSet) {
			objectIDToChangedElementIDMap.remove(invalidVHID);
		}
	}

	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
	}

	private void loadElementMappings(LNElement element) {
		List<LNElement> oidChildren = element.getChildren("OIDToChangedElementID");
		objectIDToChangedElementIDMap.clear();
		for (LNElement idChildren : oidChildren) {
			// Both attributes are read as strings, matching how getLNXMLElement writes them.
			String oid = XMLUtil.getString(idChildren,"oid");
			String changedElementID = XMLUtil.getString(idChildren,"changedElementID");
			objectIDToChangedElementIDMap.put(oid, changedElementID);
		}
	}

	@Override
	public LNElement getLNXMLElement(String name) {
		LNElement element = super.getLNXMLElement(name);
		// One child per map entry is appended to the element built by the superclass, in the map's
		// iteration order.
		for (Map.Entry<String, String> entry : objectIDToChangedElementIDMap.entrySet()) {
			LNElement objectElement = new LNElement("OIDToChangedElementID");
			objectElement.setAttribute("oid", XMLUtil.toString(entry.getKey()));
			objectElement.setAttribute("changedElementID", XMLUtil.toString(entry.getValue()));
			element.addChild(objectElement);
		}
		return element;
	}
}
