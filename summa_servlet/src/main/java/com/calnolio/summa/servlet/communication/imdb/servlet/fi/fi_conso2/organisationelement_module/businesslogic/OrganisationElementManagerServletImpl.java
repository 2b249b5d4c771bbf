/*
 * Server side of the consolidation hierarchy. Every read first checks for either the show or the
 * modify permission, and every write checks for the modify permission. The create methods go
 * through parentFor, which checks write access, looks up the parent by OID and rejects a name that
 * a direct child already has unless force is set. They then create the element through the
 * organisation element facade and write any attribute values. Lookups by OID go through find and
 * lookup, so an unknown OID or one of the wrong type gives a "not found" ServerAccessException.
 * Reports and import counts come from depth-first walks over the sorted children.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementValueProvider;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.referencesupport.ReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElementFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.OrganisationElementManager;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.database.model.report.consolidation.SuSaImportReportStatusHolder;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.container.report.importStatus.ConsolidationUnitAdditionalReportDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the elements of the consolidation hierarchy, lists its categories and keeps the SuSa
 * import counts of its units. Creating an element whose name a sibling already has fails with
 * {@value #NAME_ALREADY_IN_USE} unless the caller forces it (the boolean after the name).
 */
public class OrganisationElementManagerServletImpl extends AbstractIMDBServlet implements OrganisationElementManagerServlet {

	/**
	 * parentFor passes this code along with the name-clash message, so the client can tell this
	 * failure from others and send the same call again with force true.
	 */
	static final String NAME_ALREADY_IN_USE = "NameAlreadyInUse";

	/** The whole hierarchy below its root. */
	@Override
	@NotNull
	public SimpleTableReport readConsolidatableHierarchyCategoryReport() throws ServerAccessException {
		checkReadAccess();
		// The report lists everything below the root; the root itself gets no row.
		return createReport(OrganisationElementManager.getCurrent().getRoot());
	}

	/** The hierarchy below the element (a folder of the hierarchy). */
	@Override
	@NotNull
	public SimpleTableReport readConsolidatableHierarchyCategoryReport(long categoryOid) throws ServerAccessException {
		checkReadAccess();
		// lookup throws when the OID does not resolve to an OrganisationElement, so no report is
		// built for other kinds of objects.
		return createReport(lookup(categoryOid, OrganisationElement.class));
	}

	@Override
	public void createOrganisationSubTotal(long parentOid, NameAndAttributes nameAndAttributes, boolean force, Map<String, Object> data)
			throws ServerAccessException {
		// parentFor compares names as NameData, while the facade gets the full name and attributes
		// with state DIRECT. Attribute values are written only after the element exists.
		OrganisationElement parent = parentFor((NameData) nameAndAttributes, parentOid, force, OrganisationElement.class);
		updateAttributes(facade().createOrganisationSubTotal(parent, nameAndAttributes, true, OrganisationSubTotalState.DIRECT), data);
	}

	@Override
	public void createBusinessUnitGroupIndividual(long parentOid, NameData nameData, boolean force, Map<String, Object> data)
			throws ServerAccessException {
		// The parent is looked up as a value provider. When force is false, parentFor also reads
		// its children as an OrganisationElement to compare the names.
		OrganisationElementValueProvider parent = parentFor(nameData, parentOid, force, OrganisationElementValueProvider.class);
		updateAttributes(facade().createBusinessUnitGroupIndividual(parent, nameData, true), data);
	}

	@Override
	public void createConsolidationUnitGroupIndividual(long parentOid, NameData nameData, boolean force, Map<String, Object> data)
			throws ServerAccessException {
		OrganisationElementValueProvider parent = parentFor(nameData, parentOid, force, OrganisationElementValueProvider.class);
		updateAttributes(facade().createConsolidationUnitGroupIndividual(parent, nameData, true), data);
	}

	@Override
	public void createConsolidatableHierarchyFolder(long parentOid, NameData nameData, boolean force, Map<String, Object> data)
			throws ServerAccessException {
		OrganisationElement parent = parentFor(nameData, parentOid, force, OrganisationElement.class);
		updateAttributes(facade().createOrganisationFolder(parent, nameData, true), data);
	}

