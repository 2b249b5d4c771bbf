/*
 * Persists a named organisation group in a consolidation tree, with its currency settings,
 * financial position model, import report status and legal entity partners. Its own five
 * persistent fields sit after the eight superclass fields: the constructors and accessors reach
 * them through the transaction's change manager, and the _ln_ methods expose them by absolute
 * index. Value and area queries walk the child tree below the group, following reference elements
 * to their targets. The group is built from arguments, from an existing group when copied, or from
 * XML, and can write itself back to XML, tree nodes and panel maps.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.accountvalue.changeactions.KillOrganisationElementTreeElementChangeAction;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.database.PersistentValue;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.balancedeltalegacy.financialmodellegacy.BalanceDeltaLegacyXMLUtil;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.WorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ValueCachingActivatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.legalentitypartnersupport.LegalEntityPartnerSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childparentsupport.OrganisationElementChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.currencysupport.OptionallyStoredDisplayCurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.OrganisationGroupRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.report.consolidation.SuSaImportReportStatusSupport;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.container.report.importStatus.ConsolidationUnitAdditionalReportDataContainer;
import com.calnolio.summa.shared.datamodel.SummaOptionalStructureChangeHint;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationGroupTreeDataNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.function.ToIntFunction;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;
import org.jetbrains.annotations.NotNull;

public class PersistentOrganisationGroup
	extends AbstractConsolidatableElement<OrganisationElement>
	implements OrganisationGroup, PersistentNotificationKey, Chapter, KillingVetoer, OrganisationGroupRQLCapable, ChildParentSupportHolder<OrganisationElement>, DefaultObjectGraphMember {

	/**
	 * Report status and partner support are read straight from their fields, not through
	 * readField; each XML or argument constructor creates a fresh one.
	 */
	private SuSaImportReportStatusSupport susaImportReportStatusSupport;

	private LegalEntityPartnerSupport legalEntityPartnerSupport;

	private FinancialPositionModel financialPositionModel;

	/**
	 * Primitive, so _ln_getFieldValue boxes it and _ln_setFieldValue unboxes the Boolean it is
	 * given; a null value there throws NullPointerException.
	 */
	private boolean isPartialValueCachingActivated;

	private OptionallyStoredDisplayCurrencySupport currencySupport;

	// indices of the own persistent fields, counted after the fields of the superclass
	private static int SUSA_IMPORT_REPORT_STATUS_SUPPORT_FIELD = 0;
	private static int LEGAL_ENTITY_PARTNER_SUPPORT_FIELD = 1;
	private static int FINANCIAL_POSITION_MODEL_FIELD = 2;
	private static int PARTIAL_VALUE_CACHING_FIELD = 3;
	private static int CURRENCY_SUPPORT_FIELD = 4;
	/**
	 * Together with the eight superclass fields this gives the thirteen that _ln_getFieldCount
	 * reports.
	 */
	private static int OWN_FIELD_COUNT = 5;

	/**
	 * Rejects a display currency whose transaction currency is null or not user-defined before any
	 * own field is written, so the group never stores an invalid default currency.
	 */
	PersistentOrganisationGroup(NameData data, boolean persistent, DisplayCurrency currency, FinancialPositionModel model) {
		super(data, persistent);
		Transaction transaction = Transaction.current();
		susaImportReportStatusSupport = new SuSaImportReportStatusSupport();
		legalEntityPartnerSupport = new LegalEntityPartnerSupport();
		setSymbol(Symbol.TRIANGLE_GREEN_16);
		setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
		TransactionCurrency transactionCurrency = currency.getTransactionCurrency();
		if (transactionCurrency == null || !transactionCurrency.isUserDefinedTransactionCurrency()) {
			throw new IllegalArgumentException("snh: transaction currency " + transactionCurrency + " is not valid!");
		}
		// The currency support receives this group, the checked transaction currency and the
		// display currency.
		writeField(new OptionallyStoredDisplayCurrencySupport(this, transactionCurrency, currency), CURRENCY_SUPPORT_FIELD, transaction);
		writeField(model, FINANCIAL_POSITION_MODEL_FIELD, transaction);
		handleDomainID();
	}

	/**
	 * Copy constructor used by createCopy: the copy shares the same financial position model
	 * object, gets a new currency support built from this group's, and starts with empty report
	 * status and partner support.
	 */
	private PersistentOrganisationGroup(PersistentOrganisationGroup group) {
		super(group);
		Transaction transaction = Transaction.current();
		susaImportReportStatusSupport = new SuSaImportReportStatusSupport();
		legalEntityPartnerSupport = new LegalEntityPartnerSupport();
		writeField((FinancialPositionModel) group.readField(FINANCIAL_POSITION_MODEL_FIELD, transaction), FINANCIAL_POSITION_MODEL_FIELD, transaction);
		writeField(new OptionallyStoredDisplayCurrencySupport(this, group.getCurrencySupport()), CURRENCY_SUPPORT_FIELD, transaction);
		handleDomainID();
	}

	/**
	 * The support objects must exist before initFromXML2 runs, because it calls initByXMLElement
	 * on the report status support.
	 */
	public PersistentOrganisationGroup(LNElement element) {
		super(element);
		susaImportReportStatusSupport = new SuSaImportReportStatusSupport();
		legalEntityPartnerSupport = new LegalEntityPartnerSupport();
		initFromXML2(element);
		handleDomainID();
	}

	/**
	 * Only the superclass constructor runs here; no support object is created.
	 */
	public PersistentOrganisationGroup(LogConstructorElement element) {
		super(element);
	}

	public PersistentOrganisationGroup(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public Optional<TransactionCurrency> getUnambiguousTransactionCurrency() {
		Transaction transaction = Transaction.current();
		return Optional.of(((OptionallyStoredDisplayCurrencySupport) readField(CURRENCY_SUPPORT_FIELD, transaction)).getDefaultTransactionCurrency());
	}

	@Override
	public Optional<LegalEntityPartnerItem> getUnambiguousPartner() {
		return legalEntityPartnerSupport.getUnambiguousPartner();
	}

	/**
	 * A group has no booking valuation level, so this always throws.
	 */
	@Override
	public @NotNull BookingValuationLevelType getBookingValuationLevelType() {
		throw new UnsupportedOperationException("snh");
	}


	@NotNull
	@Override
	public OptionallyStoredDisplayCurrencySupport getCurrencySupport() {
		Transaction transaction = Transaction.current();
		return (OptionallyStoredDisplayCurrencySupport) readField(CURRENCY_SUPPORT_FIELD, transaction);
	}

	@Override
	public long getFinancialValueHolderOID() {
		return getObjectID();
	}

	/**
	 * The raw HashSet holds the display currency of the default transaction currency plus every
	 * partner item, and any duplicate collapses.
	 */
	public Set<? extends UsageOwner> getUsedObjects() {
		Transaction transaction = Transaction.current();
		Set usedObjects = new HashSet<>();
		usedObjects.add(((OptionallyStoredDisplayCurrencySupport) readField(CURRENCY_SUPPORT_FIELD, transaction))
			.getDefaultTransactionCurrency().getDisplayCurrency());
		usedObjects.addAll(legalEntityPartnerSupport.getLegalEntityPartnerItemSet());
		return usedObjects;
	}

	@Override
	public LegalEntityPartnerSupport getLegalEntityPartnerSupport() {
		return legalEntityPartnerSupport;
	}

	/**
	 * Builds the union of the partners booked on the account at the given time level in each
	 * financial area reached by references below this group; the area iterator yields each area
	 * once, so no area is queried twice.
	 */
	@Override
	@NotNull
	public Set<LegalEntityPartnerItem> getBookedLegalEntityPartners(
			Account account, TimeLevel dataLevel) {

		Set<LegalEntityPartnerItem> legalEntityPartners = new HashSet();

		Iterator<FinancialArea> relatedFinAreaIterator = getAllRelatedFinancialAreas();
		while (relatedFinAreaIterator.hasNext()) {
			FinancialArea curArea = relatedFinAreaIterator.next();
			Collection<LegalEntityPartnerItem> areaLegalEntityPartners = account
				.getBookedLegalEntityPartnerItems(dataLevel, curArea);
			legalEntityPartners.addAll(areaLegalEntityPartners);
		}

		return legalEntityPartners;
	}

	/**
	 * A group consolidates as a single unit, itself.
	 */
	@Override
	public List<FinancialConsolidatable> getFinancialConsolidatables() {
		return Collections.singletonList(this);
	}

	public final short getChangeEventCategoryID() {
		return 79;
	}

	@Override
	public ConsolidatableElementMetaData getMetaData() {
		return OrganisationElementMetaData.ORGANISATION_GROUP;
	}

	/**
	 * Kill vetoes come only from the currency support.
	 */
	public void fillKillingVetos(KillingVetoableSet killingVetos) {
		Transaction transaction = Transaction.current();
		((OptionallyStoredDisplayCurrencySupport) readField(CURRENCY_SUPPORT_FIELD, transaction)).fillKillingVetoes(killingVetos);
	}

	// --------------------------------------------------------------------------------------------------------------
	// methods re-declared because of overlapping interfaces FinancialValueHolder and OrganisationElement

	@Override
	public boolean isFullValueCachingActivated() {
		// A group never holds fully cached values, so collectValueCachingElements always descends
		// into it rather than keeping it as a key.
		return false;
	}

	@Override
	public boolean isPartialValueCachingActivated() {
		Transaction transaction = Transaction.current();
		return (Boolean) readField(PARTIAL_VALUE_CACHING_FIELD, transaction);
	}

	@Override
	public void activateValueCaching() {
		Transaction transaction = Transaction.current();
		writeField(Boolean.TRUE, PARTIAL_VALUE_CACHING_FIELD, transaction);
	}

	/**
	 * Lazily filters the direct children to value holders other than subtotals, then casts them;
	 * nothing is copied, so the result follows the current child list.
	 */
	@Override
	public Iterator<FinancialValueHolder> getValueChildren() {
		final Iterator<OrganisationElement> childIterator;
		childIterator = new IteratorUtil.FilterIterator<OrganisationElement>(getChildParentSupport().getChildIterator()) {
			@Override
			public boolean accept(OrganisationElement obj) {
				return obj instanceof FinancialValueHolder
					// subtotals are excluded
					&& !(obj instanceof PersistentOrganisationSubTotal);
			}
		};

		return new IteratorUtil.UnwrapIterator<FinancialValueHolder, OrganisationElement>(childIterator) {
			@Override
			public FinancialValueHolder unwrap(OrganisationElement obj) {
				return (FinancialValueHolder) obj;
			}
		};
	}

	/**
	 * Returns null both when there is no parent and when the parent is not a value holder.
	 */
	@Override
	public FinancialValueHolder getValueParent() {
		return getChildParentSupport().getParent() instanceof FinancialValueHolder ?
				(FinancialValueHolder) getChildParentSupport().getParent() : null;
	}

	@Override
	@NotNull
	public Iterator<FinancialArea> getAllRelatedFinancialAreas() {
		// returns the financial areas targeted by the OrganisationElementReferences
		// below this group, each area only once
		return new FinancialAreaIterator(this);
	}


	/**
	 * Areas are reached only through references below a group, so the group itself has none.
	 */
	@Override
	public FinancialArea getFinancialArea() {
		return null;
	}
	// --------------------------------------------------------------------------------------------------------------

	@Override
	public FinancialPositionModel getFinancialPositionModel() {
		Transaction transaction = Transaction.current();
		return (FinancialPositionModel) readField(FINANCIAL_POSITION_MODEL_FIELD, transaction);
	}

	@Override
	public void updateByConsolidationUnitAdditionalReportDataContainer(ConsolidationUnitAdditionalReportDataContainer consolidatableAdditionalReportDataContainer) {
		susaImportReportStatusSupport.updateByConsolidationUnitAdditionalReportDataContainer(consolidatableAdditionalReportDataContainer);
	}
	
	@Override
	public ConsolidationUnitAdditionalReportDataContainer createConsolidationUnitAdditionalReportDataContainer() {
		return susaImportReportStatusSupport.createConsolidationUnitAdditionalReportDataContainer(getObjectID(), getNameAsString());
	}

	@Override
	public int getSuSaImportCount(Month month) {
		return susaImportReportStatusSupport.getSuSaImportCount(month);
	}
	
	@Override
	public Chapter[] getChapterChildren() {
		return no_children;
	}
	
	@Override
	public NameData getName(UITranslationService uiTranslationService) {
		return getNameData();
	}

	
	/**
	 * Creates a copy of this OrganisationGroup below the given parent and clones
	 * the children into the copy.
	 */
	@Override
	@NotNull
	public OrganisationElement createCopy(@NotNull OrganisationElement cloneParent, Set<OptionalStructureChangeHint> hints) {
		PersistentOrganisationGroup clone = new PersistentOrganisationGroup(this);
		clone.getChildParentSupport().setParent(cloneParent, hints);

		Set<OptionalStructureChangeHint> updatedHints = new HashSet<>(hints);
		if (!hasPartialValueCachingAncestor(cloneParent)) {
			if (cloneParent instanceof FinancialValueHolder) {
				LNValueStorage.current().clearFinancialValueHoldersValues(
						Collections.singleton((FinancialValueHolder) cloneParent),
						true);
			}
			updatedHints.add(SummaOptionalStructureChangeHint.DO_NOT_UPDATE_PARENT_VALUES);
		}
		getChildParentSupport().cloneChildren(clone, updatedHints);
		return clone;
	}


	/**
	 * Adds reasons only when this group is the element being killed, meaning it has no parent or
	 * its parent is not itself within a kill context. The reference-count check runs only if the
	 * superclass found no other reason, and it adds a message that the element cannot be deleted
	 * when the manager reports no references outside this subtree.
	 */
	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> mediaBlockList) {
		if ((getChildParentSupport().getParent() == null) || !getChildParentSupport().getParent().isWithinKillContext()) {
			super.fillWithKillRejectingReasons(mediaBlockList);

			if (mediaBlockList.isEmpty()) {
				OrganisationElementManager manager = OrganisationElementManager.getCurrent();
				if (!manager.hasReferencesOutsideSubtree(this)) {
					mediaBlockList.add(new ParagraphBlock(new TextContent(UIText.textDE("Die Referenz '%1' kann nicht gel\u00f6scht werden, da mindestens eine Referenz auf einen Buchungskreis in der Datenbank enthalten sein muss!")
						.param("%1", getModelLocaleName()).build())));
				}
			}
		}
	}

	/**
	 * Breadth-first walk over the subtree below an element that yields the target areas of
	 * reference elements, each area once. A deque holds child iterators: the first one is
	 * consumed, and each visited element's non-empty child iterator is appended at the end. The
	 * children of reference elements are visited as well.
	 */
	private static class FinancialAreaIterator implements Iterator<FinancialArea> {

		private final Deque<Iterator<OrganisationElement>> pendingIterators = new ArrayDeque<>();
		/**
		 * One-element lookahead filled by hasNext and cleared by next, so repeated hasNext calls
		 * never skip an area.
		 */
		private FinancialArea nextArea;
		private Set<FinancialArea> seenAreas = new HashSet<>();

		private FinancialAreaIterator(OrganisationElement element) {
			pendingIterators.add(element.getChildParentSupport().getChildIterator());
		}

		/**
		 * Loops until an unseen area is found or the deque is empty. Example: children A
		 * (reference to area X) and B (a group holding C referring to X and D referring to Y)
		 * yield X at A, B queues its children, and the exhausted first iterator is dropped; C is
		 * skipped because X was seen, and D yields Y.
		 */
		@Override
		public boolean hasNext() {
			while (true) {
				if (nextArea != null) {
					return true;
				}

				if (pendingIterators.isEmpty()) {
					return false;
				}

				final Iterator<OrganisationElement> firstIt = pendingIterators.getFirst();
				if (firstIt.hasNext()) {
					final OrganisationElement currentElement = firstIt.next();
					if (currentElement instanceof OrganisationElementReference) {
						if (!seenAreas.contains(((OrganisationElementReference) currentElement).getTarget().getFinancialArea())) {
							nextArea = ((OrganisationElementReference) currentElement).getTarget().getFinancialArea();
							seenAreas.add(nextArea);
						}
					}
					// Queuing only non-empty iterators keeps the deque from holding leaf iterators
					// that would only be removed again.
					final Iterator<OrganisationElement> childIterator = currentElement.getChildParentSupport().getChildIterator();
					if (childIterator.hasNext()) {
						pendingIterators.addLast(childIterator);
					}
				} else {
					pendingIterators.removeFirst();
				}
			}
		}

		@Override
		public FinancialArea next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}

			FinancialArea result = nextArea;
			nextArea = null;
			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	@NotNull
	public NameData getType() {
		return super.getType();
	}

	@Override
	protected WorkspaceDelegate<OrganisationElement> getAreaWorkspaceDelegate() {
		return OrganisationElementWorkspaceDelegate.ORGANISATION_ELEMENT_WORKSPACE_DELEGATE;
	}

	/**
	 * The superclass kill runs first; the change action passed to the value storage then refers to
	 * this group.
	 */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		super.doKill(hints);
		LNValueStorage.current().accountValueChange(new KillOrganisationElementTreeElementChangeAction(this, false));
	}

	/**
	 * Reads one of two layouts. If a ConsolidationGroupCurrencySupport child exists, it alone
	 * defines the currency support. Otherwise the default display currency comes from the
	 * displayCurrencyOID attribute, or, when that attribute is absent, from localCurrencyOID
	 * converted through the legacy currency mapping together with one optional currency per
	 * CurrencyElement child. The CurrencyElement children are read only in that second case.
	 */
	private void initFromXML2(LNElement element) {
		Transaction transaction = Transaction.current();
		if (element.getChild("ConsolidationGroupCurrencySupport") != null) {
			writeField(new OptionallyStoredDisplayCurrencySupport(this, element.getChild("ConsolidationGroupCurrencySupport")), CURRENCY_SUPPORT_FIELD, transaction);
		} else {
			// optionalStoredDisplayCurrencies
			List<DisplayCurrency> optionalStoredDisplayCurrencies = new ArrayList<>();

			// default display currency
			DisplayCurrency defaultStoredDisplayCurrency;
			if (XMLUtil.containsAttribute(element, "displayCurrencyOID")) {
				defaultStoredDisplayCurrency = XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "displayCurrencyOID");
			} else {
				// Without the legacy mapping the OIDs cannot be converted, so restoring fails.
				if (!SummaRoot.current().getCurrencyFacade().isLegacyCurrencyOIDMappingAvailable()) {
					throw new IllegalStateException("snh: no legacy mapping available!");
				}
				defaultStoredDisplayCurrency = XMLRestoreContext.getIdentifiableThrowRuntimeException(
					SummaRoot.current().getCurrencyFacade().legacyConvertCurrencyOIDToDisplayOID(XMLUtil.getLong(element, "localCurrencyOID")));

				//currency elements
				List<LNElement> displayCurrencyElementList = element.getChildren("CurrencyElement");
				for (LNElement displayCurrencyElement : displayCurrencyElementList) {
					DisplayCurrency curDisplayCurrency = XMLRestoreContext.getIdentifiableThrowRuntimeException(
						SummaRoot.current().getCurrencyFacade().legacyConvertCurrencyOIDToDisplayOID(
							XMLUtil.getLong(displayCurrencyElement, "currencyOID")));
					optionalStoredDisplayCurrencies.add(curDisplayCurrency);
				}


			}

			// The default currency is appended last, so the optional list always contains it.
			optionalStoredDisplayCurrencies.add(defaultStoredDisplayCurrency);


			writeField(
				new OptionallyStoredDisplayCurrencySupport(
					this,
					defaultStoredDisplayCurrency.getTransactionCurrency(),
					optionalStoredDisplayCurrencies),
				CURRENCY_SUPPORT_FIELD,
				transaction);
		}

		// The setter lambda takes Transaction.current() when it is called, not the transaction
		// captured at the start of this method, so it stays valid if the utility calls it later as
		// a finalizer.
		BalanceDeltaLegacyXMLUtil.setFinancialPositionModelWithFinalizer(
			this,
			element,
			"financialPositionModelOID",
			1700L,
			// setter with finalizer logic
			(group, identifiable) -> group.writeField((FinancialPositionModel) identifiable, FINANCIAL_POSITION_MODEL_FIELD, Transaction.current()));

		susaImportReportStatusSupport.initByXMLElement(element);

		// organisation groups are never sorted alphabetically
		if (getChildParentSupport().isSortAlphabetically()) {
			getChildParentSupport().setSortAlphabetically(false);
		}
	}

	/**
	 * Writes the currency support under the same child name and the model under the same attribute
	 * that initFromXML2 checks first, so a saved group is read back through the non-legacy branch.
	 */
	@Override
	@NotNull
	public LNElement getLNXMLElement(@NotNull String tagName) {
		Transaction transaction = Transaction.current();
		LNElement element = super.getLNXMLElement(tagName);

		element.addChild(((OptionallyStoredDisplayCurrencySupport) readField(CURRENCY_SUPPORT_FIELD, transaction)).getXMLElement("ConsolidationGroupCurrencySupport"));

		element.setAttribute("financialPositionModelOID", XMLUtil.toString(((FinancialPositionModel) readField(FINANCIAL_POSITION_MODEL_FIELD, transaction)).getObjectID()));

		susaImportReportStatusSupport.fillXMLElement(element);
		return element;
	}

	@Override
	@NotNull
	public DefaultChildParentSupport<OrganisationElement> createChildParentSupport(@NotNull ChildParentSupportHolder<OrganisationElement> clone) {
		return new OrganisationElementChildParentSupport(clone);
	}

	/**
	 * Symbol and row format come from the arguments, not from the values set in the constructor.
	 * The area OIDs are collected by a full walk of the subtree on each call.
	 */
	@Override
	public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		Transaction transaction = Transaction.current();
		OrganisationGroupTreeDataNode node =
		        new OrganisationGroupTreeDataNode(
			        getObjectID(),
			        (NameData) getGlobalName(),
			        getClass().getName(),
			        getCurrencySupport().getDefaultTransactionCurrency().getObjectID(),
			        ((FinancialPositionModel) readField(FINANCIAL_POSITION_MODEL_FIELD, transaction)).getObjectID(),
			        IdentifiableUtil.getURIPath(this));
		getChildParentSupport().fillTreeDataNode(node);
		node.setFinancialAreaOIDs(collectFinancialAreaOIDs());

		node.setSymbol(symbol);
		node.setRowFormatID(rowFormatID);
		node.setShowChangeEventProtocolEnabled();
		return node;
	}

	/**
	 * The currency entries are put into the map the superclass returns, alongside partner and
	 * general ledger data, for display.
	 */
	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		Transaction transaction = Transaction.current();
		Map<String, Object> panelData = super.getPanelData();

		panelData.put("standardDisplayCurrency", getCurrencySupport().getDefaultTransactionCurrency().getDisplayCurrency().createIdentifiableView());
		panelData.put("optionallyStoredDisplayCurrencies", getCurrencySupport().getOptionallyStoredDisplayCurrencyTreeDataNodes());

		panelData.put("legalEntityPartnersMediaDocument", legalEntityPartnerSupport.createLegalEntityPartnerMediaDocument());

		panelData.put("generalLedger", ((FinancialPositionModel) readField(FINANCIAL_POSITION_MODEL_FIELD, transaction)).createIdentifiableView());

		return panelData;
	}

	/**
	 * Only the two currency entries are applied here; the rest go to the superclass. A missing
	 * standardDisplayCurrency entry leads to a NullPointerException when its transaction currency
	 * is read.
	 */
	@Override
	public void setPanelData(Map<String, Object> panelData) {
		super.setPanelData(panelData);

		DisplayCurrency standardDisplayCurrency = (DisplayCurrency) panelData.get("standardDisplayCurrency");
		this.getCurrencySupport().setDefaultTransactionCurrency(standardDisplayCurrency.getTransactionCurrency());

		Collection<DisplayCurrency> stored = (Collection<DisplayCurrency>) panelData.get("optionallyStoredDisplayCurrencies");
		this.getCurrencySupport().setOptionallyStoredDisplayCurrencies(stored);

	}


    /**
     * Flattens the value tree into a map from each fully cached holder to a counting function. A
     * reference to a fully cached target records the target; otherwise the walk descends into the
     * target's value children, and any other holder that is not fully cached is descended into
     * directly. Reaching the same holder again merges the functions by summing, so a holder
     * reached through two references maps to a function returning 1 + 1 = 2 for any value.
     */
    static void collectValueCachingElements(
            Map<FinancialValueHolder, ToIntFunction<PersistentValue>> flattenedTree,
            Iterator<? extends FinancialValueHolder> it) {
        while (it.hasNext()) {
            FinancialValueHolder vh = it.next();
            if (vh.isFullValueCachingActivated()) {
                flattenedTree.merge(vh, value -> 1, (fn1, fn2) -> (value -> fn1.applyAsInt(value) + fn2.applyAsInt(value)));
            } else if (vh instanceof OrganisationElementReference) {
                FinancialValueHolder financialValueHolder = ((OrganisationElementReference) vh).getTarget();
                if (financialValueHolder.isFullValueCachingActivated()) {
                    flattenedTree.merge(financialValueHolder, value -> 1, (fn1, fn2) -> (value -> fn1.applyAsInt(value) + fn2.applyAsInt(value)));
                } else {
                    collectValueCachingElements(flattenedTree, financialValueHolder.getValueChildren());
                }
            } else {
                collectValueCachingElements(flattenedTree, vh.getValueChildren());
            }
        }
    }

    /**
     * Checks the given element itself first, then each parent in turn; it returns false for null
     * input or when the root is passed without finding an activatable element with partial caching
     * turned on.
     */
    private boolean hasPartialValueCachingAncestor(OrganisationElement organisationElement) {
        OrganisationElement curElement = organisationElement;
        do {
            if (curElement == null) {
                return false;
            }
            if (curElement instanceof ValueCachingActivatable && ((ValueCachingActivatable) curElement).isPartialValueCachingActivated()) {
                return true;
            }
            curElement = curElement.getChildParentSupport().getParent();
        } while (true);
    }

    /**
     * Starts from the value children, so this group never becomes a key itself.
     */
    @Override
	public Map<FinancialValueHolder, ToIntFunction<PersistentValue>> fetchAllRelatedValueCachingElementsWithFilterFunction() {
		Map<FinancialValueHolder, ToIntFunction<PersistentValue>> flattenedTree = new UnifiedMap<>();
		collectValueCachingElements(
				flattenedTree, getValueChildren());
		return flattenedTree;
	}

	/**
	 * Object IDs of the related areas, gathered in a HashSet.
	 */
	private Set<Long> collectFinancialAreaOIDs() {
		return (Set<Long>) CollectionUtil.addAllToCollection(
			new HashSet<Long>(),
			new IteratorUtil.UnwrapIterator<Long, FinancialArea>(getAllRelatedFinancialAreas()) {
				@Override
				public Long unwrap(FinancialArea obj) {
					return obj.getObjectID();
				}
			});
	}

	/**
	 * Indexes below 8 belong to the superclass; 8 to 12 map to the own fields in the order of the
	 * index constants, and anything above throws IllegalStateException.
	 */
	@Override
	public Object _ln_getFieldValue(int index) {
		if (index < 8) {
			return super._ln_getFieldValue(index);
		}
		switch (index - 8) {
			case 0:
				return susaImportReportStatusSupport;
			case 1:
				return legalEntityPartnerSupport;
			case 2:
				return financialPositionModel;
			case 3:
				return isPartialValueCachingActivated;
			case 4:
				return currencySupport;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		// Same index layout as _ln_getFieldValue; each value is cast to the field's type, so a
		// wrong type throws ClassCastException.
		if (index < 8) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - 8) {
			case 0:
				susaImportReportStatusSupport = (SuSaImportReportStatusSupport) value;
				return;
			case 1:
				legalEntityPartnerSupport = (LegalEntityPartnerSupport) value;
				return;
			case 2:
				financialPositionModel = (FinancialPositionModel) value;
				return;
			case 3:
				isPartialValueCachingActivated = (Boolean) value;
				return;
			case 4:
				currencySupport = (OptionallyStoredDisplayCurrencySupport) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 13;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < 8) {
			return super._ln_getFieldName(index);
		}
		switch (index - 8) {
			case 0:
				return "susaImportReportStatusSupport";
			case 1:
				return "legalEntityPartnerSupport";
			case 2:
				return "financialPositionModel";
			case 3:
				return "isPartialValueCachingActivated";
			case 4:
				return "currencySupport";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * None of the five own fields is swapped.
	 */
	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < 8) {
			return super._ln_isSwappedField(index);
		}
		switch (index - 8) {
			case 0:
				return false;
			case 1:
				return false;
			case 2:
				return false;
			case 3:
				return false;
			case 4:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	// own fields are read and written through the change manager, after the 8 fields of the superclass
	private Object readField(int index, Transaction transaction) {
		// Adds the superclass field count of 8 to an own index: for example,
		// CURRENCY_SUPPORT_FIELD 4 becomes absolute index 12, the last of the 13 fields.
		return _ln_getChangeManager(transaction).getFieldValue(this, index + 8, transaction);
	}

	private void writeField(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index + 8, value, transaction);
	}

	private Object readSwapField(int index, Transaction transaction) {
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}


}
