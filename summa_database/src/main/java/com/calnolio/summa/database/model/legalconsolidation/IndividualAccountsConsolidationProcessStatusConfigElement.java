/*
 * Holds the list of accounts that one consolidation process status config element groups together,
 * and moves that list between the persisted object, a client container and XML. createContainer
 * turns each account into an identifiable view, and updateByContainer rebuilds the list from such
 * views. getLNXMLElement writes one Account child with an accountOID per account, and
 * initByXMLElement reads those children back. Every listed account is offered as a killing veto,
 * so list changes are followed by fireVetoerModified and a kill by fireVetoerKilled. The _ln_
 * methods expose the list as persistent field index 4, after the four indices handled by the
 * superclass.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationProcessStatusConfigElementContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.IndividualAccountsConsolidationProcessStatusConfigElementContainer;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoable;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Konfigurationselement für den Status des Konsolidierungsprozesses, das eine Menge von einzelnen Konten zusammenfasst.
 *
 */
public class IndividualAccountsConsolidationProcessStatusConfigElement extends ConsolidationProcessStatusConfigElement
		implements DefaultObjectGraphMember {

	/**
	 * Berechtigungen, die zum Bearbeiten dieses Elements benötigt werden.
	 */
	private static Set<Permission> writePermissions = Set.of(SummaPermissions.LegalConsolidationPermissions.MODIFY_LEGAL_CONSOLIDATION);
	
	/**
	 * Menge der Konten welche in der Konfiguration zusammengefasst werden.
	 */
	private PersistentList<Account> accounts;

	/**
	 * The XML restore path must create the list before initByXMLElement, because that method
	 * appends each restored account to it.
	 */
	IndividualAccountsConsolidationProcessStatusConfigElement(LNElement element) {
		accounts = new PersistentArrayList<>();
		initByXMLElement(element);
	}
	
	public IndividualAccountsConsolidationProcessStatusConfigElement() {
		super();
		accounts = new PersistentArrayList<>();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ConsolidationProcessStatusConfigElementContainer createContainer() {
		// Name and check type come from the superclass, and then one identifiable view is added
		// per account, in list order.
		IndividualAccountsConsolidationProcessStatusConfigElementContainer container = new IndividualAccountsConsolidationProcessStatusConfigElementContainer(getNameData(), getCheckType());
		for(Account account : accounts) {
			container.addAccount(account.createIdentifiableView());
		}
		return container;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateByContainer(ConsolidationProcessStatusConfigElementContainer container) {
		// A container of another kind is rejected before anything is changed, so the element keeps
		// its previous state.
		if(!(container instanceof IndividualAccountsConsolidationProcessStatusConfigElementContainer)) {
			throw new IllegalArgumentException("Wrong container found: " + container);
		}
		
		super.updateByContainer(container);
		
		// The list is replaced wholesale, so an empty container leaves no accounts. Each view is
		// resolved back to an Account through SarahServerUtil, keeping the container order.
		accounts.clear();
		for(int i = 0; i < ((IndividualAccountsConsolidationProcessStatusConfigElementContainer) container).getAccountCount(); i++) {
			IdentifiableView account = ((IndividualAccountsConsolidationProcessStatusConfigElementContainer) container).getAccount(i);
			assert(account != null);
			accounts.add((Account) SarahServerUtil.getIdentifiableOrNull(account));
		}
		
		// fillKillingVetos builds its veto set from this list, so the vetoer side must hear that
		// the set changed.
		fireVetoerModified();
	}

	@Override
	public String toString() {
		// Produces, for example, "Individuelle Konten, <display name>, <check type>".
		return "Individuelle Konten, " + DisplayDataFormatContextManager.toDisplayString(getNameData()) + ", " + getCheckType();
	}	
	
	@NotNull
	@Override
	public NameData getPositionModelLocalName() {
		return getModelLocaleName();
	}
	
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hintSet) {
		// The list is emptied before the kill notice and the superclass kill, so this element no
		// longer holds back deletion of its accounts.
		accounts.clear();
		fireVetoerKilled();
		super.doKill(hintSet);
	}
	
	/**
	 * The body is empty, so this element adds no reasons that would block its own deletion.
	 */
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) { }
	
	public void fillKillingVetos(KillingVetoableSet vetoSet) {
		// In einem Konsolidierungskreis dürfen keine Konten gelöscht werden, welche in der Konfiguration vorkommen.
		for (Account account : accounts) {
			// While an account is listed here, deleting it is refused;
			// getCustomKillingVetoerMessage supplies the user text.
			vetoSet.add(account);
		}
	}

	@Override
	public MediaContent getCustomKillingVetoerMessage(KillingVetoable vetoer) {
		// This casts every vetoer to Identifiable, which fits the accounts added in
		// fillKillingVetos. The account's name fills %1.
		return new TextContent(UIText.textDE("Das Konto '%1' kann nicht gelöscht werden, da es in einer Konfiguration für den 'Status des Konsolidierungsprozesses' eines Konsolidierungskreises definiert ist!").param("%1", (Data) ((Identifiable) vetoer).getName_2()).build());
	}	
	
	/**
	 * @return eine unveränderbare Liste der Konten, welche in der Konfiguration zusammengefasst werden.
	 */
	public List<Account> getAccountList(){
		// The result is a read-only view over the live list, so later changes to accounts show
		// through it.
		return Collections.unmodifiableList(accounts);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public LNElement getLNXMLElement(String rootNodeName) {
		// The superclass writes its own content first, then one Account child is appended per
		// account. For example, two accounts give two Account children, each with an accountOID
		// attribute.
		LNElement root = super.getLNXMLElement(rootNodeName);
		for(Account account : accounts) {
			LNElement customInputElement = new LNElement("Account");
			customInputElement.setAttribute("accountOID", XMLUtil.toString(account.getObjectID()));
			root.addChild(customInputElement);
		}
		
		return root;
	}
		
	/**
	 * {@inheritDoc}
	 */
	@NotNull
	@Override
	public Set<Permission> getWriteAccessPermissions() {
		// Every instance returns the same shared static set.
		return writePermissions;
	}

	@Override
	protected void initByXMLElement(LNElement element) {
		super.initByXMLElement(element);
		// This reads back what getLNXMLElement wrote. Each accountOID is mapped through the XML
		// restore context to the imported Account object.
		List<LNElement> customInputsXML = (List<LNElement>) (List) element.getChildren("Account");
		for(LNElement currentInput : customInputsXML) {
			long accountOID 		= XMLUtil.getLong(currentInput, "accountOID");
			Account account 		= (Account) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(accountOID);
			accounts.add(account);
		}
		// Vetoers are notified only when at least one account was restored.
		if (!accounts.isEmpty()) {
			fireVetoerModified();
		}
	}

	// Persistenz-Zugriff: die Indizes 0 bis 3 gehören zur Oberklasse, Index 4 ist die Kontenliste.
	@Override
	public Object _ln_getFieldValue(int i) {
		// Any index above 4 misses the switch and ends in the IllegalStateException.
		if (i < 4) {
			return super._ln_getFieldValue(i);
		}
		switch (i - 4) {
			case 0:
				return accounts;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public void _ln_setFieldValue(int i, Object o) {
		// Writes go straight to the field and do not call fireVetoerModified.
		if (i < 4) {
			super._ln_setFieldValue(i, o);
			return;
		}
		switch (i - 4) {
			case 0:
				accounts = (PersistentList<Account>) o;
				return;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public int _ln_getFieldCount() {
		// This is the superclass's four fields plus the account list.
		return 5;
	}

	@Override
	public String _ln_getFieldName(int i) {
		if (i < 4) {
			return super._ln_getFieldName(i);
		}
		switch (i - 4) {
			case 0:
				// The persistent name "accountList" differs from the Java field name accounts.
				return "accountList";
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		if (i < 4) {
			return super._ln_isSwappedField(i);
		}
		switch (i - 4) {
			case 0:
				// The account list is not a swapped field.
				return false;
			default:
				break;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	private Object getFieldValueInTransaction(int i, Transaction transaction) {
		// Local index 0 is mapped to absolute field index 4.
		return _ln_getChangeManager(transaction).getFieldValue(this, i + 4, transaction);
	}

	private void setFieldValueInTransaction(Object o, int i, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, i + 4, o, transaction);
	}

	private Object readSwappedFieldValue(int i, Transaction transaction) {
		// The local index is offset by the superclass field count.
		return transaction.readSwapData(this, i + super._ln_getFieldCount());
	}

	private void writeSwappedFieldValue(Object o, int i, Transaction transaction) {
		transaction.writeSwapData(this, i + super._ln_getFieldCount(), (Data) o);
	}

	/**
	 * Unlike the other constructors, this one creates no account list.
	 */
	public IndividualAccountsConsolidationProcessStatusConfigElement(LogConstructorElement element) {
		super(element);
	}

	public IndividualAccountsConsolidationProcessStatusConfigElement(InstanceConstructorElement element) {
		super(element);
	}
}
