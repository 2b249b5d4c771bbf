package com.calnolio.summa.database.model.financial.reference;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.locale.legacy.GermanStringToDataLegacy;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.widgets.selectionsearch.Fields;
import com.calnolio.sarah.database.misc.OIDList;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.accountvalue.changeactions.AVABChangeAction;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.ValueHolderSymbolFactory;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.listener.ValueDependentBEModificationController;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.ValueHolderUtil;
import com.calnolio.summa.database.model.financial.ValuePercentageConfigurationOwner;
import com.calnolio.summa.database.model.financial.accounttype.AccountTypeChanger;
import com.calnolio.summa.database.model.financial.accounttype.AccountTypeOwner;
import com.calnolio.summa.database.model.financial.ledger.AbstractLedger;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.IllegalReferencePositionsImportHandler;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.database.model.financial.rql.reference.ReferencePositionRQLCapable;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.model.statistic.PersistentAssignmentStateConfig;
import com.calnolio.summa.database.model.statistic.PersistentAssignmentStateController;
import com.calnolio.summa.database.model.statistic.StatisticModel;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.referencePosition.ReferencePositionContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.positionelement.ReferencePositionTreeDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_encode.Encodings;
import ln.base_log.Logger;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.search.FullTextSearchable;
import ln.imdb.search.LNField;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Defines a position which is a 'view' on a referenced set of child accounts or child financial positions.
 */