	/**
	 * As the client sends them, the two trailing OIDs are the display currency and the general
	 * ledger of the new group. Its default transaction currency is the parent group's, or else the
	 * one of the display currency.
	 */
	@Override
	public void createConsolidationGroup(long parentOid, NameData nameData, boolean force, Map<String, Object> data,
			long displayCurrencyOid, long generalLedgerOid) throws ServerAccessException {
		// The parent, display currency and general ledger are all looked up before anything is
		// created, so a bad OID leaves the hierarchy unchanged.
		OrganisationElement parent = parentFor(nameData, parentOid, force, OrganisationElement.class);
		DisplayCurrency displayCurrency = lookup(displayCurrencyOid, DisplayCurrency.class);
		FinancialPositionModel generalLedger = lookup(generalLedgerOid, FinancialPositionModel.class);
		// Example: under an existing group, the new group takes that group's default transaction
		// currency. Under a folder, it takes the display currency's transaction currency.
		TransactionCurrency transactionCurrency = parent instanceof OrganisationGroup
				? ((OrganisationGroup) parent).getCurrencySupport().getDefaultTransactionCurrency()
				: displayCurrency.getTransactionCurrency();
		// This check runs before createOrganisationGroup, so a missing currency creates no group.
		if (transactionCurrency == null) {
			throw new ServerAccessException(UIText.textDE("Die Anzeigew\u00e4hrung '%1' hat keine Transaktionsw\u00e4hrung.")
					.param("%1", (Data) displayCurrency.getNameData()).build());
		}
		OrganisationGroup group = facade().createOrganisationGroup(parent, nameData, true, displayCurrency, generalLedger);
		// The default transaction currency is set on the new group after the facade has created
		// it, and before the attribute values are written.
		group.getCurrencySupport().setDefaultTransactionCurrency(transactionCurrency);
		updateAttributes(group, data);
	}

	/**
	 * The import counts of the element (where it keeps some) and of every element below it; of a
	 * consolidation circle (the Import-Statusbericht's), those of its units, which its report lists.
	 */
	@Override
	@NotNull
	public List readConsolidationUnitAdditionalReportData(long consolidationUnitOid) throws ServerAccessException {
		checkReadAccess();
		List<ConsolidationUnitAdditionalReportDataContainer> result = new ArrayList<>();
		Identifiable circle = find(consolidationUnitOid);
		// An unknown OID makes find return null, which is not a circle, so it falls through to
		// lookup and its "not found" error. A circle returns the counts of its unit list only and
		// does not walk any children.
		if (circle instanceof ConsolidationCircle) {
			for (FinancialConsolidatable unit : ((ConsolidationCircle) circle).getConsolidationUnitList()) {
				result.add(unit.createConsolidationUnitAdditionalReportDataContainer());
			}
			return result;
		}
		// For any other element, lookup requires an OrganisationElement, and collectReportData
		// walks it and everything below it.
		collectReportData(lookup(consolidationUnitOid, OrganisationElement.class), result);
		return result;
	}

	/** Each container replaces the import counts of the unit it names. */
	@Override
	public void createConsolidationUnitAdditionalReportData(Collection containers) throws ServerAccessException {
		// Write access is checked once, before any container is applied. Containers are applied
		// one at a time, so a failing lookup leaves the earlier ones already updated.
		checkWriteAccess();
		for (Object o : containers) {
			// The collection is raw, so each element is cast, and the unit it names must resolve
			// to a SuSaImportReportStatusHolder.
			ConsolidationUnitAdditionalReportDataContainer container = (ConsolidationUnitAdditionalReportDataContainer) o;
			lookup(container.getConsolidationUnitID(), SuSaImportReportStatusHolder.class)
					.updateByConsolidationUnitAdditionalReportDataContainer(container);
		}
	}

