/*
 * A journal business event whose content lives in a PersistentFormData object and whose derived
 * bookings are tracked by a PersistentBookingDataMap, both kept as transactional fields read and
 * written through the current Transaction's change manager at indices after the superclass's ten
 * fields. Most change operations (accounts, profit centers, valuation level deltas, decimal
 * digits, inverted view values) let the form data apply the change and, only if it reports one,
 * return a fresh FormBEDataContainer built from it, otherwise NO_CHANGES. updateBookingHandler is
 * the central write path: it installs or revalidates form data, has the form data create bookings,
 * rejects the update on missing properties, and replaces the booking data map. Listener and vetoer
 * callbacks forward to those two objects, and XML export stores the form data's class name so
 * restore can rebuild the same subclass by reflection.
 */
package com.calnolio.summa.database.model.businessevent.form;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.permission.PermissionStore;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.automaticbooking.AutoCompleteBE;
import com.calnolio.summa.database.model.automaticbooking.CounterBooking;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingData;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner;
import com.calnolio.summa.database.model.businessevent.BaseValuationLevelHolder;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.BookingEntryFilter;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.BusinessEventPermissionUtil;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.SingleTransactionCurrencyCapable;
import com.calnolio.summa.database.model.businessevent.TaskableBusinessEvent;
import com.calnolio.summa.database.model.businessevent.ValidateBusinessEventAccountPlacementHelper;
import com.calnolio.summa.database.model.businessevent.ValueDescriptionUtil;
import com.calnolio.summa.database.model.businessevent.listener.RevalidateUpdateContainer;
import com.calnolio.summa.database.model.businessevent.listener.ValueDependentBE;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.BusinessEventState;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.formbe.FormData;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_reflection.ReflectionUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Both persistent fields are never read directly by the business methods below; each access goes
 * through getFieldValueAt or setFieldValueAt with the current Transaction, so reads and writes
 * follow that transaction's view of the object.
 */
