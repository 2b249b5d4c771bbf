/*
 * Models a sub ledger tied to one general ledger, from which it takes its namespaces, surrounding
 * ledger OIDs, debit/credit setting and workspace OID. The general ledger reference lives in a
 * transactional field at absolute index 13, read and written through the change manager. The
 * carried-forward configuration is a plain field that receives panel data, XML, listener events
 * and kill-veto queries. Setting the general ledger validates it, stores it and registers this
 * ledger's OID there; killing this ledger removes that OID, and killing the general ledger kills
 * this ledger through subjectKilled. On creation, matching journals get no-booking counter-booking
 * rules.
 */
package com.calnolio.summa.database.model.financial.ledger;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.database.model.util.ObjectUtil;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableSetter;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingData;
import com.calnolio.summa.database.model.automaticbooking.JournalCounterBookingHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.JournalIterator;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.financial.CreatableElementsConfiguration;
import com.calnolio.summa.shared.container.LedgerModelConfigContainer;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.NoBookingRulesDataContainer;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;
import com.calnolio.summa.shared.ledger.LedgerType;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class SubLedger extends AbstractLedger implements PersistentPropertyChangeListener, DefaultObjectGraphMember {

	/**
	 * Backing slot for persistent field 13, filled by _ln_setFieldValue; other code reads the
	 * ledger through getLedgerField with the current transaction instead of this field.
	 */
	private GeneralLedger generalLedger;
	
	/**
	 * Created by the no-arg and XML constructors only; the log and instance constructors do not
	 * create it here.
	 */
	private GeneralLedgerCarriedForwardConfiguration generalLedgerCarriedForwardConfiguration;

	/**
	 * @return the configuration
	 */
	public GeneralLedgerCarriedForwardConfiguration getGeneralLedgerCarriedForwardConfiguration() {
		return generalLedgerCarriedForwardConfiguration;
	}

	// ---------------------------------------------------- Construction/Initialisation

	public SubLedger(LogConstructorElement element) {
		super(element);
	}

	public SubLedger(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * create a new SubLedger.
	 */
	public SubLedger() {
		// The configuration is built before handleDomainID so it exists from the start.
		generalLedgerCarriedForwardConfiguration = new GeneralLedgerCarriedForwardConfiguration(this);
		handleDomainID();
	}

	/**
	 * constructor to restore from XML file
	 * @param element from which to restore
	 */
	public SubLedger(LNElement element) {
		super(element);

		// The general ledger is set later by an import connection that resolves the
		// "generalLedgerOID" attribute, the same attribute getLNXMLElement writes, so the target
		// ledger need not be imported yet.
		LedgerXMLImportConnector.addConnection(new XMLImportIdentifiableSetter<SubLedger, GeneralLedger>(this, element, "generalLedgerOID") {
			@Override
			protected void set(SubLedger ledger, GeneralLedger generalLedger) {
				ledger.setGeneralLedger(generalLedger);
			}
		});
		// Reads the child written under the same name by getLNXMLElement.
		generalLedgerCarriedForwardConfiguration = new GeneralLedgerCarriedForwardConfiguration(this, element.getChild("ledgerCarriedForwardConfiguration"));
		handleDomainID();
	}

	@Override
	protected void initializeLedger(LedgerCreationInfo ledgerCreationInfo) {
		// The ledger must be set before initializeCounterBookings, whose journal filter compares
		// against getGeneralLedger().
		setGeneralLedger((GeneralLedger) IdentifiableManager.current().getIdentifiableThrowRuntimeException(ledgerCreationInfo.getGeneralLedger().getObjectID()));
		initializeCounterBookings();
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> optionalStructureChangeHints) {
		// Unregisters this OID from the general ledger before the superclass performs the kill.
		getGeneralLedger().removeSubLedger(getObjectID());
		super.doKill(optionalStructureChangeHints);
	}

	// ---------------------------------------------------- Counterbookings

	@Override
	public boolean isAutoBookingCapable() {
		return true;
	}

	// ---------------------------------------------------- GeneralLedger

	@Override
	public Collection<Long> getSurroundingLedgerOIDs() {
		return getGeneralLedger().getSurroundingLedgerOIDs();
	}

	@Override
	public PositionModelType getPositionModelType() {
		return PositionModelType.Sub_Ledger;
	}

	/**
	 * @return the assignedGeneralLedger
	 */
	@NotNull
	public GeneralLedger getGeneralLedger() {
		Transaction transaction = Transaction.current();
		// Reads the transactional value of field 13 in the current transaction, not the raw field.
		return (GeneralLedger) getLedgerField(GENERAL_LEDGER_INDEX, transaction);
	}

	@NotNull
	public GeneralLedgerCarriedForwardAccountContainer createDefaultLedgerCarriedForwardContainer() {
		return generalLedgerCarriedForwardConfiguration.createContainer();
	}

	/**
	 * set the assignedGeneralLedger and register this sub ledger at it.
	 */
	private void setGeneralLedger(GeneralLedger generalLedger) {
		Transaction transaction = Transaction.current();
		// Validation runs first, so a null or statistic ledger is rejected before anything is
		// stored or registered.
		validateGeneralLedger(generalLedger);
		setLedgerField(generalLedger, GENERAL_LEDGER_INDEX, transaction);
		((GeneralLedger) getLedgerField(GENERAL_LEDGER_INDEX, transaction)).addSubLedger(this.getObjectID());
		// register() subscribes to getGeneralLedger(), so the listener change is announced after
		// the field holds the new ledger.
		fireListenerModified();
	}

	private void initializeCounterBookings() {
		// Keeps only journals whose financial area belongs to the same general ledger as this sub
		// ledger.
		Iterator<Journal> journalIterator = IteratorUtil.getFilterIterator(JournalIterator.getAllJournalsIterator(true),
		/* filter predicate */
				(Journal journal) -> journal.getFinancialArea().getGeneralLedger().equals(getGeneralLedger())

		);

		journalIterator.forEachRemaining(
		/* action */
				(Journal journal) -> {
			JournalCounterBookingHandler journalCounterBookingHandler = journal.getJournalCounterBookingHandler();
			// For each journal, both SALDO_PERIODIC_UPDATE and DELTA are mapped to NoBooking data;
			// the EnumMap keeps the keys in enum order.
			Map<CounterBookingContainerValueType, CounterBookingData> counterBookingRuleDetailsMap = new EnumMap<>(CounterBookingContainerValueType.class);
			counterBookingRuleDetailsMap.put(CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE, new CounterBookingData.NoBooking(
					new NoBookingRulesDataContainer(CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE)));
			counterBookingRuleDetailsMap.put(CounterBookingContainerValueType.DELTA, new CounterBookingData.NoBooking(
					new NoBookingRulesDataContainer(CounterBookingContainerValueType.DELTA)));
			// Replaces that journal's counter-booking rules for the root with the two-entry map.
			journalCounterBookingHandler.setCounterBooking(getRoot(), counterBookingRuleDetailsMap);
		});
	}
	// ******************************************************************** Validators ********************************************************************

	/**
	 * validate the given general ledger.
	 * @throws IllegalUserActionException if general ledger is a statistic ledger.
	 */
	private void validateGeneralLedger(GeneralLedger generalLedger) {
		// While SummaRoot reports the model as not initialized, any value, even null or a
		// statistic ledger, is accepted unchecked.
		if (!SummaRoot.isModelInitialized()) {
			return;
		}
		// Null fails with a user-facing message asking for a general ledger.
		ObjectUtil.requireNonNull(generalLedger, (Data) UIText.DE("Bitte geben Sie ein Hauptbuch an!"));
		// A statistic ledger is refused with a message that names it.
		if (generalLedger.isStatisticBook()) {
			throw new IllegalUserActionException(UIText.textDE("Das angegebene Hauptbuch '%1' ist ein Statistikbuch. Bitte geben Sie ein Hauptbuch an!")
					.param("%1", generalLedger.getNameData()).build());
		}

	}

	// ******************************************************************** GeneralLedger ********************************************************************

	/**
	 * @return position Namespace
	 */
	@Override
	public String getPositionNamespace() {
		return getGeneralLedger().getPositionNamespace();
	}

	@Override
	public String getAccountNamespace() {
		return getGeneralLedger().getAccountNamespace();
	}

	// ******************************************************************** Workspace ********************************************************************

	public byte getWorkspaceType() {
		return 18;
	}

	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = super.getPanelData();

		// The ledger type label and the flag both depend on the general ledger's debit/credit
		// configuration.
		boolean debitEqualsCredit = getGeneralLedger().getDebitCreditConfiguration().isDebitEqualsCredit();
		data.put("key_type", LedgerType.getName(getLedgerType(), debitEqualsCredit));
		data.put("debitEqualsCredit", Boolean.valueOf(debitEqualsCredit));
		data.put("assigned_general_ledger_OID", getGeneralLedger().getObjectID());
		// A failed navigation point is treated as impossible and turned into an
		// IllegalStateException.
		try {
			data.put("assigned_general_ledger", getGeneralLedger().createNavigationPoint());
		} catch (NavigationException e) {
			throw new IllegalStateException("snh: could not create navigation point for general ledger", e);
		}
		// The carried-forward configuration adds its own entries last, to the same map.
		generalLedgerCarriedForwardConfiguration.fillViewMap(data);
		return data;
	}

	@Override
	public void setPanelData(Map<String, Object> map) {
		super.setPanelData(map);
		// Superclass fields are applied before the carried-forward configuration reads the map.
		generalLedgerCarriedForwardConfiguration.applyViewMap(map);
		// Kill vetoes include the configuration's transaction type (see fillKillingVetos), so a
		// view change may change them.
		fireVetoerModified();
	}

	/**
	 * register this listener with the given list
	 */
	@Override
	public void register(ListenerRegistrationHelper registrationHelper) {
		// Subscribes to the general ledger so its kill reaches subjectKilled, then lets the
		// configuration register its own subjects.
		registrationHelper.register(getGeneralLedger());
		generalLedgerCarriedForwardConfiguration.register(registrationHelper);
	}

	public void propertyChange(PersistentNotificationKey key, PropertyChangeEvent event) {
		generalLedgerCarriedForwardConfiguration.propertyChange(key, event);
	}

	/**
	 * If the general ledger is killed, also kill this SubLedger.
	 */
	public void subjectKilled(PersistentListenerSubject subject) {
		// Only a kill of this ledger's own general ledger kills this sub ledger.
		if (Util.equals(getGeneralLedger(), subject)) {
			kill();
		}
		// The configuration is notified of every killed subject, including the general ledger.
		generalLedgerCarriedForwardConfiguration.subjectKilled(subject);
	}

	public void transactionCategoryChange(Set<Account> accounts, TransactionCategory c) {
		// Delegates to the configuration, which resets its transaction type if the accounts and
		// category make it invalid.
		generalLedgerCarriedForwardConfiguration.resetTransactionTypeIfInvalid(accounts, c);
	}

	// ---------------------------------------------------- Identifiable

	@Override
	public LNElement getLNXMLElement(String anExportContext) {
		LNElement root = super.getLNXMLElement(anExportContext);
		root.setAttribute("generalLedgerOID", XMLUtil.toString(getGeneralLedger().getObjectID()));
		root.addChild(generalLedgerCarriedForwardConfiguration.getXMLElement("ledgerCarriedForwardConfiguration"));
		return root;
	}

	@Override
	public boolean isSusaImportEnabled() {
		return true;
	}

	@Override
	public LedgerType getLedgerType() {
		return LedgerType.SUB_LEDGER;
	}

	/**
	 * fill a KillingVetoableSet which can be queried for any entities referencing to me.
	 * 
	 * @param killingVetos a set with entities referencing to me.
	 */
	@Override
	public void fillKillingVetos(KillingVetoableSet killingVetos) {
		super.fillKillingVetos(killingVetos);

		// Adds the configuration's transaction type to the superclass vetoes, so that entity
		// counts as referenced by this ledger.
		killingVetos.add(generalLedgerCarriedForwardConfiguration.getTransactionType());
	}

	@Override
	protected LedgerModelConfigContainer createFinancialPositionModelConfigContainer() {
		CreatableElementsConfiguration creatableElementsConfiguration = getCreatableElementsConfiguration();
		// Debit/credit setting and workspace OID come from the general ledger; the position model
		// list is converted to OIDs in a new list.
		return new LedgerModelConfigContainer(                                                                                                  //
				getRoot().getAccountType(),                                                                                                     //
				getLedgerType(),                                                                                                                //
				isSusaImportEnabled(),                                                                                                          //
				creatableElementsConfiguration.getCreatableWorkspaceElements(),                                                                 //
				CollectionUtil.addAllToCollection(new ArrayList<Long>(),                                                                        //
						SarahServerUtil.getOIDs(creatableElementsConfiguration.getFinancialPositionModelList())),                               //
				getGeneralLedger().getDebitCreditConfiguration().isDebitEqualsCredit(),                                                         //
				PositionModelType.Sub_Ledger,                                                                                                   //
				getGeneralLedger().getWorkspaceOID());
	}

	@Override
	public void _ln_setFieldValue(int iField, Object value) {
		// Indexes 0 to 12 belong to the superclass; 13 and 14 are this class's two fields.
		int superFieldCount = 13;
		if (iField < superFieldCount) {
			super._ln_setFieldValue(iField, value);
			return;
		}
		// Maps to a local index, e.g. iField 14 gives 14 - 13 = 1, the carried-forward
		// configuration; 15 or more throws.
		switch (iField - superFieldCount) {
		case 0:
			this.generalLedger = (com.calnolio.summa.database.model.financial.ledger.GeneralLedger) value;
			return;
		case 1:
			this.generalLedgerCarriedForwardConfiguration = (com.calnolio.summa.database.model.financial.ledger.GeneralLedgerCarriedForwardConfiguration) value;
			return;
		default:
			throw new IllegalStateException("wrong index: " + iField);
		}
	}

	@Override
	public Object _ln_getFieldValue(int iField) {
		int superFieldCount = 13;
		if (iField < superFieldCount) {
			return super._ln_getFieldValue(iField);
		}
		switch (iField - superFieldCount) {
		case 0:
			return this.generalLedger;
		case 1:
			return this.generalLedgerCarriedForwardConfiguration;
		default:
			throw new IllegalStateException("wrong index: " + iField);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// 13 superclass fields plus generalLedger and generalLedgerCarriedForwardConfiguration.
		return 15;
	}

	@Override
	public String _ln_getFieldName(int iField) {
		int superFieldCount = 13;
		if (iField < superFieldCount) {
			return super._ln_getFieldName(iField);
		}
		switch (iField - superFieldCount) {
		case 0:
			return "generalLedger";
		case 1:
			return "generalLedgerCarriedForwardConfiguration";
		default:
			throw new IllegalStateException("wrong index: " + iField);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int iField) {
		int superFieldCount = 13;
		if (iField < superFieldCount) {
			return super._ln_isSwappedField(iField);
		}
		switch (iField - superFieldCount) {
		// Neither own field is stored as swap data.
		case 0:
			return false;
		case 1:
			return false;
		default:
			throw new IllegalStateException("wrong index: " + iField);
		}
	}

	// For Ledger-Classes, our index starts after ledger-fields
	private static int GENERAL_LEDGER_INDEX = 0;
	private static int CARRIED_FORWARD_INDEX = 1;
	private static int UNUSED_INDEX = 2;

	/**
	 * Converts a local index to the absolute one by adding 13; GENERAL_LEDGER_INDEX 0 becomes
	 * field 13, named "generalLedger" by _ln_getFieldName.
	 */
	private Object getLedgerField(int iField, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, iField + 13, txn);
	}

	private void setLedgerField(Object value, int iField, Transaction txn) {
		// Writes through the transaction's change manager at the same absolute index that
		// getLedgerField reads.
		_ln_getChangeManager(txn).setFieldValue(this, iField + 13, value, txn);
	}

	private Object getSwapField(int iField, Transaction txn) {
		return txn.readSwapData(this, iField + super._ln_getFieldCount());
	}

	private void setSwapField(Object value, int iField, Transaction txn) {
		txn.writeSwapData(this, iField + super._ln_getFieldCount(), (Data) value);
	}
}