public class ReferencePosition extends Position implements ValueHolder,
		PersistentListener, ValuePercentageConfigurationOwner, ReferencePositionRQLCapable, FullTextSearchable, DefaultObjectGraphMember {
	
	private static String LEGACY_VERSION = "v1"; // if version attribute is v1
	private static String CURRENT_VERSION = "v2"; // if version attribute is v2
	
	/**
	 * Only the _ln_ accessors touch these backing fields directly; the rest of the class goes
	 * through getField/setField with the *_INDEX constants, so reading a field here directly goes
	 * around the change manager of the current transaction.
	 */
	private ValueHolder valueHolder;
	
	/**
	 * With individual transaction types on, this holds the selected types; otherwise
	 * getReferencedTransactionTypes treats its entries as types to remove from the referenced
	 * holder's category.
	 */
	private OIDList<TransactionType> transactionTypes;
	
	/**
	 * OIDs of child positions and accounts of a referenced financial position that
	 * collectValueHolders leaves out; they are only consulted when the reference is not direct.
	 */
	private PersistentList<Long> positionExceptionOIDList;
	
	/**
	 * Display overrides keyed by the OID of a referenced object; setContainer keeps only keys
	 * found among getReferencedValueHolders, and register subscribes to each key so that
	 * subjectKilled can remove the entry.
	 */
	private PersistentMap<Long,IndividualSetting> individualSettings;
	
	/**
	 * True means the reference yields only the value holder itself; false yields the holder's
	 * children and accounts minus the exceptions.
	 */
	private boolean directReference;
	
	private boolean individualTTs;
	private boolean drillDownEnabled;	
	private boolean invertSign;
	
	/**
	 * Offsets of this class's own fields relative to its first persistent slot; getField and
	 * setField add 9 to them, and the order must match the switch cases in the _ln_ methods.
	 */
	private static int VALUE_HOLDER_INDEX = 0;
	private static int TRANSACTION_TYPES_INDEX = 1;
	private static int POSITION_EXCEPTION_INDEX = 2;
	private static int INDIVIDUAL_SETTINGS_INDEX = 3;
	private static int DIRECT_REFERENCE_INDEX = 4;
	private static int INDIVIDUAL_TTS_INDEX = 5;
	private static int DRILL_DOWN_ENABLED_INDEX = 6;
	private static int INVERT_SIGN_INDEX = 7;
	private static int FIELD_COUNT = 8;
	
	/**
	 * Starts with empty lists and map, a direct reference, no individual transaction types,
	 * drill-down on and no sign inversion; no value holder is set here, setContainer or the import
	 * finalizer supplies it.
	 */
	public ReferencePosition() {
		super();
		Transaction txn = Transaction.current();
		this.transactionTypes = new OIDList<>();
		this.positionExceptionOIDList = new PersistentArrayList<>();
		this.individualSettings = new PersistentHashMap<>();
		setField(true, DIRECT_REFERENCE_INDEX, txn);
		setField(false, INDIVIDUAL_TTS_INDEX, txn);
		setField(true, DRILL_DOWN_ENABLED_INDEX, txn);
		setField(false, INVERT_SIGN_INDEX, txn);
		handleDomainID();
	}
	
	/**
	 * Writes the same defaults as the no-argument constructor and creates the collections that
	 * restoreFromXML fills; the value holder and transaction types are applied later by
	 * MyFinalizer.
	 */
	public ReferencePosition(LNElement element) {
		super(element);
		Transaction txn = Transaction.current();
		this.transactionTypes = new OIDList<>();
		this.positionExceptionOIDList = new PersistentArrayList<>();
		this.individualSettings = new PersistentHashMap<>();
		setField(true, DIRECT_REFERENCE_INDEX, txn);
		setField(false, INDIVIDUAL_TTS_INDEX, txn);
		setField(true, DRILL_DOWN_ENABLED_INDEX, txn);
		setField(false, INVERT_SIGN_INDEX, txn);
		restoreFromXML(element);
		handleDomainID();
	}
	
	@Override
	public boolean isAttributableUpdatable() {
		return false;
	}
	
	@Override
	public Collection<TransactionType> fetchValueAffectingTransactionTypes() {
		Transaction txn = Transaction.current();
		// In individual mode the stored list is returned; otherwise all types of the referenced
		// holder's transaction category, without subtracting the stored list, and an empty set
		// when the holder has no category.
		if ((Boolean)getField(INDIVIDUAL_TTS_INDEX,txn)) {
			return transactionTypes.getIdentifiables();
		} else if (getField(VALUE_HOLDER_INDEX,txn) instanceof TransactionCategoryCapable) {
			return ((TransactionCategoryCapable)getField(VALUE_HOLDER_INDEX,txn)).getTransactionCategory().getTransactionTypes();
		} else {
			return Collections.emptySet();
		}
	}

	@Override
	public Iterator<ValueHolder> getSummableValueChildren(Predicate<ValueHolder> filter) {
		// Delegates to the referenced holder; this method and the next two require the value
		// holder to be set.
		Transaction txn = Transaction.current();
		return ((ValueHolder) getField(VALUE_HOLDER_INDEX,txn)).getSummableValueChildren(filter);
	}
	
	@Override
	public boolean canValuesBeAffectedByOtherValueHolderType() {
		Transaction txn = Transaction.current();
		return ((ValueHolder) getField(VALUE_HOLDER_INDEX,txn)).canValuesBeAffectedByOtherValueHolderType();
	}
	
	@Override
	public boolean hasNoChildren() {
		Transaction txn = Transaction.current();
		return ((ValueHolder) getField(VALUE_HOLDER_INDEX,txn)).hasNoChildren();
	}
	
	@Override
	public long getWorkspaceOID() {
		// The workspace is the parent's position model, so this requires a parent, because
		// getPositionModel returns null without one.
		return getPositionModel().getObjectID();
	}

	@Override
	public AttributableDimensionType getAttributableDimensionType() {
		return AttributableDimensionType.VALUEHOLDER;
	}
	
	@Override
	public final void setParent(Position parent, boolean namespaceChange) {
		// Forcing a namespace change is the only property passed through; everything else comes
		// from the defaults.
		ParentPositionChangeProperties props = ParentPositionChangeProperties.getDefault();
		if (namespaceChange) {
			props = props.forceNamespaceChange();
		}
		setParentPosition(parent,props);
	}
	
	@Override
	public boolean contextAllowsWriteAccess() {
		// Write access is also granted while the current transaction carries the context flag
		// "reference_name_change_context" for this object (default false), which widens access
		// beyond the superclass check.
		if (super.contextAllowsWriteAccess()
			|| (Boolean) Transaction.current().getContext(this, "reference_name_change_context", false))
		{
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean setName(NameData nameData, boolean updateIndex) {
		// Returns false without writing when the name data is unchanged; otherwise the superclass
		// result is passed on.
		if (Util.equals(getNameData(), nameData)) {
			return false;
		} else if (!super.setName(nameData, updateIndex)) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public final void setParentPosition(Position newParent, ParentPositionChangeProperties props) {
		Transaction txn = Transaction.current();
		// Only financial positions (positions or folders) may hold a reference; anything else,
		// including null, is rejected with a user error before any state changes.
		if (!(newParent instanceof FinancialPosition)) {
			throw new IllegalUserActionException(UIText.textDE("Das Elternelement der Referenz '%1' muss eine Position oder ein Ordner sein!").param("%1", getName()).build());
		}
		// The old parent and model are captured before the parent changes, so the saldo switch
		// update and the assignment config checks below can compare old against new.
		Position oldParentMember = getParent();
		FinancialPositionModel oldModel = getPositionModel();
		
		// Walks the new parent and all its ancestors and throws if any has a saldo switch, again
		// before any state changes.
		checkNoSaldoSwitchAbove(newParent);

		super.setParent(newParent,props.isForceNamespaceChange());
		
		// Validation needs the value holder; a new reference, as in createCopy, is moved under its
		// parent before setContainer supplies the holder, so it skips this step.
		if (getField(VALUE_HOLDER_INDEX,txn) != null) {
			ReferenceValidator.validate(this);
			ReferenceValidator.validateReferencedTransactionTypes(this);
		}
		Position newParentMember = getParent();
		
		if (getField(VALUE_HOLDER_INDEX, txn) != null
			&& oldParentMember != newParentMember) 
		{
			// the saldo switch check needs the new parent to be set already
			updateSaldoSwitchForParentChange(oldParentMember,newParentMember);
		}
		
		// Value and journal notifications are skipped until the model is initialized.
		if (ModelRoot.isModelInitialized()) {
			ValueDependentBEModificationController.getInstance().allJournalsModified();
			LNValueStorage.current().accountValueChange(AVABChangeAction.structureChanged);
			
			// When the move crosses position models, assignment configs are checked both for the
			// model left and for the model entered.
			if (oldModel != null 
				&& !oldModel.equals(getPositionModel())) 
			{
				// create the statistic or ba configs if necessary
				PersistentAssignmentStateController.getInstance()
					.checkPersistentAssignmentConfigOwner(oldModel.getObjectID());
				
				PersistentAssignmentStateController.getInstance()
					.checkPersistentAssignmentConfigOwner(getPositionModel().getObjectID());
			}
		}
		scheduleModelEditEvent();
	}
	
	/** add the accounttypeownerlist of this referenceposition and also of all
	 * accounttypeowners which are children of this referenceposition!
	 */
	@Override
	public LinkedHashSet<AccountTypeOwner> getAllDependentAccountTypeOwners() {
		// The reference itself comes first; children that are account type owners add their own
		// dependent owners recursively, and the set drops duplicates while keeping insertion
		// order.
		LinkedHashSet<AccountTypeOwner> owners = new LinkedHashSet<AccountTypeOwner>();
		owners.add(this);
		for (Position p : getChildren()) {
			if (p instanceof AccountTypeOwner) {
				owners.addAll(((AccountTypeOwner)p).getAllDependentAccountTypeOwners());
			}
		}
		return owners;
	}
	
	@Override
	public FinancialPosition getParentPosition() {
		// The cast holds because setParentPosition admits only FinancialPosition parents.
		return (FinancialPosition)getParent();
	}
	
	@Override
	public Position createCopy(boolean copyName, Position parent) {
		// The copy is placed under its parent first, because setContainer reads the position model
		// through the parent; the container then transfers the referenced holder, flags, lists and
		// individual settings, and the copy takes the referenced holder's name. copyName is not
		// consulted.
		ReferencePosition copy = new ReferencePosition();
		copy.setParent(parent, true);
		ReferencePositionContainer cdto = createContainer();
		copy.setContainer(cdto);
		ReferenceValidator.validateReferencedTransactionTypes(copy);
		
		ModelRoot.current().getAttributeValueModel().copyAttributeValueMap(this, copy);
		
		return copy;
	}
	
	/**
	 * Throws when the value holder is neither a Position nor an Account, which includes an unset
	 * holder, so call this only on a reference whose holder is set.
	 */
	public ReferencePositionContainer createContainer() {
		Transaction txn = Transaction.current();
		final ReferencePositionContainer dto = ReferencePositionContainer
				.create();
		
		FinancialPositionModel model;
		long modelOID;
		// A referenced position supplies its own model.
		if (getField(VALUE_HOLDER_INDEX,txn) instanceof Position) {
			model = ((ValueHolder) getField(VALUE_HOLDER_INDEX,txn)).getPositionModel();
			modelOID = model.getObjectID();
		} else if (getField(VALUE_HOLDER_INDEX,txn) instanceof Account) {
			// for a referenced account the model of its parent position is used
			FinancialPosition fp = ((ValueHolder) getField(VALUE_HOLDER_INDEX,txn)).getParentPosition();
			model = fp.getPositionModel();
			modelOID = fp.getPositionModel().getObjectID();
		} else {
			throw new IllegalStateException("Could not create container!");
		}
		dto.setReferenceValueHolderOID(((ValueHolder) getField(VALUE_HOLDER_INDEX,txn)).getObjectID());
		dto.setReferencePositionModelOID(modelOID);
		// The exception list is handed out wrapped by CollectionUtil.unmodifiableList rather than
		// as the persistent list itself.
		dto.setPositionExceptionOIDList(CollectionUtil.unmodifiableList(positionExceptionOIDList));
		dto.setDirectReference((Boolean) getField(DIRECT_REFERENCE_INDEX,txn));
		dto.setIndividualTTs((Boolean) getField(INDIVIDUAL_TTS_INDEX,txn));
		dto.setDrillDownEnabled((Boolean) getField(DRILL_DOWN_ENABLED_INDEX,txn));
		dto.setInvertSign((Boolean)getField(INVERT_SIGN_INDEX,txn));
		dto.setPositionModelType(model.getPositionModelType());
		// Transaction types are passed as OIDs in their stored order.
		List<Long> transactionTypeOIDs = new ArrayList<>();
		for (TransactionType tt : transactionTypes.getIdentifiables()) {
			transactionTypeOIDs.add(tt.getObjectID());
		}
		dto.setTransActionTypeOIDs(transactionTypeOIDs);
		
		// Each individual setting is converted to its container form under the same OID key.
		for (Map.Entry<Long,IndividualSetting> entry : individualSettings.entrySet()) {
			dto.setIndividualSetting(entry.getKey(), entry.getValue().createContainerSetting());
		}
		return dto;
	}
	
	@Override
	public ReferencePositionTreeDataNode createTreeDataNode(@NotNull Symbol icon,int iconSize) {
		// The tree node gets the usual container plus the invert-child-view flag, which requires a
		// parent that is a ValueHolder.
		final ReferencePositionContainer container = createContainer();
		container.setInvertChildViewValues(isInvertChildViewValues());
		final ReferencePositionTreeDataNode node = new ReferencePositionTreeDataNode(getObjectID(), 
					getNameData(), 
					getAccountType(), getPositionModel().getObjectID(),
					container,
		        	ValueHolderSymbolFactory.createSymbol(this),IdentifiableUtil.getURIPath(this));
		node.setShowChangeEventProtocolEnabled();
		return node;
	}

	/** true if values that are displayed by this node have different debitcredit type as
	 * it is in the model (of the referenced accounts), toggled by the invert sign flag.
	 */
	public boolean isInvertChildViewValues() {
		// Worked case: if the parent and the referenced holder have different debit/credit types
		// and the parent's is not NONE, invert starts true and a set invert-sign flag turns it to
		// false; if the parent has NONE, invert stays false and the flag alone decides. Throws
		// when the parent is not a ValueHolder, including when there is none.
		if ((getParent() instanceof ValueHolder)) {
			ValueHolder parent = (ValueHolder) getParent();
			DebitCreditType t = parent.getDebitCreditType();
			boolean parentHasDCType = t != DebitCreditType.NONE;
			
			boolean invert = false;
			if (parentHasDCType) {
				DebitCreditType ref = getValueHolder().getDebitCreditType();
				invert = t != ref;
			}
			if (isInvertSign()) {
				return !invert;
			}
			
			return invert;
		} else {
			throw new IllegalStateException("unexpected case: " + getParent() + " is not a ValueHolder!");
		}
	}
	
	
	public void setContainer(final ReferencePositionContainer dto) {
		final Transaction txn = Transaction.current();
		
		// Snapshot of the holder, the individual flag and the type OIDs before the update; below,
		// they decide whether a saldo switch recalculation is needed.
		ValueHolder before = (ValueHolder) getField(VALUE_HOLDER_INDEX,txn);
		boolean beforeIndividualTTs = (Boolean)getField(INDIVIDUAL_TTS_INDEX,txn);
		long[] beforeTransactionTypes = transactionTypes.getObjectIDs();
		
		// The flags are written before setTransactionTypeOIDs, which resets the individual flag to
		// false when the list is empty, so an empty list overrides a true flag from the container.
		setField(dto.isIndividualTTs(), INDIVIDUAL_TTS_INDEX,txn);
		setField(dto.isDirectReference(), DIRECT_REFERENCE_INDEX,txn);
		setField(dto.isDrillDownEnabled(), DRILL_DOWN_ENABLED_INDEX,txn);
		setField(dto.isInvertSign(),INVERT_SIGN_INDEX,txn);
		
		// Exceptions are replaced before the individual settings are filtered, because the filter
		// reads getReferencedValueHolders, which skips excepted OIDs.
		positionExceptionOIDList.clear();
		positionExceptionOIDList.addAll(dto.getPositionExceptionOIDs());
		// Throws when the OID cannot be resolved or the target does not support references;
		// setValueHolder also moves the registration in ReferencePositionManager and gives this
		// reference the target's name.
		setValueHolder((ValueHolder) IdentifiableManager.current()
				.getIdentifiableThrowRuntimeException(dto.getValueHolderOID()));
		// Runs after setValueHolder so that each type is validated against the new holder's
		// transaction category.
		setTransactionTypeOIDs(dto.getTransactionTypeOIDs());
		
		// Settings whose OID is not among the current referenced holders are dropped, for example
		// a setting for an account that the new exception list excludes; each kept setting marks
		// this reference as changed for full-text search.
		individualSettings.clear();
		for (Long oid : dto.getKeyOIDs()) {
			if (getReferencedValueHolders().contains(IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid))) {
				individualSettings.put(oid,new IndividualSetting(dto.getIndividualSetting(oid)));
				WriteTransaction.current().fullTextSearchableChanged(this);
			}
		}
		
		// Validation runs on the finished state, after the holder, types and settings are all
		// written.
		ReferenceValidator.validate(this);
		
		Position parent = getParent();
		if (parent != null && getField(VALUE_HOLDER_INDEX,txn) != null) {
			// The type comparison only matters when individual types stay in use and neither the
			// holder nor the flag changed; in every other case the first two checks already
			// decide.
			boolean referenceChanged = before == null || !before.equals(getField(VALUE_HOLDER_INDEX,txn));
			boolean individualTTsChanged = beforeIndividualTTs != (Boolean)getField(INDIVIDUAL_TTS_INDEX,txn);
			boolean transactionTypesChanged;
			if (!referenceChanged && !individualTTsChanged && (Boolean)getField(INDIVIDUAL_TTS_INDEX,txn)) {
				// only interesting if inidividual TransactionTypes are used!
				transactionTypesChanged = !sameObjectIDs(beforeTransactionTypes,transactionTypes.getObjectIDs());
			} else {
				transactionTypesChanged = false;
			}
			if (referenceChanged || individualTTsChanged || transactionTypesChanged) {
				// Only the current parent is passed, with null for the old side, since the parent
				// itself did not change.
				updateSaldoSwitchForParentChange(null,parent);
			}
		}
		
		// As in setParentPosition, the notifications run only once the model is initialized, and
		// getPositionModel needs a parent here.
		if (ModelRoot.isModelInitialized()) {
			fireListenerModified();
			LNValueStorage.current().accountValueChange(AVABChangeAction.structureChanged);
			ValueDependentBEModificationController.getInstance().allJournalsModified();
			PersistentAssignmentStateController.getInstance().checkPersistentAssignmentConfigOwner(getPositionModel().getObjectID());
			scheduleModelEditEvent();
		}
	}
	
	@Override
	public FinancialPositionModel getPositionModel() {
		// A reference has no model of its own; it follows its parent and is null without one.
		if (getParent() == null) {
			return null;
		}
		return getParent().getPositionModel();
	}

	@Override
	@Nullable
	public AccountType getAccountType() {
		Transaction txn = Transaction.current();
		if (getParent() == null) {
			return null;
		}

		// The parent's account type wins; the referenced holder's type is used only when the
		// parent has none, and the result is null when neither applies.
		AccountType accountType = ((FinancialPosition)getParent()).getAccountType();
		if (accountType != null) {
			return accountType;
		}
		
		if (getField(VALUE_HOLDER_INDEX, txn) != null) {
			accountType = ((ValueHolder) getField(VALUE_HOLDER_INDEX,txn)).getAccountType();
		}
		return accountType;
	}

	@Override
	public void changeAccountType(AccountType targetAccountType,
			boolean ignoreValueEntries, boolean notify) {
		changeAccountType(targetAccountType, ignoreValueEntries, null, notify);
	}
	
	@Override
	public void changeAccountType(AccountType targetAccountType,
			boolean ignoreValueEntries, @Nullable AccountTypeChanger changer, boolean notify) {
		// Only schedules a model edit event and ignores the target type, since getAccountType
		// derives the type from the parent or the referenced holder.
		scheduleModelEditEvent();
	}
	
	public ValueHolder getValueHolder() {
		Transaction txn = Transaction.current();
		return (ValueHolder) getField(VALUE_HOLDER_INDEX,txn);
	}
	
	public boolean isInvertSign() {
		Transaction txn = Transaction.current();
		return (Boolean)getField(INVERT_SIGN_INDEX,txn);
	}
	
	/**
	 * drilldown is allowed or not. a reference with enabled drilldown allows to process a drilldown to the referenced values
	 * @return true if allowed otherwise false
	 */
	public boolean isDrillDownEnabled() {
		Transaction txn = Transaction.current();
		return (Boolean)getField(DRILL_DOWN_ENABLED_INDEX,txn);
	}
	
	public boolean isIndividualTTs() {
		Transaction txn = Transaction.current();
		return (Boolean)getField(INDIVIDUAL_TTS_INDEX,txn);
	}
	
	/** the referenced value holder for a direct reference, otherwise its child positions and accounts
	 * that are not excluded
	 * @return the list
	 */
	public List<ValueHolder> getReferencedValueHolders() {
		// The predicate admits only financial positions among the children, so other kinds of
		// child are left out; accounts are added separately by collectValueHolders.
		return collectValueHolders(FinancialPosition.class::isInstance);
	}
	
	public boolean isDirectReference() {
		Transaction txn = Transaction.current();
		return (Boolean)getField(DIRECT_REFERENCE_INDEX,txn);
	}
	
	public long[] getReferencedTransactionTypes() {
		Transaction txn = Transaction.current();
		if ((Boolean)getField(INDIVIDUAL_TTS_INDEX,txn)) {
			return transactionTypes.getObjectIDs();
		} else if (transactionTypes.isEmpty()) {
			// an empty list must not select all transactionTypes
			return new long[]{-9999L};
		} else {
			// Otherwise the stored types are subtracted from the referenced holder's category.
			// Example: category types with OIDs 10, 11 and 12 and a stored list holding 11 give
			// {10, 12}. This branch casts the holder to TransactionCategoryCapable.
			List<TransactionType> ttl = IteratorUtil.buildList(((TransactionCategoryCapable)getField(VALUE_HOLDER_INDEX,txn)).getTransactionCategory()
					.getTransactionTypesAsIterator(),new ArrayList<TransactionType>());
			ttl.removeAll(transactionTypes.getIdentifiables());
			int i=0;
			long[] beback = new long[ttl.size()];
			for (TransactionType tt : ttl) {
				beback[i++] = tt.getObjectID();
			}
			return beback;
		}
	}
	
	@NotNull
	public Name getIndividualName(long subjectOID) {
		Transaction txn = Transaction.current();
		// Falls back to Name.NIL when no setting exists for the OID or its individual-name flag is
		// off, so a stored name is ignored unless the flag is set.
		IndividualSetting setting = individualSettings.get(subjectOID);
		if (setting != null 
			&& (Boolean)setting.getField(IndividualSetting.INDIVIDUAL_NAME_INDEX,txn)) 
		{
			return (Name)setting.getField(IndividualSetting.NAME_INDEX,txn);
		} else {
			return Name.NIL;
		}
	}
	
	public Symbol getIndividualIcon(long subjectOID) {
		Transaction txn = Transaction.current();
		// Same rule as getIndividualName, applied to the icon: the stored icon ID is turned into a
		// Symbol only when the flag is set, otherwise Symbol.NIL.
		IndividualSetting setting = individualSettings.get(subjectOID);
		if (setting != null 
			&& (Boolean)setting.getField(IndividualSetting.INDIVIDUAL_ICON_INDEX,txn)) 
		{
			return Symbol.valueOf((Integer)setting.getField(IndividualSetting.ICON_ID_INDEX,txn));
		} else {
			return Symbol.NIL;
		}
	}
	
	@Override
	public ValuePercentageConfigurationOwner getParentValuePercentageOwner() {
		// The cast relies on the parent also being a ValuePercentageConfigurationOwner.
		return (ValuePercentageConfigurationOwner) getParent();
	} 
	
	@Override
	public ValuePercentageConfigurationContainer getValuePercentageConfigurationContainer() {
		// Both percentage methods go through the parent's position model, so they require a
		// parent.
		return getPositionModel().getValuePercentageManager().getValuePercentageConfigurationContainer(this);
	}
	
	public final void setValuePercentageConfiguration(ValuePercentageConfigurationContainer container) {
		getPositionModel().getValuePercentageManager().setValuePercentageConfiguration(this, container);
	}

	@Override
	public void setDebitCreditType(DebitCreditType pType) {
		// The argument is ignored; the type is always derived in getDebitCreditType.
		return;
	}
	
	@Override
	public DebitCreditType getDebitCreditType() {
		Transaction txn = Transaction.current();
		// A parent that is a value holder and not a folder supplies the type, so a reference under
		// a position takes that position's sign; under a folder or a parent that is not a value
		// holder, the referenced holder's own type is used.
		if ((getParent() instanceof ValueHolder)
			&& !(getParent() instanceof FinancialPosition 
					&& ((FinancialPosition)getParent()).isFolder()))
		{
			return ((ValueHolder)getParent()).getDebitCreditType();
		} else {
			return ((ValueHolder) getField(VALUE_HOLDER_INDEX,txn)).getDebitCreditType();
		}
	}

	public boolean containsValueHolder(long oid) {
		// Matches the referenced holders themselves, then searches the subtree of every referenced
		// position, children and accounts at any depth, through containsObjectID.
		for(ValueHolder h: getReferencedValueHolders()) {
			if (h.getObjectID() == oid) {
				return true;
			} else if (h instanceof Position) {
				if (containsObjectID(Collections.singletonList((Position) h),oid)) {
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	protected void doFillIndexable(List<LNField> results) {
		super.doFillIndexable(results);
		
		// overrides the name field with the individual name of the valueholder
		ValueHolder valueHolder = getValueHolder();
		// Only a non-NIL individual name set for the referenced holder itself replaces the indexed
		// name; names set for children of the holder are not used here.
		Name name = valueHolder != null ? getIndividualName(valueHolder.getObjectID()) : Name.NIL;
		if (!name.isNIL()) {
			// Replaces the first NAME field and stops; if the superclass added none, the list
			// stays unchanged.
			for (int i=0;i<results.size();i++) {
				if (results.get(i).getName().equals(Fields.NAME.name())) {
					results.set(i, new LNField(Fields.NAME.name(), name.stringValue(), LNField.Type.STRING));
					return;
				}
			}
		}
	}
	
	public OIDList<TransactionType> getTransactionTypes() {
		return transactionTypes;
	}
	
	@Override
	protected boolean checkChildConstraints(Position pChild) {
		// Returns false for every candidate child.
		return false;
	}
	
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		Transaction txn = Transaction.current();
		// The parent is captured before super.doKill, so the saldo switch update afterwards
		// receives the parent the reference had before the kill.
		Position parent = getParent();
		
		super.doKill(hints);

		// Removes the reference keys kept for the referenced holder in ReferencePositionManager.
		ReferencePositionManager.removeReferenceKeys(this, (ValueHolder) getField(VALUE_HOLDER_INDEX,txn));
		
		PersistentAssignmentStateController.getInstance().checkPersistentAssignmentConfigOwner(getPositionModel().getObjectID());

		updateSaldoSwitchForParentChange(parent,null);		
		ValueDependentBEModificationController.getInstance().allJournalsModified();
		LNValueStorage.current().accountValueChange(AVABChangeAction.structureChanged);
	}
	
	@Override
	public void register(ListenerRegistrationHelper helper) {
		// Subscribes to every stored transaction type and to every object keyed in
		// individualSettings, which is how subjectKilled learns that one of them was deleted.
		helper.registerAll(transactionTypes.getIdentifiables());
		for (Long oid : individualSettings.keySet()) {
			helper.register((PersistentNotificationKey) IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid));
		}
	}

	public void subjectKilled(PersistentListenerSubject subject) {
		// A killed transaction type leaves the stored list; any other killed identifiable has its
		// OID removed from individualSettings, and the listeners, model edit event and value
		// storage are notified in either case.
		if (subject instanceof TransactionType) {
			transactionTypes.remove((TransactionType) subject);
		} else if (subject instanceof Identifiable) {
			individualSettings.remove(Long.valueOf(((Identifiable)subject).getObjectID()));
		}
		fireListenerModified();
		scheduleModelEditEvent();
		LNValueStorage.current().accountValueChange(AVABChangeAction.structureChanged);
	}
	
	void onReferenceRemoved(Identifiable identifiable) {
		Transaction txn = Transaction.current();
		// The removed object leaves the exception list first; the reference is then killed if the
		// object was the referenced holder itself, or if nothing remains referenced after the
		// removal.
		positionExceptionOIDList.remove(identifiable.getObjectID());
		if (Util.equals(identifiable, getField(VALUE_HOLDER_INDEX,txn))) {
			kill();
		} else if (getReferencedValueHolders().isEmpty()) {
			kill();
		}
	}
	
	void removeExceptionOID(@NotNull Identifiable exception) {
		// Drops one exception without the kill checks that onReferenceRemoved performs.
		positionExceptionOIDList.remove(exception.getObjectID());
	}
	
	void onTransactionCategoryChanged(TransactionCategory transactionCategory) {
		// A model whose assignment config is bound to a different transaction category makes this
		// reference obsolete, so it is killed and nothing else runs.
		PersistentAssignmentStateConfig statConfig = persistentAssignmentConfig();
		if (statConfig.getType() == PositionModelType.TransactionCategory
			&& statConfig.getTransactionCategoryOID() != transactionCategory.getObjectID()) 
		{
			kill();
			return;
		}
		
		boolean changed = false;
		// Keeps only the stored types that the new category contains. Example: stored types A and
		// B, category contains only A, so the list becomes [A] and the notifications below fire;
		// if every type is kept, nothing is written, and if none remain, setTransactionTypeOIDs
		// also clears the individual flag.
		List<Long> msketList = new ArrayList<Long>();
		for (TransactionType tt : transactionTypes.getIdentifiables()) {
			if (!transactionCategory.containsTransactionType(tt)) {
				changed = true;
			} else {
				msketList.add(Long.valueOf(tt.getObjectID()));
			}
		}
		
		if (changed) {
			setTransactionTypeOIDs(msketList);
			LNValueStorage.current().accountValueChange(AVABChangeAction.structureChanged);
			ValueDependentBEModificationController.getInstance().allJournalsModified();
			PersistentAssignmentStateController.getInstance().checkPersistentAssignmentConfigOwner(getPositionModel().getObjectID());
			
			scheduleModelEditEvent();
		}
	}

	private List<ValueHolder> collectValueHolders(Predicate<Position> predicate) {
		Transaction txn = Transaction.current();
		// A direct reference returns the holder alone, applying neither the predicate nor the
		// exception list.
		if ((Boolean)getField(DIRECT_REFERENCE_INDEX,txn) == true) {
			return Collections.singletonList((ValueHolder) getField(VALUE_HOLDER_INDEX,txn));
		} else {
			// A non-direct reference whose holder is not a financial position, such as an account,
			// yields an empty list.
			if (getField(VALUE_HOLDER_INDEX,txn) instanceof FinancialPosition) {
				List<ValueHolder> valueHolders = new ArrayList<ValueHolder>();
				
				// Children that pass the predicate come first, then the accounts of the referenced
				// position; both skip excepted OIDs.
				for (Position ek : ((FinancialPosition)getField(VALUE_HOLDER_INDEX,txn)).getChildren()) {
					if (predicate.test(ek) && !positionExceptionOIDList.contains(ek.getObjectID())) {
						valueHolders.add((ValueHolder) ek);
					}
				}

				for (Account acc : ((FinancialPosition)getField(VALUE_HOLDER_INDEX,txn)).getAccounts()) {
					if (!positionExceptionOIDList.contains(acc.getObjectID())) {
						valueHolders.add(acc);
					}
				}
				
				return valueHolders;
			} else {
				return Collections.emptyList();
			}
		}
	}
	
	private void checkNoSaldoSwitchAbove(Position parent) {
		// Starts at the given parent itself, so a saldo switch on the parent blocks the insertion
		// as well as one further up the tree.
		while (parent != null) {
			if (parent instanceof FinancialPosition 
				&& LedgerSaldoSwitchHandler.getInstance().isSaldoSwitchPosition((FinancialPosition) parent)) 
			{
				throw new IllegalUserActionException(UIText.textDE("Die Referenz kann nicht eingefügt werden. Auf der Position '%1' ist ein Saldowechsel aktiviert!").param("%1", parent.getName()).build());
			}
			parent = parent.getParent();
		}
	}
	
	/**
	 * Order-insensitive comparison for arrays of equal length. Example: [5, 7] and [7, 5] count as
	 * equal; [1, 1, 2] and [1, 2, 2] also count as equal, because duplicates collapse in the sets.
	 */
	private boolean sameObjectIDs(long[] oidList1, long[] oidList2) {
		Set<Long> oidSet1 = new HashSet<Long>();
		Set<Long> oidSet2 = new HashSet<Long>();
		
		if (oidList1.length != oidList2.length) {
			return false;
		} else {
			for (int i=0;i<oidList1.length;i++) {
				oidSet1.add(oidList1[i]);
				oidSet2.add(oidList2[i]);
			}
			return oidSet1.equals(oidSet2);
		}
	}
	
	private void updateSaldoSwitchForParentChange(Position oldParent, Position newParent) {
		// A side that is not a financial position, null included, is passed to the handler as
		// null.
		boolean oldParentInpposition = oldParent instanceof FinancialPosition;
		boolean newParentIsPposition = newParent instanceof FinancialPosition;
		// only then the journal may have to be recalculated
		boolean checkSSRecalculation
			= oldParentInpposition || newParentIsPposition;
		
		// Only general ledger models are recalculated, and only when at least one side is a
		// financial position; getPositionModel must be non-null at this point.
		if (getPositionModel().getPositionModelType() == PositionModelType.General_Ledger
			&& checkSSRecalculation) 
		{
			SummaRoot.current().getLedgerSaldoSwitchHandler().checkRecalculateForParentPositionChange(
				oldParentInpposition ? (FinancialPosition) oldParent : null,
				newParentIsPposition ? (FinancialPosition) newParent : null);
		}
	}
	
	
	/**
	 * @return the persistent assignment config of the position model
	 */
	private PersistentAssignmentStateConfig persistentAssignmentConfig() {
		// A ledger model supplies the config directly; every other model is cast to
		// StatisticModel.
		FinancialPositionModel model = getPositionModel();
		if (model instanceof AbstractLedger) {
			return ((AbstractLedger)getPositionModel()).getPersistentAssignmentStateConfig();
		} else {
			return ((StatisticModel)getPositionModel()).getPersistentAssignmentStateConfig();
		}			
	}
	
	private boolean containsObjectID(List<Position> source, long oid) {
		// Depth-first: each position is checked by its own OID, then its children recursively,
		// then its accounts when it is a financial position.
		for(Position p: source) {
			if (p.getObjectID() == oid) {
				return true;
			} else if (containsObjectID(p.getChildren(),oid)) {
				return true;
			}
			if (p instanceof FinancialPosition) {
				for(Account a: ((FinancialPosition)p).getAccounts()) {
					if (a.getObjectID() == oid) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private void setValueHolder(ValueHolder valueHolder) {
		Transaction txn = Transaction.current();
		// Targets that do not support references are rejected before anything changes.
		if (!valueHolder.supportReference()) {
			throw new IllegalUserActionException(UIText.textDE("Das Element '%1' kann nicht referenziert werden!").param("%1", valueHolder.getName()).build());
		}
		// The old holder's registration in ReferencePositionManager is removed before the new one
		// is added, so the manager holds one target per reference.
		if (getField(VALUE_HOLDER_INDEX,txn) != null) {
			ReferencePositionManager.removeReference(this, (ValueHolder) getField(VALUE_HOLDER_INDEX,txn));
		}
		setField(valueHolder, VALUE_HOLDER_INDEX,txn);
		ReferencePositionManager.addReference(this, (ValueHolder) getField(VALUE_HOLDER_INDEX,txn));
		// The reference takes the target's name.
		setName(((ValueHolder) getField(VALUE_HOLDER_INDEX,txn)).getNameData());
	}
	
	private void setTransactionTypeOIDs(List<Long> transactionTypeOIDs) {
		Transaction txn = Transaction.current();
		// The list is rebuilt from scratch; each OID must resolve to a TransactionType and, when
		// the holder has a transaction category, must pass
		// ValueHolderUtil.validateTransactionType.
		transactionTypes.clear();
		for (Long oid : transactionTypeOIDs) {
			TransactionType tt = (TransactionType) IdentifiableManager.current()
					.getIdentifiableThrowRuntimeException(oid);
            if (getField(VALUE_HOLDER_INDEX,txn) instanceof TransactionCategoryCapable) {
            	ValueHolderUtil.validateTransactionType((TransactionCategoryCapable) getField(VALUE_HOLDER_INDEX,txn), tt);
            }
			transactionTypes.add(tt);
		}
		// An empty list always turns individual mode off, even when the caller set the flag just
		// before.
		if (transactionTypeOIDs.isEmpty()) {
			setField(false, INDIVIDUAL_TTS_INDEX,txn);
		}
		scheduleModelEditEvent();
		fireListenerModified();
	}

	@Override
	protected LNElement getXMLElement(String name) {
		Transaction txn = Transaction.current();
		LNElement element = super.getXMLElement(name);
		// Always written as CURRENT_VERSION, so restoreFromXML takes its non-legacy branch on
		// reimport; the value holder must be set for this method to complete.
		element.setAttribute("version", XMLUtil.toString(CURRENT_VERSION));
		element.setAttribute("valueHolderOID", XMLUtil.toString(((ValueHolder) getField(VALUE_HOLDER_INDEX,txn)).getObjectID()));
		element.setAttribute("directReference", XMLUtil.toString((Boolean) getField(DIRECT_REFERENCE_INDEX,txn)));
		element.setAttribute("isIndividualTTs", XMLUtil.toString((Boolean) getField(INDIVIDUAL_TTS_INDEX,txn)));
		element.setAttribute("drillDownEnabled", XMLUtil.toString((Boolean) getField(DRILL_DOWN_ENABLED_INDEX,txn)));
		element.setAttribute("invertSign", XMLUtil.toString((Boolean) getField(INVERT_SIGN_INDEX,txn)));
		// Types, exceptions and individual settings become child elements, which restoreFromXML
		// reads back by these element names.
		for (TransactionType tt : transactionTypes.getIdentifiables()) {
			LNElement ttElement = new LNElement("TransactionTypeOIDElement");
			ttElement.setAttribute("transactionTypeOID", XMLUtil.toString(tt.getObjectID()));
			element.addChild(ttElement);
		}
		for (Long oid : positionExceptionOIDList) {
			LNElement oidElement = new LNElement("PositionExceptionOIDElement");
			oidElement.setAttribute("oid", XMLUtil.toString(oid));
			element.addChild(oidElement);
		}
		for(Map.Entry<Long, IndividualSetting> entries : individualSettings.entrySet()) {
			Long oidKey = entries.getKey();
			LNElement individualSettingElement = new LNElement("IndividualSettings");
			individualSettingElement.setAttribute("oidKey", XMLUtil.toString(oidKey));
			entries.getValue().fillXMLElement(individualSettingElement);
			element.addChild(individualSettingElement);
		}
		return element;
	}
	
	private void restoreFromXML(final LNElement source) {
		final Transaction txn = Transaction.current();
		// Each flag falls back to the same default as the constructors when its attribute is
		// missing.
		setField(XMLUtil.getBoolean(source, "directReference", true), DIRECT_REFERENCE_INDEX,txn);
		setField(XMLUtil.getBoolean(source, "isIndividualTTs", false), INDIVIDUAL_TTS_INDEX,txn);
		setField(XMLUtil.getBoolean(source, "drillDownEnabled", true), DRILL_DOWN_ENABLED_INDEX,txn);
		setField(XMLUtil.getBoolean(source, "invertSign", false), INVERT_SIGN_INDEX,txn);
		
		List<?> children = source.getChildren("TransactionTypeOIDElement");
		List<Long> ttOIDs = new ArrayList<>();
		for (Object o : children) {
			LNElement child = (LNElement) o;
			// Types already deleted, or marked as query types, are skipped; OIDs that are not
			// positive are kept without lookup. The resulting list goes to MyFinalizer rather than
			// being applied now.
			long oid = XMLRestoreContext.getObjectID(child, "transactionTypeOID");
			if (oid > 0 && IdentifiableManager.current().isDeleted(oid)) {
				continue;
			} else if (oid > 0
				&& ((TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException(oid)).isQueryTransactionType()) 
			{
				continue;
			}
			ttOIDs.add(oid);
		}
		// With no importable types left, individual mode is turned off.
		if (ttOIDs.isEmpty()) {
			setField(false, INDIVIDUAL_TTS_INDEX,txn);
		}

		String version = XMLUtil.getStringOrNull(source, "version");
		// Only the legacy marker is refused; a missing version attribute is read like the current
		// format.
		if (Util.equals(version, LEGACY_VERSION)) {
			throw new UnsupportedOperationException("unsupported legacy!");
        } else {
        	List<?> child = source.getChildren("IndividualSettings");
    		for (Object o : child) {
				LNElement el = (LNElement) o;
				Long key = XMLRestoreContext.getObjectID(el, "oidKey");
				IndividualSetting setting = new IndividualSetting(el);
				individualSettings.put(key, setting);
			}
    		List<?> oidList = source.getChildren("PositionExceptionOIDElement");
    		for (Object o : oidList) {
    			LNElement el = (LNElement) o;
    			positionExceptionOIDList.add(Long.valueOf(XMLRestoreContext.getObjectID(el, "oid")));
			}
        }
		
		// The holder OID is only resolved when MyFinalizer executes, where it is looked up in the
		// IdentifiableManager and, failing that, in the import context.
		final long valueHolderOID =  XMLUtil.getLong(source, "valueHolderOID");
		
		// The finalizer receives the live individualSettings map, so its later removal of deleted
		// keys acts on this reference's persistent map.
		FinancialPositionModel.getOrCreateFinancialPositionModelFinalizer().addFinalizer(
			new MyFinalizer(getObjectID(),ttOIDs,valueHolderOID,individualSettings));
	}
	
	@Override
	public Object _ln_getFieldValue(int index) {
		// Slots below 9 belong to the superclass; slots 9 to 16 map to this class's fields in
		// *_INDEX order.
		if (index < 9) {
			return super._ln_getFieldValue(index);
		}
		switch (index - 9) {
			case 0:
				return valueHolder;
			case 1:
				return transactionTypes;
			case 2:
				return positionExceptionOIDList;
			case 3:
				return individualSettings;
			case 4:
				return directReference;
			case 5:
				return individualTTs;
			case 6:
				return drillDownEnabled;
			case 7:
				return invertSign;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		if (index < 9) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - 9) {
			case 0:
				valueHolder = (ValueHolder) value;
				return;
			case 1:
				transactionTypes = (OIDList<TransactionType>) value;
				return;
			case 2:
				positionExceptionOIDList = (PersistentList<Long>) value;
				return;
			case 3:
				individualSettings = (PersistentMap<Long, IndividualSetting>) value;
				return;
			case 4:
				directReference = (Boolean) value;
				return;
			case 5:
				individualTTs = (Boolean) value;
				return;
			case 6:
				drillDownEnabled = (Boolean) value;
				return;
			case 7:
				invertSign = (Boolean) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	@Override
	public int _ln_getFieldCount() {
		// Nine superclass slots plus this class's eight.
		return 17;
	}
	
	@Override
	public String _ln_getFieldName(int index) {
		if (index < 9) {
			return super._ln_getFieldName(index);
		}
		switch (index - 9) {
			case 0:
				return "valueHolder";
			case 1:
				return "transactionTypes";
			case 2:
				return "positionExceptionOIDList";
			case 3:
				return "individualSettings";
			case 4:
				return "directReference";
			case 5:
				return "individualTTs";
			case 6:
				return "drillDownEnabled";
			case 7:
				return "invertSign";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	@Override
	public boolean _ln_isSwappedField(int index) {
		// None of this class's own fields is swapped.
		if (index < 9) {
			return super._ln_isSwappedField(index);
		}
		switch (index - 9) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}
	
	// reads an own persistent field through the change manager of the transaction
	private Object getField(int index, Transaction txn) {
		// Example: VALUE_HOLDER_INDEX 0 becomes slot 9 and INVERT_SIGN_INDEX 7 becomes slot 16,
		// the last of the 17 reported by _ln_getFieldCount.
		return _ln_getChangeManager(txn).getFieldValue(this, index + 9, txn);
	}
	
	// writes an own persistent field through the change manager of the transaction
	private void setField(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + 9, value, txn);
	}
	
	private Object readSwapField(int index, Transaction txn) {
		return txn.readSwapData(this, index + super._ln_getFieldCount());
	}
	
	private void writeSwapField(Object value, int index, Transaction txn) {
		txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}
	
	/**
	 * Unlike the two other constructors, these set no field defaults and do not call
	 * handleDomainID.
	 */
	public ReferencePosition(LogConstructorElement element) {
		super(element);
	}
	
	public ReferencePosition(InstanceConstructorElement element) {
		super(element);
	}
	
	/**
	 * Deferred import step created by restoreFromXML; it holds OIDs rather than objects, so the
	 * referenced holder and the types are looked up at execution time.
	 */
	private static class MyFinalizer implements XMLImportFinalizer.Finalizer {
		private final List<Long> transactionTypeOIDs;
		private final long positionOID;
		private final long valueHolderOID;
		private Map<Long, IndividualSetting> individualSettings;

		public MyFinalizer(long positionOID, List<Long> transactionTypeOIDs,
				long valueHolderOID, Map<Long, IndividualSetting> individualSettings) {
			this.positionOID = positionOID;
			this.transactionTypeOIDs = transactionTypeOIDs;
			this.valueHolderOID = valueHolderOID;
			this.individualSettings = individualSettings;
		}

		@Override
		public void execute() {
			final Transaction txn = Transaction.current();
			ReferencePosition refPos = (ReferencePosition) IdentifiableManager.current()
					.getIdentifiableThrowRuntimeException(positionOID);
			
            // value holder can be accounts or positions
			ValueHolder vh;
			
			try {
				// Existing objects are looked up first; an OID unknown to the manager is taken
				// from the import context and must then be a BookableAccount.
				vh = (ValueHolder) IdentifiableManager.current().getIdentifiable(valueHolderOID);
			} catch (IdentifiableNotFoundException e) {
				// try if value holder to be imported (i.e. subject)
				vh = (BookableAccount)XMLRestoreContext.getImportObjectFor(valueHolderOID);
			}
			
			// a referenced folder is illegal
			if (vh instanceof FinancialPosition && ((FinancialPosition)vh).isFolder()) {
				// The folder reference is registered as illegal and left without a value holder,
				// yet the steps below still run for it.
				IllegalReferencePositionsImportHandler.addIllegalReferenceBecauseOfReferencedFolder(refPos);
			} else {
				refPos.setValueHolder(vh);
			}
			
			// register (illegal) reference positions below a saldo switch
			if (PositionModelType.General_Ledger == refPos.getPositionModel().getPositionModelType()) {
				GeneralLedger ledger = (GeneralLedger) refPos.getPositionModel();
				if (!ledger.isStatisticBook()) {

					Set<? extends Position> allSaldoswitchPositions = LedgerSaldoSwitchHandler.getInstance()
							.getAllSaldoSwitchParentPositionsIncludingItself(refPos.getParentPosition());
					if (allSaldoswitchPositions != null) {
						allSaldoswitchPositions
							.stream()
							.filter(position -> position instanceof LedgerPosition)
							.forEach(posWithSaldoSwitch -> 
								IllegalReferencePositionsImportHandler.addIllegalReferenceBecauseOfSaldoSwitchParent(refPos, (LedgerPosition)posWithSaldoSwitch));
					}
				}
			}
			
            // A holder without a transaction category ends the finalizer here, so the cleanup of
            // individual settings and exceptions below is skipped for it; stored types are not
            // applied and only produce a fatal log entry.
            if (!(vh instanceof TransactionCategoryCapable)) {
            	if (!transactionTypeOIDs.isEmpty()) {
                  	Logger.fatal(Text.safeValueOf("Trying to import transactionTypes for a non transactionTypeCapable valueHolder "+vh));
            	}
            	return;
            } else {
                // Same validation as in setContainer: each type must belong to the holder's
                // category.
                refPos.setTransactionTypeOIDs(transactionTypeOIDs);
            }
            // removes individual settings of deleted objects
            individualSettings.entrySet().removeIf(ent -> IdentifiableManager.current().isDeleted(ent.getKey()));
            // removes exceptions of deleted objects or of objects outside the value holder
            ((PersistentList<Long>)refPos.getField(POSITION_EXCEPTION_INDEX,txn)).removeIf(exList -> isDeleted(exList) || isForeignTo(exList, refPos.getValueHolder()));
		}
		
		/**
		 * Uses the current deletion state of the IdentifiableManager.
		 */
		private boolean isDeleted(long oid) {
			return IdentifiableManager.current().isDeleted(oid);
		}
		
		/**
		 * An exception counts as foreign unless its parent position (for an account) or its parent
		 * (for a position) is the value holder; objects of any other kind have no parent here and
		 * always count as foreign. Example: an account under a sibling position of the holder is
		 * removed.
		 */
		private boolean isForeignTo(long oid, @NotNull final ValueHolder valueHolder) {
			Identifiable id = IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid);
			Position parent = null;
			if (id instanceof Account) {
				parent = ((Account) id).getParentPosition();
			} else if (id instanceof Position) {
				parent = ((Position)id).getParent();
			}

			return ! valueHolder.equals(parent);
		}
	}
	
	/**
	 * The Individual Correction configurations of the virtual referenced subject 
	 *
	 */
	@Persistent
	public final static class IndividualSetting extends DefaultPersistentObject  implements DefaultObjectGraphMember{
		/**
		 * Each override value has its own flag; getIndividualName and getIndividualIcon use a
		 * value only when its flag is set. The indices are slot numbers without offset.
		 */
		private Name name; private static int NAME_INDEX =0;
		private int iconID; private static int ICON_ID_INDEX =1;
		private int rowFormatID; private static int ROW_FORMAT_ID_INDEX =2;
		private byte color; private static int COLOR_INDEX =3;
		
		private boolean individualName; private static int INDIVIDUAL_NAME_INDEX =4;
		private boolean individualColor; private static int INDIVIDUAL_COLOR_INDEX =5;
		private boolean individualFormat; private static int INDIVIDUAL_FORMAT_INDEX =6;
		private boolean individualIcon; private static int INDIVIDUAL_ICON_INDEX =7;
		private static int FIELD_COUNT =8;
		
		/**
		 * Writes a NIL name and turns every flag off before reading the element, so missing flag
		 * attributes leave the override disabled.
		 */
		private IndividualSetting(LNElement source) {
			super();
			Transaction txn = Transaction.current();
			setField(Name.NIL,NAME_INDEX,txn);
			setField(false,INDIVIDUAL_NAME_INDEX,txn);
			setField( false,INDIVIDUAL_COLOR_INDEX,txn);
			setField( false,INDIVIDUAL_FORMAT_INDEX,txn);
			setField( false,INDIVIDUAL_ICON_INDEX,txn);
			restoreFromXML(source);
		}
		
		/**
		 * The defaults are written first and then overwritten by the container's values.
		 */
		private IndividualSetting(ReferencePositionContainer.IndividualSetting container) {
			super();
			Transaction txn = Transaction.current();
			setField(Name.NIL,NAME_INDEX,txn);
			setField( false,INDIVIDUAL_NAME_INDEX,txn);
			setField( false,INDIVIDUAL_COLOR_INDEX,txn);
			setField( false,INDIVIDUAL_FORMAT_INDEX,txn);
			setField( false,INDIVIDUAL_ICON_INDEX,txn);
			setField( container.getName(),NAME_INDEX,txn);
			setField( container.getIconID(),ICON_ID_INDEX,txn);
			setField( container.getRowFormatID(),ROW_FORMAT_ID_INDEX,txn);
			setField( container.getColor(),COLOR_INDEX,txn);
			setField( container.isIndividualColor(),INDIVIDUAL_COLOR_INDEX,txn);
			setField( container.isIndividualName(),INDIVIDUAL_NAME_INDEX,txn);
			setField( container.isIndividualFormat(),INDIVIDUAL_FORMAT_INDEX,txn);
			setField( container.isIndividualIcon(),INDIVIDUAL_ICON_INDEX,txn);
		}
		
		/**
		 * Mirror of the container constructor, used by createContainer for each map entry.
		 */
		private ReferencePositionContainer.IndividualSetting createContainerSetting() {
			Transaction txn = Transaction.current();
			ReferencePositionContainer.IndividualSetting cs = ReferencePositionContainer.createNewIndividualSetting();
			cs.setColor( (Byte)getField(COLOR_INDEX,txn));
			cs.setIconID( (Integer)getField(ICON_ID_INDEX,txn));
			cs.setName( (Name)getField(NAME_INDEX,txn));
			cs.setRowFormatID( (Integer)getField(ROW_FORMAT_ID_INDEX,txn));
			cs.setIndividualColor( (Boolean)getField(INDIVIDUAL_COLOR_INDEX,txn));
			cs.setIndividualIcon( (Boolean)getField(INDIVIDUAL_ICON_INDEX,txn));
			cs.setIndividualFormat( (Boolean)getField(INDIVIDUAL_FORMAT_INDEX,txn));
			cs.setIndividualName( (Boolean)getField(INDIVIDUAL_NAME_INDEX,txn));
			return cs;
		}
		
		public void fillXMLElement(LNElement element) {
			Transaction txn = Transaction.current();
			// The name is always written as encoded name data, so a re-export replaces the legacy
			// attribute form.
			element.setAttribute("individualnamedata", Encodings.encodeToXML((Name)getField(NAME_INDEX,txn)));
			element.setAttribute("individualicon", XMLUtil.toString((Integer)getField(ICON_ID_INDEX,txn)));
			element.setAttribute("individualformat", XMLUtil.toString((Integer)getField(ROW_FORMAT_ID_INDEX,txn)));
			element.setAttribute("individualcolor", XMLUtil.toString((Byte)getField(COLOR_INDEX,txn)));
			element.setAttribute("hasindividualname", XMLUtil.toString((Boolean)getField(INDIVIDUAL_NAME_INDEX,txn)));
			element.setAttribute("hasindividualicon", XMLUtil.toString((Boolean)getField(INDIVIDUAL_ICON_INDEX,txn)));
			element.setAttribute("hasindividualformat", XMLUtil.toString((Boolean)getField(INDIVIDUAL_FORMAT_INDEX,txn)));
			element.setAttribute("hasindividualcolor", XMLUtil.toString((Boolean)getField(INDIVIDUAL_COLOR_INDEX,txn)));
		}
		
		private void restoreFromXML(LNElement source) {
			Transaction txn = Transaction.current();
			// The legacy attribute wins when both are present; with neither, the name stays NIL.
			if(XMLUtil.containsAttribute(source, "individualname")) { // if there is legacy name data
				setField(GermanStringToDataLegacy.getNameByImport(source, "individualname"),NAME_INDEX,txn);
			} else if (XMLUtil.containsAttribute(source, "individualnamedata")){
				setField((Name)Encodings.decodeFromXML(XMLUtil.getString(source, "individualnamedata")),NAME_INDEX,txn);
			}
			// Unlike the flags below, icon, format and color are read without a default value.
			setField( XMLUtil.getInteger(source, "individualicon"),ICON_ID_INDEX,txn);
			setField( XMLUtil.getInteger(source, "individualformat"),ROW_FORMAT_ID_INDEX,txn);
			setField( XMLUtil.getByte(source, "individualcolor"),COLOR_INDEX,txn);
			setField( XMLUtil.getBoolean(source, "hasindividualname",false),INDIVIDUAL_NAME_INDEX,txn);
			setField( XMLUtil.getBoolean(source, "hasindividualicon",false),INDIVIDUAL_ICON_INDEX,txn);
			setField( XMLUtil.getBoolean(source, "hasindividualformat",false),INDIVIDUAL_FORMAT_INDEX,txn);
			setField( XMLUtil.getBoolean(source, "hasindividualcolor",false),INDIVIDUAL_COLOR_INDEX,txn);
            // an individual icon without icon id falls back to the default icon
            if ((Boolean)getField(INDIVIDUAL_ICON_INDEX,txn) && (Integer)getField(ICON_ID_INDEX,txn) == 0) {
                setField( Symbol.DEFAULT_16.getIconID(),ICON_ID_INDEX,txn);
            }
            // an invalid color disables the individual color
            if (!isValidColor((Byte)getField(COLOR_INDEX,txn))) {
                setField( false,INDIVIDUAL_COLOR_INDEX,txn);
            }
		}
        
        private boolean isValidColor(byte color) {
            if (color == 1 || color == 2 || color == 3) {
                return true;
            }
            return false;
        }
		
		/**
		 * The slot order 0 to 7 must match the *_INDEX constants declared next to the fields.
		 */
		public Object _ln_getFieldValue(int index) {
			switch (index) {
				case 0:
					return this.name;
				case 1:
					return iconID;
				case 2:
					return rowFormatID;
				case 3:
					return color;
				case 4:
					return individualName;
				case 5:
					return individualColor;
				case 6:
					return individualFormat;
				case 7:
					return individualIcon;
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}
		
		public void _ln_setFieldValue(int index, Object value) {
			switch (index) {
				case 0:
					this.name = (Name) value;
					return;
				case 1:
					iconID = (Integer) value;
					return;
				case 2:
					rowFormatID = (Integer) value;
					return;
				case 3:
					color = (Byte) value;
					return;
				case 4:
					individualName = (Boolean) value;
					return;
				case 5:
					individualColor = (Boolean) value;
					return;
				case 6:
					individualFormat = (Boolean) value;
					return;
				case 7:
					individualIcon = (Boolean) value;
					return;
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}
		
		@Override
		public int _ln_getFieldCount() {
			// Eight own slots and no superclass fields, which matches the offset 0 in getField and
			// setField.
			return 8;
		}
		
		public String _ln_getFieldName(int index) {
			switch (index) {
				case 0:
					return "name";
				case 1:
					return "iconID";
				case 2:
					return "rowFormatID";
				case 3:
					return "color";
				case 4:
					return "individualName";
				case 5:
					return "individualColor";
				case 6:
					return "individualFormat";
				case 7:
					return "individualIcon";
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}
		
		public boolean _ln_isSwappedField(int index) {
			switch (index) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					return false;
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}
		
		// reads a persistent field through the change manager of the transaction
		private Object getField(int index, Transaction txn) {
			return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
		}
		
		// writes a persistent field through the change manager of the transaction
		private void setField(Object value, int index, Transaction txn) {
			_ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
		}
		
		private Object readSwapField(int index, Transaction txn) {
			return txn.readSwapData(this, index + super._ln_getFieldCount());
		}
		
		private void writeSwapField(Object value, int index, Transaction txn) {
			txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
		}
		
		public IndividualSetting(LogConstructorElement element) {
			super(element);
		}
		
		public IndividualSetting(InstanceConstructorElement element) {
			super(element);
		}
	}
}
