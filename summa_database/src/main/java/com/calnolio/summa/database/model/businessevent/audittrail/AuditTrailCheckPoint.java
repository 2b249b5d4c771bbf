package com.calnolio.summa.database.model.businessevent.audittrail;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointEntryContainer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import ln.base_data.text.Name;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLReader;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Contains the {@link AuditTrailCheckPointEntry}ies recorded under one check point of an {@link AuditTrail}.
 */
@Persistent
public final class AuditTrailCheckPoint extends DefaultPersistentObject implements DefaultObjectGraphMember {

	private PersistentMap<Long, AuditTrailCheckPointEntry> entries;
	private AuditTrailCheckPointInfo creationInfo;
	private Name name;
	private String comment;
	private String checkPointID;
	private AuditTrail owner;
	
	private static String creationInfoTag = "CreationInfo";
	private static String entryElementTag = "EntryElement";
	private static String checkPointEntryTag = "CheckPointEntry";
	
	private static String nameTag = "name";
	private static String commentTag = "comment";
	private static String checkPointEntryOidTag = "checkPointEntryOID";
	
	private static String checkPointIdTag = "checkPointID";
	
	AuditTrailCheckPoint(final AuditTrail owner, final LNElement creationInfoElement, final XMLReader reader) {
		super();
		// The map must exist before readFromXML puts restored entries into it.
		this.entries = new PersistentHashMap<Long, AuditTrailCheckPointEntry>();
		this.owner = owner;
		this.readFromXML(creationInfoElement, reader);
	}
	
	AuditTrailCheckPoint(final AuditTrail owner, final Name name) {
		this(owner, name, "");
	}
	
	AuditTrailCheckPoint(final AuditTrail owner, final Name name, final String comment) {
		super();
		this.entries = new PersistentHashMap<Long, AuditTrailCheckPointEntry>();
		this.owner = owner;
		// The info is shared per transaction and owning trail, so check points and entries created
		// in one transaction for the same trail get the same info object. The owner must be
		// assigned before this call, since it is the lookup key.
		this.creationInfo = this.ensureCreationInfo();
		this.name = name;
		this.comment = comment;
		// Only new check points get a fresh ID; restored ones read theirs back from XML.
		this.checkPointID = UUID.randomUUID().toString();
	}
	
	/* queries */
	public Name getName() {
		return name;
	}

	public String getComment() {
		return comment;
	}
	
	public String getCheckPointID() {
		return this.checkPointID;
	}
	
	public boolean isEmpty() {
		return entries.isEmpty();
	}
	
	/* commands */
	public void kill() {
		// Only the entries are killed; the map keeps its contents.
		for (AuditTrailCheckPointEntry entry : entries.values()) {
			entry.kill();
		}
	}
	
	public AuditTrailCheckPointContainer createContainer(final int messageLimit) {
		// A limit of zero or below yields a container with no entries, not all entries.
		if (messageLimit <= 0) {
			return new AuditTrailCheckPointContainer(this.name, this.comment, this.creationInfo.createContainer(), new HashMap<Long, AuditTrailCheckPointEntryContainer>(0), this.checkPointID);
		}
		else {
			List<Entry<Long, AuditTrailCheckPointEntry>> entriesList = new ArrayList<Entry<Long, AuditTrailCheckPointEntry>>(this.entries.entrySet());
			// Sorting newest first lets the cut below keep the most recent entries, e.g. 10
			// entries with limit 3 keep the three latest. The resulting HashMap does not keep this
			// order.
			entriesList.sort(entryComparator);
			if (entriesList.size() > messageLimit) {
				entriesList = entriesList.subList(0, messageLimit);
			}
			Map<Long, AuditTrailCheckPointEntryContainer> entriesContainers = new HashMap<Long, AuditTrailCheckPointEntryContainer>(entriesList.size());
			for (Entry<Long, AuditTrailCheckPointEntry> entry : entriesList) {
				entriesContainers.put(entry.getKey(), entry.getValue().createContainer());
			}
			return new AuditTrailCheckPointContainer(name, this.comment, this.creationInfo.createContainer(), entriesContainers, this.checkPointID);
		}
	}
	
	/**
	 * Compares {@link AuditTrailCheckPointEntry}ies by time of creation.
	 * NOTE: returns exactly opposite order, because {@link List#sort(Comparator)} sorts in ascending order,
	 * while for our purpose we need the entry that was created last(meaning highest timestamp) to be first
	 * @see #createContainer(int)
	 */
	private static Comparator<Entry<Long, AuditTrailCheckPointEntry>> entryComparator = (entry1, entry2) -> {
		final long timestamp1 = entry1.getValue().getCreateInfo().getTimeStamp();
		final long timestamp2 = entry2.getValue().getCreateInfo().getTimeStamp();
		final boolean system1 = entry1.getValue().getCreateInfo().isSystemUser();
		final boolean system2 = entry2.getValue().getCreateInfo().isSystemUser();
		
		// On equal timestamps, entries by the system user sort after the others.
		if (timestamp1 == timestamp2) {
			return (system1 == system2) ? 0 : (system1 ? 1 : -1);
		}
		
		// Higher timestamp sorts first.
		return (timestamp1 < timestamp2) ? 1 : -1;
	};
	