public class FormBusinessEvent extends TaskableBusinessEvent
        implements AutoCompleteBE, PersistentPropertyChangeListener, ValueDependentBE, KillingVetoer,
        SingleTransactionCurrencyCapable, BaseValuationLevelHolder, ValueDescriptionUtil.ValueDescriptionHolder,
        DefaultObjectGraphMember {

/*PROPERTIES:BEGIN*/
	private PersistentFormData formData;
	
	/**
	 * Holds the map built by the last non-counter-booking update; it stays null until such an
	 * update runs, which is why register and subjectKilled check it for null first.
	 */
	private PersistentBookingDataMap persistentBookingDataMap;
	/*PROPERTIES:END*/

	@Override
	@Nullable
	public String getValueDescription(@NotNull BookingEntry entry) {
		Transaction transaction = Transaction.current();
		// Walks the blocks in list order and returns the first non-null description, so when
		// several blocks describe the same entry the earliest one wins; null means no block knows
		// the entry.
		for (PersistentFormBlockData blockData : ((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).getBlockDataList()) {
			String valueDescription = blockData.getDescription(entry);
			if (valueDescription != null) {
				return valueDescription;
			}
		}
		return null;
	}

	/*CONSTRUCTORS:BEGIN*/
	public FormBusinessEvent(@NotNull TimeLevel timeLevel, @NotNull FinancialArea financialArea) {
		super(timeLevel, financialArea);

		// Only this constructor notifies the ChangeEventService, passing this event twice, a fixed
		// code and an empty parameter array; events rebuilt from XML, logs or instances skip this
		// call.
		ChangeEventService.get().create(
				this, this, 1005, new ChangeEventParameter[0]
		);
	}

	public FormBusinessEvent(LNElement element) {
		super(element);

		// restoreFromXml reads getTimeLevel and getJournal, so it has to run after the superclass
		// constructor.
		restoreFromXml(element);
	}
	/*CONSTRUCTORS:END*/

	@NotNull
	@Override
	public TransactionCurrency getTransactionCurrency() {
		Transaction transaction = Transaction.current();
		// Unlike needsAtLeastOneCostCenter there is no null check, so form data must already be
		// set when this is called.
		return ((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).getTransactionCurrency();
	}

	@NotNull
	@Override
	public Symbol getSymbol() {
		return Symbol.BUSINESSEVENT_FORM;
	}
	
	@Override
	public BusinessEventDataContainer decimalDigitsChanged(Set[] originals, int[] oldDecimalDigits, final int[] newDecimalDigits) {
		Transaction transaction = Transaction.current();
		// The form data both applies the digit change and reports whether anything changed; a new
		// container is built only in that case.
		if (((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).decimalDigitsChanged(originals, oldDecimalDigits, newDecimalDigits)) {
			return generateDataContainer();
		}
		return BusinessEventDataContainer.NO_CHANGES;
	}

	@Override
	public PermittedTimeLevelType getPermittedTimeLevelType() {
		Transaction transaction = Transaction.current();
		// Whether the event may sit on actual time levels is decided entirely by a flag in the
		// form data.
		if (((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).isCopyToActualTimeLevelAllowed()) {
			return PermittedTimeLevelType.ACTUAL_AND_PLANNING;
		}
		return PermittedTimeLevelType.ONLY_PANNING;
	}
	
	@Override
	protected void checkPermittedTimeLevel() {
		// the check of the super class is run explicitly when the form data is set
	}

	@Override
	public BusinessEventDataContainer replaceValuationLevelDelta(Set originals,
			ValuationLevelDelta newDelta) {
		Transaction transaction = Transaction.current();
		if (((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).replaceValuationLevelDeltas(originals, newDelta)) {
			return generateDataContainer();
		}	
		return BusinessEventDataContainer.NO_CHANGES;
	}

	@Override
	public boolean isReallyValueDependent() {
		Transaction transaction = Transaction.current();
		for (PersistentFormBlockData blockData : ((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).getBlockDataList()) {
			// The first DependentPersistentPeriodFormBlockData found ends the scan with true; a
			// form with no such blocks, or with no blocks at all, yields false.
			if (blockData instanceof DependentPersistentPeriodFormBlockData) {
				return true;
			}
		}
		return false;
	}

	@Override
	public BusinessEventDataContainer replaceAccounts(Set originals, Account newValue) {
		Transaction transaction = Transaction.current();
		if (((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).replaceAccounts(originals, newValue)) {
			return generateDataContainer();
		}
		return BusinessEventDataContainer.NO_CHANGES;
	}

	@Override
	public BusinessEventDataContainer replaceProfitCenters(final Set<ProfitCenter> originals,
			final ProfitCenter newValue) {
		Transaction transaction = Transaction.current();
		if (((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).replaceProfitCenters(originals, newValue)) {
			return generateDataContainer();
		}
		return BusinessEventDataContainer.NO_CHANGES;
	}

	@Override
	public BusinessEventDataContainer transactionCategoryChange(Set[] originals,
			TransactionCategory[] newValues, TransactionCategory transactionCategory) {
		Transaction transaction = Transaction.current();
		((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).transactionCategoryChange(originals, newValues, transactionCategory);
		return generateDataContainer();
	}

	@Override
	public void validateAccountPlacementChanged(final ValidateBusinessEventAccountPlacementHelper helper) {
		// no validation into account groups
	}

	@Override
	public BusinessEventDataContainer generateDataContainer() {
		Transaction transaction = Transaction.current();
		FormBEDataContainer result = new FormBEDataContainer();
		// Base fields are filled with this event's own time level and financial area;
		// createCopyFor fills them from the target journal instead.
		super.fillDataContainer(result, getTimeLevel(), getFinancialArea());
		result.setFormData(((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).generateFormData());
		return result;
	}

	@Override
	public Set<BookableAccount> getAllMasterAccounts() {
		Transaction transaction = Transaction.current();
		// The form data adds its accounts into the fresh set, so an account used by several blocks
		// appears once.
		Set<BookableAccount> masterAccounts = new HashSet<BookableAccount>();
		((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).getAllMasterAccounts(masterAccounts);
		return masterAccounts;
	}

	@NotNull
	@Override
	public UIText getBusinessEventType() {
		return UIText.DE("Formular");
	}

	@Override
	public String[] getDPSectionJavaClassNamesForTaskView() {
		return new String[] { "com.calnolio.summa.client.sections.journal.formbe.gui.FormBEDPSection" };
	}

	public boolean needsAtLeastOneCostCenter() {
		Transaction transaction = Transaction.current();
		// Returns false while no form data is stored, instead of failing like most other
		// accessors.
		if ((PersistentFormData) getFieldValueAt(formDataIndex, transaction) == null) {
			return false;
		} else {
			return ((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).needsAtLeastOneCostCenter();
		}
	}

	@Override
	public void checkLicense(License license) {
		// Rejects the event when the license lacks planning formulas; the message speaks of
		// restoring a data backup.
		if (!license.isPlanningFormulasEnabled()) {
			throw new IllegalUserActionException((Data) UIText.DE("Ihre Lizenz lässt " +
					"das Einspielen dieser Datensicherung nicht zu (Planungsformulare)!"));
		}
	}

	@Override
	public boolean hasUserReadPermission(PermissionStore permissionStore) {
		Transaction transaction = Transaction.current();
		// Checks run in order profit centers, then the form data's valuation level, then the
		// superclass; the first failing check denies read access.
		if (!BusinessEventPermissionUtil.grantsProfitCenters(this, permissionStore, false)) {
			return false;
		}
		if (!BusinessEventPermissionUtil.grantsValuationLevel(((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).getValuationLevel(), permissionStore, false)) {
			return false;
		}

		return super.hasUserReadPermission(permissionStore);
	}

	@Override
	public ValuationLevel getBaseValuationLevel() {
		Transaction transaction = Transaction.current();
		return ((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).getBaseValuationLevel();
	}

	/*FORMDATA:BEGIN*/
	private void setFormData(PersistentFormData newValue) {
		Transaction transaction = Transaction.current();
		// The value is stored before the superclass check runs, so that check already sees the new
		// form data through getPermittedTimeLevelType.
		setFieldValueAt(newValue, formDataIndex, transaction);
		super.checkPermittedTimeLevel();
	}
	/*FORMDATA:END*/

	@Override
	protected void updateBookingHandler(BusinessEventDataContainer aNewDataContainer,
			EntryUpdateHandler aBookingHandler) {
		// A null filter is never a CounterBooking nor a CounterBooking.Filter, so this always
		// takes the full rebuild path with isPlanningFilter false.
		updateBookingHandler(aNewDataContainer, aBookingHandler, null);
	}
	
	@Override
	protected void updateBookingHandler(BusinessEventDataContainer dataContainer,
			EntryUpdateHandler bookingHandler,
			BookingEntryFilter filter) {
		Transaction transaction = Transaction.current();
		// The counter-booking path only reads the existing booking data map and leaves form data
		// untouched; it expects the map to exist from an earlier full update.
		if (filter instanceof CounterBooking) {
			CounterBooking counterBooking = (CounterBooking) filter;
			for (Map.Entry<CounterBookingData, List<CounterBookingData.BookingHandler>> val
					: ((PersistentBookingDataMap) getFieldValueAt(bookingDataMapIndex, transaction)).createBookingHandler(
							counterBooking,
							this,
							bookingHandler,
							((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).getValuationLevel()).entrySet()) {
				CounterBookingData data = val.getKey();
				// Each handler listed for a CounterBookingData is passed back to that same data
				// object.
				val.getValue().forEach(handler -> data.updateBookingHandler(handler));
			}
			
		} else {
			// A FormBEDataContainer replaces the form data with a new instance built by
			// reflection, while a RevalidateUpdateContainer keeps the stored form data and only
			// revalidates it; any other container keeps the form data as is.
			if (dataContainer instanceof FormBEDataContainer) {
				FormBEDataContainer formBEDataContainer = (FormBEDataContainer) dataContainer;
				setFormData(newPersistentFormData(formBEDataContainer.getFormData()));
			} else if (dataContainer instanceof RevalidateUpdateContainer) {
				((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).revalidate(new FormServerValueContext(this));
			}

			// True only for a CounterBooking.Filter; the map receives the negation and the handler
			// the value itself, so a null filter gives the map true and the handler false.
			boolean isPlanningFilter = filter instanceof CounterBooking.Filter;
			BookingDataMap bookingDataMap = new BookingDataMap(this, bookingHandler,
					((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).getValuationLevel(),
					!isPlanningFilter);
			DefaultFormBookingHandler handler = new DefaultFormBookingHandler(
					this,
					((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).getValuationLevel(),
					bookingHandler,
					bookingDataMap,
					isPlanningFilter);
			((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).createBookings(handler, new FormServerValueContext(this));
			// Missing properties abort the update by exception after bookings were attempted but
			// before the new map is stored, so the previous map remains in the field.
			List missingPropertiesList = handler.getMissingPropertiesList();
			if (!missingPropertiesList.isEmpty()) {
				MediaDocument mediaDocument = convertMissingPropertiesList(missingPropertiesList);
				throw new IllegalUserActionException((Data) mediaDocument.getTextBlock(), null, mediaDocument);
			}
			// The old map is deregistered from this event before it is replaced, so only the
			// current map stays attached.
			if ((PersistentBookingDataMap) getFieldValueAt(bookingDataMapIndex, transaction) != null) {
				((PersistentBookingDataMap) getFieldValueAt(bookingDataMapIndex, transaction)).deregister(this);
			}
			// The new map is stored first and only then asked to push its bookings into the
			// booking handler.
			setFieldValueAt(new PersistentBookingDataMap(bookingDataMap), bookingDataMapIndex, transaction);
			bookingDataMap.updateBookingHandler();

			// Both notifications come after the swap, since register and fillKillingVetos read the
			// newly stored map and form data.
			fireListenerModified();
			fireVetoerModified();
		}
	}

	@Override
	public void register(ListenerRegistrationHelper aHelper) {
		Transaction transaction = Transaction.current();
		// Either field may still be null here, so each is registered only when present.
		if ((PersistentBookingDataMap) getFieldValueAt(bookingDataMapIndex, transaction) != null) {
			((PersistentBookingDataMap) getFieldValueAt(bookingDataMapIndex, transaction)).registerListeners(aHelper);
		}
		if ((PersistentFormData) getFieldValueAt(formDataIndex, transaction) != null) {
			((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).registerOnlyDeltaOrBalanceAccounts(aHelper);

		}
	}

	/**
	 * Ignored unless a booking data map exists and the killed subject is a CounterBookingOwner;
	 * only then is the map told about it.
	 */
	public void subjectKilled(PersistentListenerSubject aSubject) {
		Transaction transaction = Transaction.current();
		if ((PersistentBookingDataMap) getFieldValueAt(bookingDataMapIndex, transaction) == null) {
			return;
		}
		if (!(aSubject instanceof CounterBookingOwner)) {
			return;
		}
		((PersistentBookingDataMap) getFieldValueAt(bookingDataMapIndex, transaction)).subjectKilled((CounterBookingOwner) aSubject);
	}

	public void propertyChange(PersistentNotificationKey aObject, PropertyChangeEvent aEvent) {
		Transaction transaction = Transaction.current();
		if ((PersistentFormData) getFieldValueAt(formDataIndex, transaction) == null) {
			return;
		}
		// Reacts to a single property name and only when the notifying object is an Account; every
		// other event returns early.
		if (!Util.equals(aEvent.getPropertyName(), "ParentPositionChangeProperties.property_parentPositionChange")) {
			return;
		}
		if (!(aObject instanceof Account)) {
			return;
		}
		// The prefix has the form event name, then time level and financial area views in brackets
		// separated by a bar, then a line break, for example "Plan [2024|Area A]\n".
		String errorPrefix = getNameAsString() + " [" + getTimeLevel().createIdentifiableView().toString() + "|"
				+ getFinancialArea().createIdentifiableView().toString() + "]" + "\n";
		AccountUtil.UserMoveAccountHelper helper = new AccountUtil.UserMoveAccountHelper((Account) aObject,
				errorPrefix);
		((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).checkDeltaOrBalanceAccountMoving(helper);
	}

	@Override
	public BusinessEvent newInstance(Journal aJournal) {
		// The new event gets the journal's time level and financial area and a copy of the
		// description document keyed to its own object ID; the form data is not copied here,
		// createCopyFor supplies it.
		FormBusinessEvent businessEvent = new FormBusinessEvent(aJournal.getTimeLevel(),
				aJournal.getFinancialArea());
		businessEvent.setPersistentMediaDocument(
				PersistentMediaDocument.createCopy(
				this.getPersistentMediaDocument(), businessEvent.getObjectID()));
		return businessEvent;
	}

	@Override
	public BusinessEventDataContainer createCopyFor(@NotNull Journal journal) {
		Transaction transaction = Transaction.current();
		// Set when the target journal's financial area differs from this event's, and passed to
		// checkFor as its fourth argument.
		boolean isMonthRangeChanged = !this.getFinancialArea().equals(journal.getFinancialArea());
		FormBEDataContainer businessEventDataContainer = new FormBEDataContainer();
		super.fillDataContainer(businessEventDataContainer, journal.getTimeLevel(), journal.getFinancialArea());
		FormData data = ((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).generateFormData();
		businessEventDataContainer.setFormData(data);
		// The copy carries this event's transaction currency as an identifiable view on its
		// FormData.
		businessEventDataContainer.getFormData().setTransactionCurrency(getTransactionCurrency().createIdentifiableView());
		// checkFor compares this event's usable month range with the target time level's; a result
		// of 3 refuses the copy as INVALID_MONTHRANGE, any other result returns the filled
		// container.
		int dataValue = data.checkFor(new FormServerValueContext(this), getTimeLevel().getUsableMonthRange(),
				journal.getTimeLevel().getUsableMonthRange(), isMonthRangeChanged, false);
		if (dataValue == 3) {
			return BusinessEventDataContainer.INVALID_MONTHRANGE;
		}
		return businessEventDataContainer;
	}

	@Override
	protected BusinessEventDataContainer fitToTimeLevelMonthRange(MonthRange newMonthRange) {
		Transaction transaction = Transaction.current();
		FormBEDataContainer dataContainer = new FormBEDataContainer();
		super.fillDataContainer(dataContainer, getTimeLevel(), getFinancialArea());
		FormData newData = ((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).generateFormData();
		dataContainer.setFormData(newData);
		// Here the new month range is compared against the current time level's usable range, with
		// both flags false.
		int dataValue = newData.checkFor(new FormServerValueContext(this), newMonthRange,
				this.getTimeLevel().getUsableMonthRange(), false, false);
		// A result of 3 yields null; every other result returns the container with the regenerated
		// form data.
		if (dataValue == 3) {
			return null;
		}
		if (dataValue == 2) {
			return dataContainer;
		}
		return dataContainer;
	}

	@Override
	protected boolean isClosable() {
		// Form business events report themselves as never closable.
		return false;
	}

	@Override
	public Set<Journal> getSourceJournals() {
		Transaction transaction = Transaction.current();
		// The form data determines which journals it draws values from, relative to this event's
		// own journal.
		return ((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).getSourceJournals(getJournal());
	}

	@Override
	public BusinessEventState checkState() {
		Transaction transaction = Transaction.current();
		return ((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).checkState(new FormServerValueContext(this));
	}

	@Override
	public BusinessEventDataContainer invertViewValuesChanged(Set<Account> accountsViewValuesInverted) {
		Transaction transaction = Transaction.current();
		// A container is built only when the form data reports that inverting view values changed
		// it; otherwise NO_CHANGES.
		if (((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).invertViewValuesChanged(accountsViewValuesInverted)) {
			FormBEDataContainer businessEventDataContainer = new FormBEDataContainer();
			super.fillDataContainer(businessEventDataContainer, getTimeLevel(), getFinancialArea());
			FormData formData = ((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).generateFormData();
			businessEventDataContainer.setFormData(formData);
			return businessEventDataContainer;
		}
		return BusinessEventDataContainer.NO_CHANGES;
	}

	@Override
	public void setDescriptionMediaDocument(MediaDocument newDoc) {
		// The stored document is updated from the new one under this event's object ID rather than
		// replaced directly.
		setPersistentMediaDocument(
				PersistentMediaDocument.updateBy(this.getPersistentMediaDocument(),
						newDoc, getObjectID()));
	}

	public void fillKillingVetos(KillingVetoableSet aKillingVetos) {
		Transaction transaction = Transaction.current();
		// Vetoer subjects come only from the form data; with none stored nothing is added.
		if((PersistentFormData) getFieldValueAt(formDataIndex, transaction) != null){
			((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).fillKillingVetoerSubjects(aKillingVetos);
		}
	}

	@Override
	public boolean supportPlanningWithCounterBooking() {
		return true;
	}

	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> aKillRejectingReasons) {
		// nothing to do here
	}
	
	private static PersistentFormData newPersistentFormData(FormData originFormData) {
		// The concrete class is named by the incoming FormData, and it needs a constructor taking
		// that FormData as its single argument.
		return (PersistentFormData) ReflectionUtil.newInstanceForClassName(
                originFormData.getPersistentFormClassName(),
				new Object[] { originFormData }
        );
    }

    private static PersistentFormData newPersistentFormDataFromXml(LNElement origin, Journal journal, String className) {
        // The stored class name is first passed through XMLClassNameConverter, and the target
        // class needs a constructor taking the element and the journal.
        return (PersistentFormData) ReflectionUtil.newInstanceForClassName(
                XMLClassNameConverter.convertIfConvertable(className),
				new Object[] { origin, journal }
        );
    }

    @Override
    protected void fillXMLElement(LNElement aElementToFill) {
        Transaction transaction = Transaction.current();
        // The runtime class name is stored as an attribute of the FormData child so restoreFromXml
        // can rebuild the same subclass.
        final LNElement formDataElement = ((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).getXMLElement("FormData");
        formDataElement.setAttribute("className", XMLUtil.toString(((PersistentFormData) getFieldValueAt(formDataIndex, transaction)).getClass().getName()));
        aElementToFill.addChild(formDataElement);
        PersistentMediaDocument.fillXMLElement(aElementToFill, this.getPersistentMediaDocument(), "DescriptionMediaDocument");
    }

    private void restoreFromXml(LNElement fromElement) {
        final LNElement formDataElement = fromElement.getChild("FormData");
		// When the event element carries valuationLevelOID, that object ID and the time level are
		// handed to PersistentPeriodFormData.writeDefaultParameter on the form data element before
		// the element is used to build the form data.
		if(XMLUtil.containsAttribute(fromElement, "valuationLevelOID")) {
			PersistentPeriodFormData.writeDefaultParameter(formDataElement,
					XMLRestoreContext.getObjectID(fromElement, "valuationLevelOID"), getTimeLevel());
		}
        final String formDataClassName = XMLUtil.getString(formDataElement, "className");
        // Going through setFormData also runs the superclass time-level check during restore.
        setFormData(newPersistentFormDataFromXml(formDataElement, getJournal(), formDataClassName));
        // The description document is read from the DescriptionMediaDocument child, the same name
        // fillXMLElement writes.
        setPersistentMediaDocument(PersistentMediaDocument.fromXMLElement(fromElement, "DescriptionMediaDocument",
        		"description", getObjectID()));
    }


	/*LN-CODE:BEGIN*/

	public FormBusinessEvent(final LogConstructorElement _ln_logConstructorElement) {
		// Unlike the public constructors, this one neither notifies the ChangeEventService nor
		// sets form data.
		super(_ln_logConstructorElement);
	}

	public FormBusinessEvent(final InstanceConstructorElement _ln_instanceConstructorElement) {
		super(_ln_instanceConstructorElement);
	}



	/**
	 * These are relative indices; the absolute field index is the value plus 10, so formData is 10
	 * and the booking map 11, and reservedIndex is 2.
	 */
	private static int formDataIndex = 0;
	private static int bookingDataMapIndex = 1;
	private static int reservedIndex = bookingDataMapIndex + 1;

	@Override
	public Object _ln_getFieldValue(final int _ln_fieldIndex) {
		try{
		// Indices 0 to 9 belong to the superclass; 10 maps to formData, 11 to
		// persistentBookingDataMap, and any other value throws IllegalStateException.
		if (_ln_fieldIndex < 10) {
			return super._ln_getFieldValue(_ln_fieldIndex);
		}
		final int _ln_codeFieldIndex = _ln_fieldIndex - 10;
		switch (_ln_codeFieldIndex) {
			case 0: return formData;
			case 1: return persistentBookingDataMap;
			default: throw new IllegalStateException("wrong index: " + _ln_fieldIndex);
		}
		}catch(IllegalUserActionException e){
		throw unwrapUserAction(e);
		}
	}

	@Override
	public void _ln_setFieldValue(final int _ln_fieldIndex, final Object _ln_newValue) {
		try{
		if (_ln_fieldIndex < 10) {
			super._ln_setFieldValue(_ln_fieldIndex, _ln_newValue);
			return;
		}
		// Subtracting 10 gives the local slot, for example index 11 becomes 1 and sets the booking
		// map; the cast makes a value of the wrong type fail with ClassCastException.
		final int _ln_codeFieldIndex = _ln_fieldIndex - 10;
		switch (_ln_codeFieldIndex) {
			case 0: formData = (PersistentFormData)_ln_newValue; return;
			case 1: persistentBookingDataMap = (PersistentBookingDataMap)_ln_newValue; return;
			default: throw new IllegalStateException("wrong index: " + _ln_fieldIndex);
		}
		}catch(IllegalUserActionException e){
		throw unwrapUserAction(e);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Ten superclass fields plus this class's two.
		return 12;
	}

	@Override
	public String _ln_getFieldName(final int _ln_fieldIndex) {
		try{
		if (_ln_fieldIndex < 10) {
			return super._ln_getFieldName(_ln_fieldIndex);
		}
		final int _ln_codeFieldIndex = _ln_fieldIndex - 10;
		switch (_ln_codeFieldIndex) {
			case 0: return "formData";
			case 1: return "persistentBookingDataMap";
			default: throw new IllegalStateException("wrong index: " + _ln_fieldIndex);
		}
		}catch(IllegalUserActionException e){
		throw unwrapUserAction(e);
		}
	}

	@Override
	public boolean _ln_isSwappedField(final int _ln_fieldIndex) {
		try{
		if (_ln_fieldIndex < 10) {
			return super._ln_isSwappedField(_ln_fieldIndex);
		}
		final int _ln_codeFieldIndex = _ln_fieldIndex - 10;
		switch (_ln_codeFieldIndex) {
			// Neither of this class's fields is swapped.
			case 0: return false;
			case 1: return false;
			default: throw new IllegalStateException("wrong index: " + _ln_fieldIndex);
		}
		}catch(IllegalUserActionException e){
		throw unwrapUserAction(e);
		}
	}

	private Object getFieldValueAt(final int _ln_indexDiff, Transaction txn) {
		// Adds the fixed offset of 10 and reads through the transaction's change manager, so
		// uncommitted writes in the same transaction are visible.
		return _ln_getChangeManager(txn).getFieldValue(this, _ln_indexDiff + 10, txn);
	}

	private void setFieldValueAt(final Object _ln_value, final int _ln_indexDiff, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, _ln_indexDiff + 10, _ln_value, txn);
	}

	private Object readSwapField(final int _ln_indexDiff, Transaction txn) {
		// The swap offset comes from the superclass field count rather than the constant 10 used
		// above.
		return txn.readSwapData(this, _ln_indexDiff + super._ln_getFieldCount());
	}

	private void writeSwapField(final Object _ln_value, final int _ln_indexDiff, Transaction txn) {
		txn.writeSwapData(this, _ln_indexDiff + super._ln_getFieldCount(), (Data) _ln_value);
	}
	
/*LN-CODE:END*/

	private static IllegalUserActionException unwrapUserAction(IllegalUserActionException e) {
		// Returns the given exception unchanged.
		return e;
	}

}
