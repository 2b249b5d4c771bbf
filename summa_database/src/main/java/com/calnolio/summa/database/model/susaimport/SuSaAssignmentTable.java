/*
 * Keeps an import assignment table, which maps source names from imported trial balance data to
 * model objects by dimension: accounts (plain and per account type), companies as profit centers,
 * transaction types, valuation and time levels, legal entity partners and transaction currencies.
 * The four own properties are stored as persistent fields read and written through the current
 * transaction's change manager. The assignments live in PersistentSusaAssignmentManager under this
 * table and are reached by assignment type. The AssignmentTable lookups resolve document
 * parameters either by object ID or through these assignments. A flat container copy supports
 * editing, and an XML form supports backup and restore.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModelElement;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.susaimport.PersistentAssignment.AssignmentType;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.AssignmentKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An assignment table of the data import: it maps the names found in imported data (accounts,
 * companies, transaction types, data and valuation levels, partners, currencies) to the objects of
 * the model. The assignments themselves are kept in the model's assignment index under the table's
 * object ID (see {@link PersistentSusaAssignmentManager}).
 */
public class SuSaAssignmentTable extends AbstractImportConfiguration implements AssignmentTable, UsageOwner, DefaultObjectGraphMember {

	/**
	 * Returned by getWriteAccessPermissions, so editing the table needs only the
	 * edit-assignment-table permission.
	 */
	private static final Set<Permission> WRITE_PERMISSIONS = Set.of(SummaPermissions.ImportPermissions.EDIT_ASSIGNMENT_TABLE);

	/**
	 * Indexes relative to the superclass's field count: with, say, 10 inherited fields, the
	 * general ledger is absolute field 10 and the description field 13.
	 */
	private static final int GENERAL_LEDGER_INDEX = 0;
	private static final int ACCOUNT_FRAMEWORK_INDEX = 1;
	private static final int RENAME_TO_SOURCE_INDEX = 2;
	private static final int DESCRIPTION_INDEX = 3;
	/**
	 * Must equal the number of own indexes above, because _ln_getFieldCount and _ln_isSwappedField
	 * rely on it.
	 */
	private static final int OWN_FIELD_COUNT = 4;

	private GeneralLedger generalLedger;
	private AccountFramework accountFramework;
	private boolean renameToSource;
	private PersistentMediaDocument description;

	/**
	 * Only the ledger and the rename flag are written here. The rename flag must hold a Boolean
	 * because isRenameToSourceEnabled unboxes it.
	 */
	public SuSaAssignmentTable(@NotNull GeneralLedger generalLedger) {
		super();
		Transaction transaction = Transaction.current();
		writeField(generalLedger, GENERAL_LEDGER_INDEX, transaction);
		writeField(false, RENAME_TO_SOURCE_INDEX, transaction);
	}