	/**
	 * Adds an entry to this {@link AuditTrailCheckPoint}.
	 * If an entry with the same object id already exists this call will update the existing entry.
	 * @param identifiable The {@link Identifiable} for which to create an entry
	 * @param trail The {@link AuditTrail} for which to create the entry
	 * 
	 * @see #entries
	 */
	void addEntry(@NotNull final Identifiable identifiable, final AuditTrail trail) {
		// Entries are keyed by object ID, so a repeated add only refreshes the info to the current
		// transaction's.
		final AuditTrailCheckPointEntry entry = entries.get(identifiable.getObjectID());
		if (entry == null) {
			final AuditTrailCheckPointEntry entryToAdd = new AuditTrailCheckPointEntry(identifiable, trail);
			entries.put(identifiable.getObjectID(), entryToAdd);
		} else {
			entry.update();
		}
	}
	
	void updateNameAndComment(Name name, String comment) {
		this.name = name;
		this.comment = comment;
	}
	
	/**
	 * Copies all {@link AuditTrailCheckPointEntry}ies from <code>source</code> to this object.<br>
	 * 
	 * NOTE: this replaces {@link AuditTrailCheckPointEntry}ies that are in this object and exist with the same OID in <code>source</code> object.
	 * NOTE: this will kill and replace {@link AuditTrailCheckPointEntry}ies, do not reference that in other objects
	 * @param source The {@link AuditTrailCheckPoint} to copy from
	 */
	void copyEntriesFrom(final AuditTrailCheckPoint source) {
		// Entry objects from source are put in by reference, so both check points hold the same
		// entries afterwards.
		for (Entry<Long, AuditTrailCheckPointEntry> entry : source.entries.entrySet()) {
			AuditTrailCheckPointEntry old = this.entries.get(entry.getKey());
			if (old != null) {
				// Killing a replaced entry kills its wrapped identifiable.
				old.kill();
			}
			this.entries.put(entry.getKey(), entry.getValue());
		}
	}
	
	private AuditTrailCheckPointInfo ensureCreationInfo() {
		return Transaction.current().computeContextIfAbsent(this.owner,"AuditTrailCheckPointInfo", AuditTrailCheckPointInfo::new);
	}
	
	/**
	 * Writes this object to XML format into the <code>root</code> element
	 * @param root The {@link LNElement} into which to add children
	 */
	void writeToXML(LNElement root) {
		
		LNElement wrapper = new LNElement("AuditTrailCheckPoints", true);
		wrapper.setAttribute(nameTag, XMLUtil.toString(this.name.stringValue()));
		wrapper.setAttribute(commentTag, XMLUtil.toString(this.comment));
		wrapper.setAttribute(checkPointIdTag, XMLUtil.toString(this.checkPointID));
		
		root.addChild(wrapper);
		
		//this should be one and only creation info
		wrapper.addChild(this.creationInfo.toElement(creationInfoTag));
		
		for (Entry<Long, AuditTrailCheckPointEntry> entry : this.entries.entrySet()) {
			AuditTrailCheckPointEntry value = entry.getValue();
			
			// Entries that are not exported are left out and are absent after a reload.
			if (value.shouldBeExported()) {
				LNElement entryElement = new LNElement(entryElementTag, true);
				// The OID is written so readFromXML can restore the map key.
				entryElement.setAttribute(checkPointEntryOidTag, XMLUtil.toString(entry.getKey().longValue()));
				wrapper.addChild(entryElement);
				
				//add complete value at entry
				entryElement.addChild(value.getLNXMLElement(checkPointEntryTag));
				
				entryElement.endWriting();
			}
		}
		
		wrapper.endWriting();
	}
	
	/**
	 * Reads this {@link AuditTrailCheckPoint} from XML format<br>
	 * Creation info must always be read before the actual {@link AuditTrailCheckPointEntry} elements.
	 */
	private void readFromXML(LNElement element, XMLReader reader) {
		this.name = Name.safeValueOf(XMLUtil.getString(element, nameTag));
		this.comment = XMLUtil.getString(element, commentTag);
		//this has to be completely read before any of other children - object constructor pattern in readers
		this.creationInfo = new AuditTrailCheckPointInfo(reader.getCompleteNextAndValidateByName(creationInfoTag));
		
		// Reads consecutive entry elements and stops at the first tag with another name.
		while (reader.peekNextTagIs(entryElementTag)) {
			LNElement next = reader.getCompleteNext();
			long oid = XMLUtil.getLong(next, checkPointEntryOidTag);
			AuditTrailCheckPointEntry entry = new AuditTrailCheckPointEntry(next.getChild(checkPointEntryTag));
			this.entries.put(oid, entry);
		}
		
		// The ID is an attribute of the wrapper, so it can be read after the children.
		this.checkPointID = XMLUtil.getString(element, checkPointIdTag);
	}
}
