package com.calnolio.summa.database.model.businessevent.audittrail;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointEntryContainer;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * A single entry of an {@link AuditTrailCheckPoint}, wrapping one {@link Identifiable}.
 */
@Persistent
public class AuditTrailCheckPointEntry extends DefaultPersistentObject implements DefaultObjectGraphMember {

	private KillableIdentifiableWrapper identifiableWrapper;
	private AuditTrailCheckPointInfo info;
	private AuditTrail owner;
	
	private static String auditTrailOidKey = "auditTrailOID";
	private static String navigatableWrapperTag = "NavigatableWrapper";
	private static String checkPointInfoTag = "CheckPointInfo";
	
	public AuditTrailCheckPointEntry(final Identifiable identifiable, final AuditTrail owner) {
		super();
		this.owner = owner;
		// The owner must be assigned first, because both the wrapper and the info are obtained
		// through it.
		this.identifiableWrapper = owner.createNavigatableWrapper(identifiable);
		this.info = this.ensureCreateInfo();
	}
	
	/**
	 * The owner comes from the restore context, not from a caller.
	 */
	public AuditTrailCheckPointEntry(LNElement element) {
		this.readFromXML(element);
	}
	
	public void update() {
		// Replaces the info with the current transaction's, so getCreateInfo reflects the last
		// update.
		this.info = this.ensureCreateInfo();
	}
	
	/* commands */
	/**
	 * Kills the wrapped identifiable of this {@link AuditTrailCheckPointEntry}.
	 */
	public void kill() {
		this.identifiableWrapper.kill();
	}
	
	public AuditTrailCheckPointEntryContainer createContainer() {
		return this.owner.createContainerForCheckPointEntry(this);
	}
	
	/* queries */
	/**
	 * @return The {@link AuditTrailCheckPointInfo} of the last creation or update of this {@link AuditTrailCheckPointEntry}
	 */
	public AuditTrailCheckPointInfo getCreateInfo() {
		return this.info;
	}
	
	public KillableIdentifiableWrapper getIdentfiableWrapper() {
		return this.identifiableWrapper;
	}
	
	public boolean shouldBeExported() {
		return this.identifiableWrapper.shouldBeExported();
	}
	
	/**
	 * Create an {@link AuditTrailCheckPointInfo} object on demand
	 * 
	 * @return The {@link AuditTrailCheckPointInfo} object that can be used for this {@link Transaction}
	 */
	private AuditTrailCheckPointInfo ensureCreateInfo() {
		// Uses the same key as AuditTrailCheckPoint, so an entry shares the info object with a
		// check point created for the same trail in the same transaction.
		return Transaction.current().computeContextIfAbsent(this.owner,"AuditTrailCheckPointInfo", AuditTrailCheckPointInfo::new);
	}
	
	public LNElement getLNXMLElement(final String name) {
		LNElement entry = new LNElement(name);
		// The trail's OID is written so readFromXML can resolve the owner before building the
		// wrapper.
		entry.setAttribute(auditTrailOidKey, XMLUtil.toString(this.owner.getObjectID()));
		entry.addChild(this.identifiableWrapper.getLNXMLElement(navigatableWrapperTag));
		entry.addChild(this.info.toElement(checkPointInfoTag));
		return entry;
	}
	
	private void readFromXML(LNElement element) {
		//to be read first
		this.owner = (AuditTrail)XMLRestoreContext.getIdentifiableThrowRuntimeException(element, auditTrailOidKey);
		// The wrapper is created through the owner, so the owner has to be resolved before this
		// line.
		this.identifiableWrapper = this.owner.createNavigatableWrapperByXML(element.getChild(navigatableWrapperTag));
		this.info = new AuditTrailCheckPointInfo(element.getChild(checkPointInfoTag));
	}
}