	/** Restores a table and its assignments written by getLNXMLElement. */
	public SuSaAssignmentTable(LNElement element) {
		super(element);
		Transaction transaction = Transaction.current();
		// When the attribute is absent, the ledger is looked up by a fixed object ID, and a failed
		// lookup throws at runtime.
		writeField(XMLUtil.containsAttribute(element, "financialPositionModelOID")
				? XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "financialPositionModelOID")
				: IdentifiableManager.current().getIdentifiableThrowRuntimeException(1700L), GENERAL_LEDGER_INDEX, transaction);
		writeField(XMLUtil.getBoolean(element, "renameToSource", false), RENAME_TO_SOURCE_INDEX, transaction);
		// The account framework is written only when its attribute is present.
		if (XMLUtil.containsAttribute(element, "accountFrameworkOID")) {
			writeField(XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "accountFrameworkOID"), ACCOUNT_FRAMEWORK_INDEX, transaction);
		}
		writeField(PersistentMediaDocument.fromXMLElement(element, "Description", "description", getObjectID()), DESCRIPTION_INDEX, transaction);
		// Reads one child per assignment type, named after the enum constant, as getLNXMLElement
		// writes them. A missing type element simply adds no assignments of that type.
		for (AssignmentType type : AssignmentType.values()) {
			LNElement typeElement = element.getChild(type.name());
			if (typeElement != null) {
				for (LNElement assignmentElement : typeElement.getChildren("Assignment")) {
					PersistentSusaAssignmentManager.createPersistentAssignment(this, type, assignmentElement);
				}
			}
		}
	}

	/**
	 * Passes the element to the superclass only; no own field is written here.
	 */
	public SuSaAssignmentTable(LogConstructorElement element) {
		super(element);
	}

	public SuSaAssignmentTable(InstanceConstructorElement element) {
		super(element);
	}

	// --- properties

	/** The general ledger whose accounts the table assigns. */
	public GeneralLedger getFinancialPositionModel() {
		// Field reads go through the transaction's change manager via readField, not the plain
		// Java fields.
		return (GeneralLedger) readField(GENERAL_LEDGER_INDEX, Transaction.current());
	}

	@Nullable
	public AccountFramework getAccountFramework() {
		return (AccountFramework) readField(ACCOUNT_FRAMEWORK_INDEX, Transaction.current());
	}

	public void setAccountFramework(@Nullable AccountFramework framework) {
		writeField(framework, ACCOUNT_FRAMEWORK_INDEX, Transaction.current());
		// Each setter schedules a model edit event after writing.
		scheduleModelEditEvent();
	}

	/** Whether imported objects are renamed to their source names. */
	public boolean isRenameToSourceEnabled() {
		return (Boolean) readField(RENAME_TO_SOURCE_INDEX, Transaction.current());
	}

	public void setRenameToSourceEnabled(boolean enabled) {
		writeField(enabled, RENAME_TO_SOURCE_INDEX, Transaction.current());
		scheduleModelEditEvent();
	}

	public MediaDocument getMediaDocument() {
		// Converted from the stored persistent form on every call.
		return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(DESCRIPTION_INDEX, Transaction.current()));
	}

	public void setMediaDocument(@Nullable MediaDocument document) {
		Transaction transaction = Transaction.current();
		// Merges the new document into the stored one under this table's object ID, and stores the
		// result.
		writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument) readField(DESCRIPTION_INDEX, transaction), document, getObjectID()),
				DESCRIPTION_INDEX, transaction);
		scheduleModelEditEvent();
	}

	// --- assignments

	private static Iterator<Assignment> asAssignments(Iterator<PersistentAssignment> assignments) {
		// Copies the manager's assignments into a new list, so the returned iterator walks that
		// list and not the manager's iterator.
		List<Assignment> result = new ArrayList<>();
		assignments.forEachRemaining(result::add);
		return result.iterator();
	}

	public Iterator<Assignment> getAccountAssignments() {
		return asAssignments(PersistentSusaAssignmentManager.getAssignments(this, AssignmentType.Account));
	}

	public Iterator<Assignment> getExtendedAccountAssignments() {
		return asAssignments(PersistentSusaAssignmentManager.getAssignments(this, AssignmentType.Extended_Account));
	}

	public Iterator<Assignment> getCompanyAssignments() {
		return asAssignments(PersistentSusaAssignmentManager.getAssignments(this, AssignmentType.Company));
	}

	public Iterator<Assignment> getTransactionTypeAssignments() {
		return asAssignments(PersistentSusaAssignmentManager.getAssignments(this, AssignmentType.TransactionTypes));
	}

	public Iterator<Assignment> getValuationLevelAssignments() {
		return asAssignments(PersistentSusaAssignmentManager.getAssignments(this, AssignmentType.ValuationLevel));
	}

	public Iterator<Assignment> getTimeLevelAssignments() {
		return asAssignments(PersistentSusaAssignmentManager.getAssignments(this, AssignmentType.TimeLevels));
	}

	public Iterator<Assignment> getLegalEntityPartnerAssignments() {
		return asAssignments(PersistentSusaAssignmentManager.getAssignments(this, AssignmentType.LegalEntityPartners));
	}

	public Iterator<Assignment> getTransactionCurrencyAssignments() {
		return asAssignments(PersistentSusaAssignmentManager.getAssignments(this, AssignmentType.TransactionCurrency));
	}

	/** Adds an assignment whose type follows from the kind of the target. */
	public Assignment addAssignment(String sourceName, @Nullable String sourceType, @NotNull Identifiable target, boolean withTechnicalConfig) {
		// Chooses the type with typeOf, so this overload never creates an Extended_Account
		// assignment and throws for an unsupported target kind.
		return addAssignment(sourceName, sourceType, target, withTechnicalConfig, typeOf(target));
	}

	public Assignment addAssignment(String sourceName, @Nullable String sourceType, @Nullable Identifiable target, boolean withTechnicalConfig,
			@NotNull AssignmentType type) {
		// Creation may return an assignment whose target is not the requested object. The target
		// is reset only then, so the returned assignment always points at the given target.
		PersistentAssignment assignment = PersistentSusaAssignmentManager.createPersistentAssignment(this, type, sourceName, sourceType, target,
				withTechnicalConfig);
		if (assignment.getTarget() != target) {
			assignment.setTarget(target);
		}
		scheduleModelEditEvent();
		return assignment;
	}

	/**
	 * The cast requires an assignment handed out by this table's methods.
	 */
	public void setAssignmentTarget(@NotNull Assignment assignment, @Nullable Identifiable target) {
		((PersistentAssignment) assignment).setTarget(target);
		scheduleModelEditEvent();
	}

	public void deleteAssignment(@NotNull Assignment assignment) {
		PersistentSusaAssignmentManager.removePersistentAssignment((PersistentAssignment) assignment);
		scheduleModelEditEvent();
	}

	/** Points the assignments of one account at another (accounts are merged). */
	public void replaceAccount(@NotNull Account original, @NotNull Account replacement) {
		// Unlike the other mutators, neither replace method schedules a model edit event itself.
		PersistentSusaAssignmentManager.replaceTarget(this, original, replacement);
	}

	/** Points the assignments of one profit center at another (profit centers are merged). */
	public void replaceProfitCenter(@NotNull ProfitCenter original, @NotNull ProfitCenter replacement) {
		PersistentSusaAssignmentManager.replaceTarget(this, original, replacement);
	}

	/** The profit center the company name is assigned to, or null. */
	@Nullable
	public ProfitCenter getProfitCenterByName(String name) {
		// The name passes through Assignment.validateSourceName before the lookup. The source type
		// is null, so only a plain company assignment can match.
		Identifiable target = PersistentSusaAssignmentManager.getAssignmentTarget(this, AssignmentType.Company,
				Assignment.validateSourceName(name), null);
		return target instanceof ProfitCenter ? (ProfitCenter) target : null;
	}

	/**
	 * Checks run in this order and the first matching kind wins. Any other target throws
	 * IllegalArgumentException.
	 */
	private static AssignmentType typeOf(Identifiable target) {
		if (target instanceof Account) {
			return AssignmentType.Account;
		} else if (target instanceof ProfitCenter) {
			return AssignmentType.Company;
		} else if (target instanceof TransactionTypeModelElement) {
			return AssignmentType.TransactionTypes;
		} else if (target instanceof ValuationLevelDelta) {
			return AssignmentType.ValuationLevel;
		} else if (target instanceof TimeLevel) {
			return AssignmentType.TimeLevels;
		} else if (target instanceof LegalEntityPartnerItem) {
			return AssignmentType.LegalEntityPartners;
		} else if (target instanceof TransactionCurrency) {
			return AssignmentType.TransactionCurrency;
		}
		throw new IllegalArgumentException("snh: no assignment type for " + target);
	}

	// --- AssignmentTable: the target of an object ID parameter is that object, of a name the assigned one

	@Nullable
	private Identifiable resolve(SuSaDocument.Parameter parameter, AssignmentType type, @Nullable String sourceType) {
		if (parameter instanceof SuSaDocument.ObjectIDParameter) {
			// For an object ID the type and source type are ignored: any object with that ID is
			// returned, or null if it is unknown. The callers then filter it by class.
			return IdentifiableManager.current().<Identifiable>getIdentifiableOptional(((SuSaDocument.ObjectIDParameter) parameter).getObjectID()).orElse(null);
		}
		if (parameter instanceof SuSaDocument.NameParameter) {
			return PersistentSusaAssignmentManager.getAssignmentTarget(this, type, ((SuSaDocument.NameParameter) parameter).getName(), sourceType);
		}
		// Parameters of any other kind resolve to nothing.
		return null;
	}

	/** An account type specific (extended) assignment takes precedence over the plain one. */
	@Override
	public Account getAccount(SuSaDocument.Parameter parameter, String accountType) {
		// Tries three lookups in turn. For name "4000" with account type "A", it looks for
		// Extended_Account ("4000","A"), then Account ("4000","A"), then Account ("4000", null).
		// With a null account type only Account ("4000", null) is tried. A non-null target that is
		// not an Account stops the search and gives null.
		Identifiable target = accountType == null ? null : resolve(parameter, AssignmentType.Extended_Account, accountType);
		if (target == null) {
			target = resolve(parameter, AssignmentType.Account, accountType);
		}
		if (target == null && accountType != null) {
			target = resolve(parameter, AssignmentType.Account, null);
		}
		return target instanceof Account ? (Account) target : null;
	}

	@Override
	public ProfitCenter getProfitCenter(SuSaDocument.Parameter parameter) {
		Identifiable target = resolve(parameter, AssignmentType.Company, null);
		return target instanceof ProfitCenter ? (ProfitCenter) target : null;
	}

	@Override
	public TimeLevel getTimeLevel(SuSaDocument.Parameter parameter) {
		Identifiable target = resolve(parameter, AssignmentType.TimeLevels, null);
		return target instanceof TimeLevel ? (TimeLevel) target : null;
	}

	@Override
	public Identifiable getTransactionType(SuSaDocument.Parameter parameter) {
		// Returned without a class check, so any assigned object comes back.
		return resolve(parameter, AssignmentType.TransactionTypes, null);
	}

	/** The partner assigned to the third party ID for the given parameter, if any. */
	@Override
	public LegalEntityPartnerItem getFixedLegalEntityPartner(SuSaDocument.Parameter parameter, String borThirdPartyID) {
		// Only name parameters with a third party ID are looked up, and the third party ID serves
		// as the source type. An object ID parameter gives null.
		if (!(parameter instanceof SuSaDocument.NameParameter) || borThirdPartyID == null) {
			return null;
		}
		Identifiable target = PersistentSusaAssignmentManager.getAssignmentTarget(this, AssignmentType.LegalEntityPartners,
				((SuSaDocument.NameParameter) parameter).getName(), borThirdPartyID);
		return target instanceof LegalEntityPartnerItem ? (LegalEntityPartnerItem) target : null;
	}

	@Override
	public LegalEntityPartnerItem getLegalEntityPartner(SuSaDocument.Parameter parameter) {
		Identifiable target = resolve(parameter, AssignmentType.LegalEntityPartners, null);
		return target instanceof LegalEntityPartnerItem ? (LegalEntityPartnerItem) target : null;
	}

	@Override
	public ValuationLevelDelta getValuationLevel(SuSaDocument.Parameter parameter) {
		Identifiable target = resolve(parameter, AssignmentType.ValuationLevel, null);
		return target instanceof ValuationLevelDelta ? (ValuationLevelDelta) target : null;
	}

	@Override
	public TransactionCurrency getTransactionCurrency(SuSaDocument.Parameter parameter) {
		Identifiable target = resolve(parameter, AssignmentType.TransactionCurrency, null);
		return target instanceof TransactionCurrency ? (TransactionCurrency) target : null;
	}

	// --- data container

	/** The assignments of the table by dimension, each with the object ID of its target. */
	public AssignmentTableContainer createDataContainer() {
		// The container is labelled with the table's name.
		AssignmentTableContainer container = new AssignmentTableContainer(getNameAsString());
		fill(container.getAccountAssignments(), AssignmentType.Account);
		// Plain and extended account assignments share one map, told apart by their container
		// keys.
		fill(container.getAccountAssignments(), AssignmentType.Extended_Account);
		// Company assignments go into the container's accounting area map.
		fill(container.getAccountingAreaAssignments(), AssignmentType.Company);
		fill(container.getLegalEntityPartnerAssignments(), AssignmentType.LegalEntityPartners);
		fill(container.getTimeLevelAssignments(), AssignmentType.TimeLevels);
		fill(container.getTransactionTypeAssignments(), AssignmentType.TransactionTypes);
		fill(container.getValuationLevelAssignments(), AssignmentType.ValuationLevel);
		fill(container.getTransactionCurrencyAssignments(), AssignmentType.TransactionCurrency);
		return container;
	}

	private void fill(AssignmentTableContainer.AssignmentMap map, AssignmentType type) {
		Iterator<PersistentAssignment> assignments = PersistentSusaAssignmentManager.getAssignments(this, type);
		while (assignments.hasNext()) {
			PersistentAssignment assignment = assignments.next();
			// The entry is created on first sight of a key and marked as technical config by the
			// assignment's class. If two assignments share a key, the later one's target
			// overwrites the earlier one's.
			AssignmentTableContainer.Assignment entry = map.getOrCreateAssignment(assignment.getContainerKey(),
					assignment instanceof PersistentAssignment.PersistentTechnicalConfigAssignment);
			Identifiable target = assignment.getTarget();
			// A missing target is stored as NOT_ASSIGNED instead of an object ID.
			entry.setAssignmentOID(target != null ? target.getObjectID() : AssignmentTableContainer.NOT_ASSIGNED);
		}
	}

	/** Takes over the assignments of the container: new names are added, targets updated, names it no longer holds removed. */
	public void updateBy(AssignmentTableContainer container) {
		// The Account call also handles Extended_Account assignments, because update checks both
		// stored types against the account map.
		update(container.getAccountAssignments(), AssignmentType.Account);
		update(container.getAccountingAreaAssignments(), AssignmentType.Company);
		update(container.getLegalEntityPartnerAssignments(), AssignmentType.LegalEntityPartners);
		update(container.getTimeLevelAssignments(), AssignmentType.TimeLevels);
		update(container.getTransactionTypeAssignments(), AssignmentType.TransactionTypes);
		update(container.getValuationLevelAssignments(), AssignmentType.ValuationLevel);
		update(container.getTransactionCurrencyAssignments(), AssignmentType.TransactionCurrency);
		// One edit event is scheduled for the whole update.
		scheduleModelEditEvent();
	}

	private void update(AssignmentTableContainer.AssignmentMap map, AssignmentType type) {
		// Phase one deletes stored assignments whose key the map no longer holds. It must run
		// before phase two, which never removes anything.
		for (AssignmentType storedType : type == AssignmentType.Account ? List.of(type, AssignmentType.Extended_Account) : List.of(type)) {
			// The assignments are collected into a list first, so removal does not happen while
			// the manager's iterator is still being walked.
			for (PersistentAssignment assignment : IteratorUtil.buildList(PersistentSusaAssignmentManager.getAssignments(this, storedType))) {
				if (map.getAssignment(assignment.getContainerKey()) == null) {
					PersistentSusaAssignmentManager.removePersistentAssignment(assignment);
				}
			}
		}
		for (AssignmentTableContainer.Assignment entry : map) {
			AssignmentKey key = entry.getKey();
			// An unassigned entry, or an object ID that no longer resolves, gives a null target.
			// The assignment is still kept or created, only without a target.
			Identifiable target = entry.isAssigned() ? IdentifiableManager.current().<Identifiable>getIdentifiableOptional(entry.getAssignmentOID()).orElse(null) : null;
			// In the account map, a key with an account type becomes an Extended_Account
			// assignment. For example, ("4000","A") is extended and ("4000", null) is plain.
			AssignmentType entryType = type == AssignmentType.Account && key.getAccountType() != null ? AssignmentType.Extended_Account : type;
			PersistentAssignment assignment = PersistentSusaAssignmentManager.getAssignment(this, entryType, key.getName(), key.getAccountType());
			if (assignment == null) {
				// The technical config flag applies only when an assignment is created. For an
				// existing one, only the target is brought in line.
				PersistentSusaAssignmentManager.createPersistentAssignment(this, entryType, key.getName(), key.getAccountType(), target,
						entry instanceof AssignmentTableContainer.TechnicalConfigAssignment);
			} else if (assignment.getTarget() != target) {
				assignment.setTarget(target);
			}
		}
	}

	// --- configuration element

	@Override
	public SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType getImportConfigurationType() {
		return SummaKeys.DPSectionParams.SuSaImportDPSection.ImportConfigurationType.AssignmentTable;
	}

	@Override
	public void checkLicenced(License license) {
		// Restoring or loading this table is refused unless the license has the FI basis feature.
		if (!license.isFIBasis()) {
			throw new IllegalUserActionException((Data) UIText.DE("Ihre Lizenz lässt das Einspielen dieser Datensicherung nicht zu (Zuordnungstabelle)!"));
		}
	}

	@Override
	public TreeDataNode createTreeDataNode() {
		TreeDataNode node = super.createTreeDataNode(Symbol.FOLDER_16, Resources.FORMAT_CONTENT_BLUE);
		// The node shows the change event protocol and carries the configuration type as its
		// default user object.
		node.setShowChangeEventProtocolEnabled();
		node.setUserObject("defaultUserObject", getImportConfigurationType());
		return node;
	}

	@Override
	public TreeDataNode createIdentifiableView() {
		return createTreeDataNode();
	}

	public short getChangeEventCategoryID() {
		// Category ID under which this table's change events are filed.
		return 107;
	}

	/** The imports that use this table. */
	@Override
	public Iterator<? extends ElementUser> getPossibleElementUsers() {
		List<SuSaImport> users = new ArrayList<>();
		// Scans every import and keeps those whose assignment table equals this one.
		SummaRoot.current().getSuSaImportManager().getAllSuSaImports().forEachRemaining(suSaImport -> {
			if (this.equals(suSaImport.getAssignmentTable())) {
				users.add(suSaImport);
			}
		});
		return users.iterator();
	}

	@NotNull
	@Override
	public Set<Permission> getWriteAccessPermissions() {
		return WRITE_PERMISSIONS;
	}

	/** Removes the assignments of the table with it. */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// Collects all assignments before removing any, then deletes the description. The
		// superclass kill runs last.
		List<PersistentAssignment> assignments = new ArrayList<>();
		PersistentSusaAssignmentManager.getAssignments(this).forEachRemaining(assignments::add);
		assignments.forEach(PersistentSusaAssignmentManager::removePersistentAssignment);
		PersistentMediaDocument.delete((PersistentMediaDocument) readField(DESCRIPTION_INDEX, Transaction.current()));
		super.doKill(hints);
	}

	public LNElement getLNXMLElement(String tagName) {
		LNElement element = super.getLNXMLElement(tagName, false);
		// The attribute names match the ones the XML constructor reads, so the output can be
		// restored by that constructor.
		element.setAttribute("financialPositionModelOID", XMLUtil.toString(getFinancialPositionModel().getObjectID()));
		element.setAttribute("renameToSource", XMLUtil.toString(isRenameToSourceEnabled()));
		AccountFramework framework = getAccountFramework();
		if (framework != null) {
			element.setAttribute("accountFrameworkOID", XMLUtil.toString(framework.getObjectID()));
		}
		PersistentMediaDocument.fillXMLElement(element, (PersistentMediaDocument) readField(DESCRIPTION_INDEX, Transaction.current()), "Description");
		// Writes an element for every assignment type, even one without assignments.
		for (AssignmentType type : AssignmentType.values()) {
			LNElement typeElement = new LNElement(type.name());
			PersistentSusaAssignmentManager.getAssignments(this, type)
					.forEachRemaining(assignment -> typeElement.addChild(assignment.getXMLElement("Assignment")));
			element.addChild(typeElement);
		}
		return element;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		// Indexes below the superclass's field count are delegated. The rest are converted to own
		// indexes, and anything beyond the four own fields throws.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(i);
		}
		switch (own) {
			case GENERAL_LEDGER_INDEX:
				return generalLedger;
			case ACCOUNT_FRAMEWORK_INDEX:
				return accountFramework;
			case RENAME_TO_SOURCE_INDEX:
				return renameToSource;
			case DESCRIPTION_INDEX:
				return description;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public void _ln_setFieldValue(int i, Object o) {
		// Uses the same index split as _ln_getFieldValue. The rename flag is unboxed, so a null
		// value for it throws.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			super._ln_setFieldValue(i, o);
			return;
		}
		switch (own) {
			case GENERAL_LEDGER_INDEX:
				generalLedger = (GeneralLedger) o;
				return;
			case ACCOUNT_FRAMEWORK_INDEX:
				accountFramework = (AccountFramework) o;
				return;
			case RENAME_TO_SOURCE_INDEX:
				renameToSource = (Boolean) o;
				return;
			case DESCRIPTION_INDEX:
				description = (PersistentMediaDocument) o;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Inherited fields come first, and the four own fields follow.
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int i) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldName(i);
		}
		switch (own) {
			case GENERAL_LEDGER_INDEX:
				return "generalLedger";
			case ACCOUNT_FRAMEWORK_INDEX:
				return "accountFramework";
			case RENAME_TO_SOURCE_INDEX:
				return "renameToSource";
			case DESCRIPTION_INDEX:
				return "description";
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		// None of the own fields is swapped. An index past them throws.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_isSwappedField(i);
		}
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	/**
	 * Converts an own index into an absolute field index for the transaction's change manager.
	 */
	private Object readField(int field, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	/**
	 * Writes go to the change manager of the given transaction, under the same index conversion as
	 * readField.
	 */
	private void writeField(Object value, int field, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