	/**
	 * The node, with its path, of the first hierarchy reference to the element; the element's own
	 * node where it is a hierarchy reference itself; null where there is none.
	 */
	@Override
	@Nullable
	public OrganisationElementTreeDataNode readFirstReferenceAsPath(long referenceOid) throws ServerAccessException {
		checkReadAccess();
		// find gives null for an unknown OID. Null is neither a reference nor a target, so the
		// method then returns null.
		Identifiable element = find(referenceOid);
		Identifiable reference = null;
		if (element instanceof OrganisationElementReference) {
			reference = element;
		} else if (element instanceof ReferenceTarget) {
			// Only the first hierarchy reference in the order of getReferences is used. References
			// of other kinds are passed over.
			for (Object candidate : ((ReferenceTarget<?>) element).getReferences()) {
				if (candidate instanceof OrganisationElementReference) {
					reference = (Identifiable) candidate;
					break;
				}
			}
		}
		// This also covers the case where no reference was found, since null is not a
		// DefaultIdentifiable. A reference must be one to build its tree node.
		if (!(reference instanceof DefaultIdentifiable)) {
			return null;
		}
		OrganisationElementReference<?, ?> ref = (OrganisationElementReference<?, ?>) reference;
		// The node is built with the reference's own symbol and row format.
		TreeDataNode node = ((DefaultIdentifiable) reference).createTreeDataNode(ref.getSymbol(), ref.getRowFormatID());
		return node instanceof OrganisationElementTreeDataNode ? (OrganisationElementTreeDataNode) node : null;
	}

	/**
	 * References to the pasted elements under the parent; a pasted hierarchy reference stands for
	 * its target.
	 */
	@Override
	public void createNewReferences(long parentOid, List<Long> oids) throws ServerAccessException {
		checkWriteAccess();
		OrganisationElement parent = lookup(parentOid, OrganisationElement.class);
		List<ConsolidatableElement> targets = new ArrayList<>();
		for (Long oid : oids) {
			Identifiable element = find(oid);
			if (element instanceof OrganisationElementReference) {
				// A pasted reference is replaced by its target before the check, so references
				// always point at the real element and never at another reference.
				element = (Identifiable) ((OrganisationElementReference<?, ?>) element).getTarget();
			}
			// Every OID is checked before any reference is made, so one unusable OID leaves the
			// parent unchanged. The error names the OID as pasted.
			targets.add(referenceTarget(element, oid));
		}
		createReferences(parent, targets);
	}

	/** References to the elements chosen in the reference dialog, in the order given. */
	@Override
	public void createNewUserDefinedReferences(long parentOid, List<Long> oids) throws ServerAccessException {
		checkWriteAccess();
		OrganisationElement parent = lookup(parentOid, OrganisationElement.class);
		List<ConsolidatableElement> targets = new ArrayList<>();
		for (Long oid : oids) {
			targets.add(referenceTarget(find(oid), oid));
		}
		createReferences(parent, targets);
	}

	/**
	 * One facade call per target, in list order. The callers have already checked every target.
	 */
	private static void createReferences(@NotNull OrganisationElement parent, @NotNull List<ConsolidatableElement> targets) {
		for (ConsolidatableElement target : targets) {
			facade().createReference(parent, target);
		}
	}

	/** Only elements of the accounting and consolidation areas can be referenced. */
	@NotNull
	private static ConsolidatableElement referenceTarget(@Nullable Identifiable element, long oid) throws ServerAccessException {
		// A null element fails the first test, so unknown OIDs are rejected too. The hierarchy's
		// own OrganisationElements can never be a target.
		if (!(element instanceof ConsolidatableElement) || element instanceof OrganisationElement) {
			throw new ServerAccessException(UIText.textDE("Auf das Element %1 kann keine Referenz angelegt werden.")
					.param("%1", (Data) Text.valueOf(String.valueOf(oid))).build());
		}
		return (ConsolidatableElement) element;
	}

	@NotNull
	private static SimpleTableReport createReport(@NotNull OrganisationElement root) {
		SimpleTableReport report = new SimpleTableReport();
		// Each row starts with its running number in the fixed left column, then its OID, level,
		// class name and object.
		report.addFixedLeftColumn(Text.valueOf("Nummer"));
		report.addColumn((byte) 1, new Data[]{Text.valueOf("OID")}, false);
		report.addColumn((byte) 1, new Data[]{Text.valueOf("Ebene")}, false);
		report.addColumn((byte) 1, new Data[]{Text.valueOf("Klasse")}, false);
		report.addColumn((byte) 1, new Data[]{Text.valueOf("Objekt")}, false);
		addRows(report, root, 0);
		return report;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void addRows(@NotNull SimpleTableReport report, @NotNull OrganisationElement parent, int depth) {
		// The raw casts treat the sorted children as OrganisationElements. The recursion adds rows
		// depth-first, each parent before its children.
		for (OrganisationElement child : (List<OrganisationElement>) (List) parent.getChildParentSupport().getSortableChildren()) {
			SimpleTableReport.Row row = report.addRow();
			row.addRowIndex();
			row.addValue(child.getObjectID());
			// depth starts at 0 for the root, so the root's children show level 1, their children
			// level 2, and so on.
			row.addValue(depth + 1);
			row.addValue(child.getClass().getSimpleName());
			// The object cell carries the name, the symbol and an internal link to the element's
			// OID.
			row.addValue(child.getNameAsString(), child.getSymbol(), InternalURL.create(child.getObjectID()).toString());
			addRows(report, child, depth + 1);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void collectReportData(@NotNull OrganisationElement element, @NotNull List<ConsolidationUnitAdditionalReportDataContainer> result) {
		// Pre-order: an element's own counts come before those of its children, and elements that
		// keep no counts add nothing but are still walked.
		if (element instanceof SuSaImportReportStatusHolder) {
			result.add(((SuSaImportReportStatusHolder) element).createConsolidationUnitAdditionalReportDataContainer());
		}
		for (OrganisationElement child : (List<OrganisationElement>) (List) element.getChildParentSupport().getSortableChildren()) {
			collectReportData(child, result);
		}
	}

	/** The parent, after the write access and (unless forced) the siblings' names are checked. */
	@NotNull
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static <T> T parentFor(@NotNull NameData name, long parentOid, boolean force, @NotNull Class<T> type) throws ServerAccessException {
		// Write access is checked before the lookup and before the force test, so even a forced
		// create needs the permission.
		checkWriteAccess();
		T parent = lookup(parentOid, type);
		if (!force) {
			// Only direct children are compared, by equality of their NameData; elements deeper in
			// the hierarchy may share the name.
			for (OrganisationElement sibling : (List<OrganisationElement>) (List) ((OrganisationElement) parent).getChildParentSupport().getSortableChildren()) {
				if (name.equals(sibling.getNameData())) {
					throw new ServerAccessException(UIText.textDE("Der Name '%1' wird bereits verwendet. Soll das Element trotzdem angelegt werden?")
							.param("%1", (Data) name).build(), NAME_ALREADY_IN_USE);
				}
			}
		}
		return parent;
	}

	private static void updateAttributes(@NotNull OrganisationElement element, @Nullable Map<String, Object> values) {
		// A null or empty map writes nothing.
		if (values != null && !values.isEmpty()) {
			SummaRoot.current().getAttributeValueModel().updateAttributeValues(element, values);
		}
	}

	private static void checkWriteAccess() throws ServerAccessException {
		if (!com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY)) {
			throw new ServerAccessException(UIText.textDE("Sie haben keine Berechtigung, die Konsolidierungshierarchie zu \u00e4ndern.").build());
		}
	}

	private static void checkReadAccess() throws ServerAccessException {
		com.calnolio.permission.SecurityManager securityManager = com.calnolio.permission.SecurityManager.current();
		// Either permission is enough to read; the modify permission includes reading.
		if (!securityManager.hasPermission(SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY)
				&& !securityManager.hasPermission(SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY)) {
			throw new ServerAccessException(UIText.textDE("Sie haben keine Berechtigung, die Konsolidierungshierarchie anzuzeigen.").build());
		}
	}

	@NotNull
	private static OrganisationElementFacade facade() {
		return SummaRoot.current().getOrganisationElementFacade();
	}

	@Nullable
	private static Identifiable find(long oid) {
		// An unknown OID becomes null instead of an exception; lookup and the callers test for it
		// with instanceof.
		return IdentifiableManager.current().<Identifiable>getIdentifiableOptional(oid).orElse(null);
	}

	@NotNull
	private static <T> T lookup(long oid, @NotNull Class<T> type) throws ServerAccessException {
		Identifiable identifiable = find(oid);
		// isInstance is false for null, so an unknown OID and an object of the wrong type give the
		// same "not found" message.
		if (!type.isInstance(identifiable)) {
			throw new ServerAccessException(UIText.textDE("Das Element %1 wurde nicht gefunden.")
					.param("%1", (Data) Text.valueOf(String.valueOf(oid))).build());
		}
		return type.cast(identifiable);
	}
}
