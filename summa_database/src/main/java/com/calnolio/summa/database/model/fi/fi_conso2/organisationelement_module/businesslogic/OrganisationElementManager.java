/*
 * Manages one consolidation hierarchy: a tree of organisation elements, plus a description media
 * document and a notification key, kept in three persistent slots that are read and written
 * through the current transaction's change manager. Element creation goes to
 * OrganisationElementModuleFactory and some structural queries go to StructureUtil and
 * RetrogradeServerUtil. This class walks the tree itself to find accounting area references,
 * quoted references, value children and dependent value holders. After an XML import it marks
 * large groups for value caching by counting leaf contributions bottom-up. Child listing, search
 * and tree iteration start from the root slot, so importXML or initLegacyRoot must set a root
 * before they are used.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributableWorkspace;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupIndividual;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitResidualValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementValueProvider;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ValueCachingActivatable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.AccountingAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupAuto;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.FinancialUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElementFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.RetrogradeServerUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.StructureUtil;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UIUnicodeBuilder;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OrganisationElementManager extends DefaultIdentifiable implements OrganisationElementFacade, PersistentListenerSubject, AttributableWorkspace, Navigatable, Searchable, MediaDocumentProvider, PanelDataCapable, PanelDataProvider, DefaultObjectGraphMember {

	/**
	 * Exact version string written by exportXML and required by importXML; any other value read
	 * back makes importXML throw.
	 */
	private static String versionId = "1.0";
	/**
	 * Number of counted leaf contributions under a cacheable element at which
	 * cacheValuesRecursively turns value caching on, e.g. 60 references under one group.
	 */
	private static int defaultCacheThreshold = 60;
	private static int maxTreeDepth = 60;

	/**
	 * Immutable set built with Set.of, so callers of getWriteAccessPermissions cannot change it.
	 */
	private static Set<Permission> writeAccessPermissions = Set.of(SummaPermissions.ConsolidationHierarchyPermissions.CREATE_AND_MODIFY);
	
	/**
	 * Casts the facade held by the current SummaRoot, so it throws ClassCastException if that
	 * facade is some other implementation.
	 */
	public static OrganisationElementManager getCurrent() {
		return (OrganisationElementManager)SummaRoot.current().getOrganisationElementFacade();
	}

	/**
	 * Backing fields for the three slots, exposed to the persistence layer through the _ln_
	 * accessors at indexes baseFieldCount to baseFieldCount+2. Reads in this class go through
	 * getSlotValue, except getPersistentNotificationKey, which returns its field directly.
	 */
	private OrganisationElement root;
	private PersistentMediaDocument descMediaDocument;
	private PersistentNotificationKey persistentNotificationKey;
	
	/**
	 * Slot numbers are relative: getSlotValue and setSlotValue add baseFieldCount, so rootSlot 0
	 * maps to field index 3, matching case 0 in the _ln_ switches.
	 */
	private static int rootSlot = 0;
	private static int mediaDocumentSlot = 1;
	private static int notificationKeySlot = 2;
	/**
	 * Number of fields owned by the superclass; indexes below it are delegated to super in every
	 * _ln_ accessor.
	 */
	private static int baseFieldCount = 3;
	
	/**
	 * The manager registers itself as its own notification key, so getPersistentNotificationKey
	 * returns this object for instances built by this constructor.
	 */
	public OrganisationElementManager(long address) {
		super(address, (NameData) Name.valueOf("OrganisationElementManager"));
		this.persistentNotificationKey=this;
	}

	/**
	 * Delegates naming to StructureUtil, passing on only noName, nameData and organisationElement.
	 */
	@Override
	public void setReferenceNames(@NotNull UIUnicodeBuilder<UIName, Name>.TextPart noName, @NotNull NameData nameData, OrganisationElement organisationElement, ConsolidatableElement consolidatableElement) {
		StructureUtil.setReferenceNames(noName, nameData, organisationElement);
	}

	@Override
	public boolean isDirectElement(@Nullable OrganisationElement element) {
		return RetrogradeServerUtil.isDirectElement(element);
	}

	@Override
	@Nullable
	public OrganisationElement findDirectElement(@Nullable OrganisationElement element) {
		return RetrogradeServerUtil.findDirectElement(element);
	}

	@Nullable
	@Override
	public FinancialAreaReference findFinancialAreaReferenceInScope(@Nullable OrganisationElement element) {
		return RetrogradeServerUtil.findFinancialAreaReferenceInScope(element);
	}

	/**
	 * Only two combinations are rejected: a default delta against a consolidation booking, and a
	 * consolidation delta against an individual financial statement booking. Every other pair,
	 * including pairs with null arguments, returns true.
	 */
	@Override
	public boolean valuationLevelTypeFitsForBookingValuationLevelType(ValuationLevelDeltaType valuationLevelDeltaType, BookingValuationLevelType bookingValuationLevelType) {
		if (valuationLevelDeltaType == ValuationLevelDeltaType.DEFAULT_DELTA && bookingValuationLevelType == BookingValuationLevelType.CONSOLIDATION_BOOKING) return false;
		if (valuationLevelDeltaType == ValuationLevelDeltaType.CONSOLIDATION_DELTA && bookingValuationLevelType == BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT) return false;
		return true;
	}

	/**
	 * Classifies the holder by the first matching instanceof branch, so the order of checks
	 * decides the result for types that implement more than one of these interfaces.
	 * OrganisationGroup recurses into its value children and merges their areas; an
	 * OrganisationSubTotal adds nothing, so its result is empty; any holder matching no branch
	 * throws IllegalStateException.
	 */
	@NotNull
	@Override
	public Set<FinancialArea> getRelevantFinancialAreas(@NotNull FinancialValueHolder financialValueHolder) {
		Set<FinancialArea> targetFinancialAreas = new HashSet<>();
		if (financialValueHolder instanceof QuoteDependentReferenceTarget) {
			targetFinancialAreas.add(((QuoteDependentReferenceTarget) financialValueHolder).getFinancialArea());
		} else if (financialValueHolder instanceof OrganisationGroup) {
			// A group with no value children gives an empty set; duplicate areas from several
			// children collapse because the result is a HashSet.
			Iterator<? extends FinancialValueHolder> childIter = financialValueHolder.getValueChildren();
			while (childIter.hasNext()) {
				FinancialValueHolder child = childIter.next();
				targetFinancialAreas.addAll(getRelevantFinancialAreas(child));
			}
		} else if (financialValueHolder instanceof OrganisationElementReference) {
			targetFinancialAreas.add(((OrganisationElementReference) financialValueHolder).getTarget().getFinancialArea());
		} else if (financialValueHolder instanceof FinancialUnitGroupIndividual) {
			targetFinancialAreas.add(((FinancialUnitGroupIndividual) financialValueHolder).getTargetFinancialArea());
		} else if (financialValueHolder instanceof OrganisationSubTotal) {
			/* do nothing */
		} else if (financialValueHolder instanceof FinancialUnitResidualValue) {
			targetFinancialAreas.add(((FinancialUnitResidualValue) financialValueHolder).getFinancialArea());
		} else if (financialValueHolder instanceof ConsolidationUnitGroupAuto) {
			targetFinancialAreas.add(((ConsolidationUnitGroupAuto) financialValueHolder).getTargetConsolidationArea());
		} else if (financialValueHolder instanceof FinancialConsolidatable) {
			targetFinancialAreas.add(((FinancialConsolidatable) financialValueHolder).getFinancialArea());
		} else {
			throw new IllegalStateException("snh: unexpected financialValueHolder: " + financialValueHolder.getClass());
		}
		return targetFinancialAreas;
	}

	/**
	 * Builds the summary panel's values fresh on each call; setPanelData reads back only the
	 * descriptionMediaDocument entry.
	 */
	@NotNull
	public Map<String, Object> getPanelData() {
		Map<String, Object> values = new HashMap<>();
		values.put("descriptionMediaDocument", getMediaDocument());
		values.put("name", UIName.DE("Zusammenfassung").translateToName());
		values.put("oid", getObjectID()); 
		values.put("key_type", UIText.DE("Übersicht"));
		return values;
	}

	/**
	 * The map entry is cast to MediaDocument, so a value of another type under that key throws
	 * ClassCastException.
	 */
	public void setPanelData(Map<String, Object> values) {
		updateMediaDocument((MediaDocument)values.get("descriptionMediaDocument"));
		scheduleModelEditEvent();
	}

	/**
	 * Reads the root slot in the current transaction; with no root set, the dereference throws
	 * NullPointerException.
	 */
	@Override
	public List<OrganisationElement> getSortableChildren() {
		Transaction txn = Transaction.current();
		return ((OrganisationElement)getSlotValue(rootSlot, txn)).getChildParentSupport().getSortableChildren();
	}

	@Override
	public Iterator<? extends OrganisationElement> getChildren(OrganisationElement parent) {
		return parent.getChildParentSupport().getChildIterator();
	}

	/**
	 * Passing this works because the manager supplies getRoot and getChildren, so the iterator
	 * walks the whole hierarchy from the root slot.
	 */
	@NotNull
	public Iterator<? extends Attributable> getAllAttributables() {
		return IteratorUtil.getTreeIterator(this);
	}

	@NotNull
	public Data getAttributableWorkspaceName() {
		return UIName.DE("Organisationselemente");
	}

	@Override
	public AttributableDimensionType getAttributableDimensionType() {
		return AttributableDimensionType.CONSOLIDATIONUNITS;
	}

	/**
	 * Builds a navigation point from this manager's name and object id, and applies the
	 * show-hierarchy permission check before returning it.
	 */
	@Override
	public InternalNavigationPoint createNavigationPoint() throws NavigationException {
		return new ObjectIDNavigationPoint("consolidationHierarchySection_", getNameData(), getObjectID()). 
				checkPermission(SummaPermissions.ConsolidationHierarchyPermissions.SHOW_CONSOLIDATION_HIERARCHY);
	}

	@Override
	public OrganisationElement getRoot() {
		Transaction txn = Transaction.current();
		return (OrganisationElement)getSlotValue(rootSlot, txn);
	}

	/**
	 * The version must match versionId exactly. The manager element is read first, then the media
	 * document and root folder from it, and each is stored in its slot. initCacheFlags must come
	 * last because it walks the tree from the root slot just written.
	 */
	public void importXML(XMLFileReader reader) {
		Transaction txn = Transaction.current();
		if (reader.getVersionID().equals(versionId)) {
			LNElement manElem = reader.getRootLNElement().getChild("ConsolidationHierarchyManager");
			setSlotValue(PersistentMediaDocument.fromXMLElement(manElem, "DescriptionMediaDocument", null, this.getObjectID()), mediaDocumentSlot, txn);
			LNElement rootElem = manElem.getChild("ConsolidationHierarchyRootFolder");
			setSlotValue(new PersistentOrganisationFolder(rootElem), rootSlot, txn);
			initCacheFlags();
		}
		else {
			// Any other version is rejected before any slot is touched.
			throw new IllegalArgumentException("unsupported versionID = " + reader.getVersionID());
		}
	}
	
	/**
	 * Writes the same element names importXML reads, so an export can be imported again. The root
	 * folder child is added before the description media document.
	 */
	public void exportXML(XMLFileWriter writer) {
		Transaction txn = Transaction.current();
		writer.setVersionID(versionId);
		LNElement consolidationManElem = new LNElement("ConsolidationHierarchyManager");
		LNElement consolidationHierarchyRootFolderElem = this.getRoot().getLNXMLElement("ConsolidationHierarchyRootFolder");
		consolidationManElem.addChild(consolidationHierarchyRootFolderElem);
		PersistentMediaDocument.fillXMLElement(consolidationManElem, (PersistentMediaDocument)getSlotValue(mediaDocumentSlot, txn), "DescriptionMediaDocument");
		writer.getLNRootElement().addChild(consolidationManElem);
	}
	
	/**
	 * Creates a root only when none exists, so repeated calls leave an existing tree untouched.
	 */
	public void initLegacyRoot() {
		Transaction txn = Transaction.current();
		if (this.getRoot() == null) {
			setSlotValue(new PersistentOrganisationFolder(1453L, 1), rootSlot, txn);
			this.getRoot().setSymbol(Symbol.FOLDER_ROOT_16);
			this.getRoot().setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
		}
	}

	@NotNull
	@Override
	public PersistentNotificationKey getPersistentNotificationKey() {
		return persistentNotificationKey;
	}

	@Override
	@NotNull
	public Iterator<OrganisationElementReference> getAllQuotedOrganisationElementReferences() {
		// The anonymous tree reads the root slot at iteration time and descends through each
		// element's child-parent support, covering the whole hierarchy.
		Iterator<? extends OrganisationElement> iter = IteratorUtil.getTreeIterator(new Tree<OrganisationElement>() {
			@Override
			public OrganisationElement getRoot() {
				Transaction txn = Transaction.current();
				return (OrganisationElement)getSlotValue(rootSlot, txn);
			}
			@Override
			public Iterator<? extends OrganisationElement> getChildren(OrganisationElement parent) {
				return parent.getChildParentSupport().getChildIterator();
			}
		});
		// First keeps only OrganisationElementReference instances, then only those QuoteSupport
		// reports as quoted.
		return new IteratorUtil.FilterIterator<OrganisationElementReference>(new IteratorUtil.ClassFilterIterator<>(iter, OrganisationElementReference.class)) {
			@Override
			public boolean accept(OrganisationElementReference obj) {
				return QuoteSupport.isQuoted(obj);
			}
		};
	}

	/**
	 * The LinkedHashSet keeps holders in discovery order and shares one visited set across all
	 * inputs, so a holder reachable from several inputs appears once. An empty iterator gives an
	 * empty set.
	 */
	@NotNull
	@Override
	public Set<FinancialValueHolder> buildDependentFinancialValueHolderSet(@NotNull Iterator<? extends FinancialValueHolder> financialValueHoldersIterator) {
		Set<FinancialValueHolder> result = new LinkedHashSet<>();
		while (financialValueHoldersIterator.hasNext()) {
			collectDependentHolders(financialValueHoldersIterator.next(), result);
		}
		return result;
	}

	/**
	 * Walks the holder's value tree but never descends below a reference or a holder with full
	 * value caching active, since both stand in for everything beneath them. Example: a group G
	 * with a reference R to target T and a cached subgroup S yields T and S; S's own children are
	 * not visited.
	 */
	@NotNull
	@Override
	public Iterator<FinancialValueHolder> getValueChildren(@NotNull FinancialValueHolder financialValueHolder) {
		Tree<FinancialValueHolder> financialValueHolderChildrenTree = new Tree<FinancialValueHolder>() {
			@Override
			public FinancialValueHolder getRoot() {
				return financialValueHolder;
			}

			@Override
			public Iterator<? extends FinancialValueHolder> getChildren(FinancialValueHolder parent) {
				// A parent that is a reference or fully cached is a leaf here, so the walk stops
				// at it.
				if (parent instanceof OrganisationElementReference || parent.isFullValueCachingActivated()) {
					return Collections.emptyIterator();
				}
				return parent.getValueChildren();
			}
		};
		return new IteratorUtil.TypeFilterIterator<FinancialValueHolder, FinancialValueHolder>(IteratorUtil.getTreeIterator(financialValueHolderChildrenTree)) {
			@Override
			public FinancialValueHolder filter(FinancialValueHolder value) {
				// Nodes that are neither cached nor references return null, which drops them from
				// the result.
				if (value.isFullValueCachingActivated())
					return value;
				if (value instanceof OrganisationElementReference) {
					return ((OrganisationElementReference) value).getTarget();
				}
				return null;
			}
		};
	}

	/**
	 * True only when at least two live accounting area references exist anywhere in the tree.
	 */
	boolean hasMultipleAccountingAreaReferences() {
		int accountingAreaReferenceCount = IteratorUtil.getIterationCount(createAccountingAreaAndConsolidationAccountingAreaReferenceIterator());
		return accountingAreaReferenceCount > 1;
	}

	/**
	 * Collects the whole subtree first, then looks for any live accounting area reference not in
	 * that set. Example: R1 inside the subtree and R2 outside gives true; only R1 gives false.
	 * hasNext stops at the first match, so the rest of the tree is not scanned.
	 */
	boolean hasReferencesOutsideSubtree(OrganisationElement subTreeRoot) {
		Set<OrganisationElement> elementsToDelete = new HashSet<>();
		collectSubtree(subTreeRoot, elementsToDelete);
		Iterator<AccountingAreaReference> iter = createAccountingAreaAndConsolidationAccountingAreaReferenceIterator();
		return (new IteratorUtil.FilterIterator<AccountingAreaReference>(iter) {
			@Override
			public boolean accept(AccountingAreaReference obj) {
				return !elementsToDelete.contains(obj);
			}
		}).hasNext();
	}

	/**
	 * Builds a new search structure from the current root on every call and casts the hit to
	 * Identifiable.
	 */
	public Identifiable search(SearchContext context) {
		SearchElementStructureManager searchStructure = new SearchElementStructureManager(getRoot());
		return (Identifiable) SearchUtil.search(context, searchStructure);
	}

	/**
	 * Converts the stored persistent media document to a MediaDocument for the caller.
	 */
	@Override
	public MediaDocument getMediaDocument() {
		Transaction txn = Transaction.current();
		return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument)getSlotValue(mediaDocumentSlot, txn));		
	}

	/**
	 * Starts from the root with an empty memo map, so every element is counted once; called only
	 * after importXML sets the root.
	 */
	private void initCacheFlags() {
		Transaction txn = Transaction.current();
		Map<OrganisationElement, Integer> depthMap = new HashMap<>();
		cacheValuesRecursively((OrganisationElement)getSlotValue(rootSlot, txn), defaultCacheThreshold, depthMap);
	}

	/**
	 * Counts bottom-up how many leaf contributions reach each element and turns on caching where
	 * the count reaches the threshold; a cached element then counts as one for its parent.
	 * Example: a group whose 60 children are each a ProfitCenterReference sums to 60, meets 60,
	 * activates caching and returns 1. With 59 children it stays uncached and passes 59 up.
	 * depthMap memoizes results, so an element already in the map is returned without rechecking.
	 */
	private static int cacheValuesRecursively(OrganisationElement parent, int cacheThreshold, Map<OrganisationElement, Integer> depthMap) {
		Integer result;
		result = depthMap.get(parent);
		if (result == null) {
			result = 0;
			// Children are summed before the element's own type is checked, so the whole subtree
			// is visited even under elements that then count as zero.
			for (OrganisationElement child: parent.getChildParentSupport().getSortableChildren()) {
				result += cacheValuesRecursively(child, cacheThreshold, depthMap);
			}
			// Elements that are not value holders, and subtotals, contribute nothing upward. The
			// subtotal check comes before the ValueCachingActivatable check, so a subtotal is
			// never activated here.
			if (!(parent instanceof FinancialValueHolder)) {
				result = 0;
			} else if (parent instanceof PersistentOrganisationSubTotal) {
				result = 0;
			} else if (parent instanceof ValueCachingActivatable) {
				// At every call in this class the threshold passed is defaultCacheThreshold, so
				// groups and other cacheable elements use the same limit here.
				int currentCacheThreshold = (parent instanceof PersistentOrganisationGroup) ? cacheThreshold : defaultCacheThreshold;
				if (result >= currentCacheThreshold) {
					((ValueCachingActivatable)parent).activateValueCaching();
					result = 1;
				}
			} else if ((parent instanceof ProfitCenterReference) || (parent instanceof FinancialUnitGroupReference)) {
				result = 1;
			} else {
				// Any other element type stops the whole pass with IllegalStateException.
				throw new IllegalStateException("snh: unhandled organisation element!");
			}
			// Stores the final count, after any activation reset to 1, so later lookups of this
			// element return the same number.
			depthMap.put(parent, result);
		}
		return result;
	}

	/**
	 * Runs the counting pass from each given group with the caller's depthMap, so elements already
	 * counted in that map are skipped and not re-activated; the map values are not used.
	 */
	@Override
	public void setOrganisationGroupsDoCacheAccountValuesHereFlag(@NotNull Map<OrganisationGroup, ConsolidationAccountingArea> userOrganisationGroupMap, @NotNull Map<OrganisationElement, Integer> depthMap) {
		if (!userOrganisationGroupMap.isEmpty()) {
			for (Map.Entry<OrganisationGroup, ConsolidationAccountingArea> entry : userOrganisationGroupMap.entrySet()) {
				cacheValuesRecursively(entry.getKey(), defaultCacheThreshold, depthMap);
			}
		}
	}

	public void revalidateResidualStructure(@NotNull FinancialAreaReference faRef, @NotNull String eventInfo) {
		faRef.revalidateResidualStructure(eventInfo);
	}

	/**
	 * Skips work for a null area or one being killed. For each reference to the area, its tree
	 * parent is revalidated only when that parent is itself a consolidation area reference; other
	 * parents trigger nothing.
	 */
	@Override
	public void notifyUnitsChanged(@Nullable ConsolidationArea consolidationArea, @NotNull String eventInfo) {
		if (consolidationArea == null || consolidationArea.isKillingInProgress())
			return;
		for (ProfitCenterReference profitCenterReference : consolidationArea.getReferences()) {
			// The cast assumes every reference returned by the area is a
			// PersistentConsolidationAreaReference; any other type throws ClassCastException.
			OrganisationElement parent = ((PersistentConsolidationAreaReference) profitCenterReference).getChildParentSupport().getParent();
			if (parent instanceof PersistentConsolidationAreaReference)
				revalidateResidualStructure((PersistentConsolidationAreaReference)parent, eventInfo);
		}
	}

	/**
	 * Walks the whole tree and keeps PersistentAccountingAreaReference instances, subclasses
	 * included, that are not deleted in the current model root. Deleted references are dropped, so
	 * counts from this iterator cover live ones only.
	 */
	@Override
	@NotNull
	public Iterator<AccountingAreaReference> createAccountingAreaAndConsolidationAccountingAreaReferenceIterator() {
		Iterator<? extends OrganisationElement> iter = IteratorUtil.getTreeIterator(this);
		return new IteratorUtil.TypeFilterIterator<AccountingAreaReference, OrganisationElement>(iter) {
			@Override
			public PersistentAccountingAreaReference filter(OrganisationElement item) {
				if (item instanceof PersistentAccountingAreaReference && !item.isDeleted(ModelRoot.current()))
					return (PersistentAccountingAreaReference)item;
				return null;
			}
		};
	}

	/**
	 * All create methods delegate to OrganisationElementModuleFactory. Varargs hints pass through
	 * toFlagSet, which drops nulls and duplicates first.
	 */
	@Override
	@NotNull
	public OrganisationElementReference createReference(@Nullable OrganisationElement insertAfter, @NotNull ConsolidatableElement target, OptionalStructureChangeHint... flags) {
		return OrganisationElementModuleFactory.createReference(insertAfter, target, toFlagSet(flags));
	}

	@NotNull
	@Override
	public PersistentAccountingAreaReference createAccountingAreaReference(@Nullable OrganisationElement insertAfter, @NotNull AccountingArea target, OptionalStructureChangeHint... flags) {
		return OrganisationElementModuleFactory.createAccountingAreaReference(insertAfter, target, toFlagSet(flags));
	}

	@NotNull
	@Override
	public PersistentBusinessUnitGroupIndividual createBusinessUnitGroupIndividual(@NotNull OrganisationElementValueProvider provider, @NotNull NameData nameData, boolean treeExpanded, OptionalStructureChangeHint... flags) {
		return OrganisationElementModuleFactory.createBusinessUnitGroupIndividual(provider, nameData, treeExpanded, toFlagSet(flags));
	}

	@NotNull
	@Override
	public PersistentBusinessUnitGroupIndividual createBusinessUnitGroupIndividual(@NotNull NameData nameData, boolean treeExpanded, @NotNull DisplayCurrency currency) {
		return OrganisationElementModuleFactory.createBusinessUnitGroupIndividual(nameData, treeExpanded, currency);
	}

	@NotNull
	@Override
	public PersistentBusinessUnitGroupReference createBusinessUnitGroupReference(@Nullable OrganisationElement insertAfter, @NotNull BusinessUnitGroup target, OptionalStructureChangeHint... flags) {
		return OrganisationElementModuleFactory.createBusinessUnitGroupReference(insertAfter, target, toFlagSet(flags));
	}

	@NotNull
	@Override
	public PersistentBusinessUnitGroupReference createBusinessUnitGroupReference(@NotNull BusinessUnitGroup target) {
		return OrganisationElementModuleFactory.createBusinessUnitGroupReference(target);
	}

	@NotNull
	@Override
	public PersistentBusinessUnitReference createBusinessUnitReference(@Nullable OrganisationElement insertAfter, @NotNull BusinessUnit target, OptionalStructureChangeHint... flags) {
		return OrganisationElementModuleFactory.createBusinessUnitReference(insertAfter, target, toFlagSet(flags));
	}

	@NotNull
	@Override
	public PersistentBusinessUnitReference createBusinessUnitReference(@NotNull BusinessUnit target) {
		return OrganisationElementModuleFactory.createBusinessUnitReference(target);
	}

	@NotNull
	@Override
	public PersistentConsolidationAccountingAreaReference createConsolidationAccountingAreaReference(@Nullable OrganisationElement insertAfter, @NotNull ConsolidationAccountingArea target, OptionalStructureChangeHint... flags) {
		return OrganisationElementModuleFactory.createConsolidationAccountingAreaReference(insertAfter, target, toFlagSet(flags));
	}

	@NotNull
	@Override
	public PersistentConsolidationAreaReference createConsolidationAreaReference(@Nullable OrganisationElement insertAfter, @NotNull ConsolidationArea target, @NotNull PresentationType presentationType, OptionalStructureChangeHint... flags) {
		return OrganisationElementModuleFactory.createConsolidationAreaReference(insertAfter, target, presentationType, toFlagSet(flags));
	}

	@NotNull
	@Override
	public PersistentConsolidationUnitGroupIndividual createConsolidationUnitGroupIndividual(@NotNull OrganisationElementValueProvider valueProvider, @NotNull NameData nameData, boolean treeExpanded) {
		return OrganisationElementModuleFactory.createConsolidationUnitGroupIndividual(valueProvider, nameData, treeExpanded);
	}

	@NotNull
	@Override
	public PersistentConsolidationUnitGroupIndividual createConsolidationUnitGroupIndividual(@NotNull NameData nameData, boolean treeExpanded, @NotNull Collection<DisplayCurrency> displayCurrencies) {
		return OrganisationElementModuleFactory.createConsolidationUnitGroupIndividual(nameData, treeExpanded, displayCurrencies);
	}

	@NotNull
	@Override
	public PersistentConsolidationUnitGroupReference createConsolidationUnitGroupReference(@Nullable OrganisationElement insertAfter, @NotNull ConsolidationUnitGroup target, OptionalStructureChangeHint... flags) {
		return OrganisationElementModuleFactory.createConsolidationUnitGroupReference(insertAfter, target, toFlagSet(flags));
	}

	@NotNull
	@Override
	public PersistentConsolidationUnitGroupReference createConsolidationUnitGroupReference(@NotNull ConsolidationUnitGroup consolidationUnitGroup, @NotNull BookingValuationLevelType bookingValuationLevelType) {
		return OrganisationElementModuleFactory.createConsolidationUnitGroupReference(consolidationUnitGroup, bookingValuationLevelType);
	}

	@NotNull
	@Override
	public ConsolidationUnitGroupReference createConsolidationUnitGroupReference(@Nullable OrganisationElement insertAfter, @NotNull ConsolidationUnitGroup target, @NotNull PresentationType presentationType, @NotNull BookingValuationLevelType bookingValuationLevelType, OptionalStructureChangeHint... flags) {
		return OrganisationElementModuleFactory.createConsolidationUnitGroupReference(insertAfter, target, presentationType, bookingValuationLevelType, toFlagSet(flags));
	}

	@NotNull
	@Override
	public PersistentConsolidationUnitReference createConsolidationUnitReference(@Nullable OrganisationElement insertAfter, @NotNull ConsolidationUnit target, @NotNull BookingValuationLevelType bookingValuationLevelType, OptionalStructureChangeHint... flags) {
		return OrganisationElementModuleFactory.createConsolidationUnitReference(insertAfter, target, toFlagSet(flags), bookingValuationLevelType);
	}

	@NotNull
	@Override
	public PersistentConsolidationUnitReference createConsolidationUnitReference(@NotNull ConsolidationUnit target, @NotNull BookingValuationLevelType bookingValuationLevelType) {
		return OrganisationElementModuleFactory.createConsolidationUnitReference(target, bookingValuationLevelType);
	}

	@NotNull
	@Override
	public PersistentOrganisationFolder createOrganisationFolder(@Nullable OrganisationElement insertAfter, @NotNull NameData nameData, boolean treeExpanded, OptionalStructureChangeHint... flags) {
		return OrganisationElementModuleFactory.createOrganisationFolder(insertAfter, nameData, treeExpanded, toFlagSet(flags));
	}

	@NotNull
	@Override
	public PersistentOrganisationGroup createOrganisationGroup(@Nullable OrganisationElement insertAfter, @NotNull NameData nameData, boolean treeExpanded, @NotNull DisplayCurrency defaultCurrency, @NotNull FinancialPositionModel financialPositionModel, OptionalStructureChangeHint... flags) {
		return OrganisationElementModuleFactory.createOrganisationGroup(insertAfter, nameData, treeExpanded, defaultCurrency, financialPositionModel, toFlagSet(flags));
	}

	@NotNull
	@Override
	public PersistentOrganisationSubTotal createOrganisationSubTotal(@NotNull OrganisationElement insertAfter, @NotNull NameAndAttributes nameAndAttributes, boolean treeExpanded, @NotNull OrganisationSubTotalState organisationSubTotalState, OptionalStructureChangeHint... flags) {
		return OrganisationElementModuleFactory.createOrganisationSubTotal(insertAfter, nameAndAttributes, treeExpanded, organisationSubTotalState, toFlagSet(flags));
	}

	@NotNull
	@Override
	public PersistentOrganisationSubTotal createOrganisationSubTotal(@NotNull FinancialUnitSubTotal target) {
		return OrganisationElementModuleFactory.createOrganisationSubTotal(target);
	}

	@NotNull
	@Override
	public PersistentOrganisationSubTotal createOrganisationSubTotal(@NotNull NameAndAttributes nameAndAttributes, boolean treeExpanded, @NotNull OrganisationSubTotalState organisationSubTotalState) {
		return OrganisationElementModuleFactory.createOrganisationSubTotal(nameAndAttributes, treeExpanded, organisationSubTotalState);
	}

	/**
	 * Takes the hint set as given and passes it on without the null and duplicate filtering that
	 * toFlagSet applies.
	 */
	@NotNull
	public PersistentResidualValue createResidualValue(@NotNull OrganisationElement insertAfter, @NotNull NameData nameData, boolean treeExpanded, @NotNull Set<OptionalStructureChangeHint> flags) {
		return OrganisationElementModuleFactory.createResidualValue(insertAfter, nameData, treeExpanded, flags);
	}

	@NotNull
	@Override
	public PersistentConsolidationUnitGroupAuto createConsolidationUnitGroupAuto(@NotNull OrganisationElementReference subTotal) {
		return OrganisationElementModuleFactory.createConsolidationUnitGroupAuto(subTotal);
	}

	/**
	 * Also passes fireFlags through unchanged, like createResidualValue.
	 */
	@NotNull
	public PersistentConsolidationUnitStornoReference createConsolidationUnitStornoReference(@NotNull OrganisationElement insertAfter, @NotNull ConsolidationUnit consolidationUnit, @NotNull Set<OptionalStructureChangeHint> fireFlags, @NotNull BookingValuationLevelType bookingValuationLevelType) {
		return OrganisationElementModuleFactory.createConsolidationUnitStornoReference(insertAfter, consolidationUnit, fireFlags, bookingValuationLevelType);
	}

	@NotNull
	@Override
	public Set<OptionalStructureChangeHint> createDoNotFireFlags() {
		return StructureUtil.createDoNotFireFlags();
	}

	@NotNull
	@Override
	public Set<Permission> getWriteAccessPermissions() {
		return writeAccessPermissions;
	}

	/**
	 * The media document slot is replaced by the result of deleting it before the base kill runs,
	 * so the document is handled while the slot is still readable.
	 */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> flags) {
		Transaction txn = Transaction.current();
		setSlotValue(PersistentMediaDocument.delete((PersistentMediaDocument)getSlotValue(mediaDocumentSlot, txn)), mediaDocumentSlot, txn);
		super.doKill(flags);
    }

	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> out) {
	}

	/**
	 * A null varargs array gives the immutable empty set; otherwise hints are copied into a new
	 * HashSet and nulls removed. Example: (A, null, A) becomes {A}.
	 */
	@NotNull
	private Set<OptionalStructureChangeHint> toFlagSet(OptionalStructureChangeHint... flags) {
		if (flags == null) return Collections.emptySet();
		Set<OptionalStructureChangeHint> flagSet = new HashSet<>(Arrays.asList(flags));
		CollectionUtil.removeAllNullValues(flagSet);
		return flagSet;
	}

	/**
	 * Creates an empty persistent document on first use so updateBy always has a target, then
	 * schedules a model edit event for the change.
	 */
	private void updateMediaDocument(MediaDocument mediaDocument) {
		Transaction txn = Transaction.current();
		if (getSlotValue(mediaDocumentSlot, txn) == null) {
			setSlotValue(new PersistentMediaDocument(), mediaDocumentSlot, txn);
		}
		((PersistentMediaDocument)getSlotValue(mediaDocumentSlot, txn)).updateBy(mediaDocument, getObjectID());
		scheduleModelEditEvent();
	}

	/**
	 * Gathers every holder whose value depends on the start: the start itself, its value parent
	 * chain, references quoting it, and subtotals after it among its siblings. The visited check
	 * before recursing stops loops through parents and references from recursing forever.
	 */
	private static void collectDependentHolders(FinancialValueHolder footStart, Set<FinancialValueHolder> collectedSet) {
		if (footStart == null) return;
		if (collectedSet.contains(footStart)) return;
		collectedSet.add(footStart);
		/*
		 * Handle foot
		 */
		collectDependentHolders(footStart.getValueParent(), collectedSet);

		/*
		 * Handle currency quotes
		 */
		if (footStart instanceof QuoteDependentReferenceTarget) {
			// Each reference that quotes this target depends on it, and so does everything
			// depending on that reference.
			for (OrganisationElementReference oer : ((QuoteDependentReferenceTarget<?>) footStart).getReferences()) {
				collectDependentHolders((FinancialValueHolder) oer, collectedSet);
			}
		}

		/*
		 * Handle sub total successor
		 */
		if (footStart instanceof OrganisationElement) {
			OrganisationElement organisationElement = (OrganisationElement) footStart;
			OrganisationElement parentOrganisationElement = organisationElement.getChildParentSupport().getParent();
			if (parentOrganisationElement != null) {
				List<? extends OrganisationElement> parentsChildOrganisationElements = parentOrganisationElement.getChildParentSupport().getSortableChildren();
				/*
				 * Collect the sub totals that follow this element
				 */
				for (int i = parentsChildOrganisationElements.indexOf(organisationElement)+1; i<parentsChildOrganisationElements.size(); i++) {
					OrganisationElement successor = parentsChildOrganisationElements.get(i);
					if (successor instanceof PersistentOrganisationSubTotal) {
						collectDependentHolders((FinancialValueHolder) successor, collectedSet);
					}
				}
			}
		}
	}

	/**
	 * Adds the root and all descendants depth-first; a leaf is added and the method returns before
	 * its children list is fetched.
	 */
	private void collectSubtree(OrganisationElement subTreeRoot, Set<OrganisationElement> elementsToDelete) {
		elementsToDelete.add(subTreeRoot);
		if (subTreeRoot.getChildren().isEmpty()) return;
		List<? extends OrganisationElement> childrenOfSubTreeRoot = subTreeRoot.getChildParentSupport().getSortableChildren();
		for (OrganisationElement organisationElement : childrenOfSubTreeRoot) {
			collectSubtree(organisationElement, elementsToDelete);
		}
	}

	/**
	 * Own fields follow the superclass fields: index baseFieldCount maps to root, the next to the
	 * media document, the next to the notification key. Any index past those throws.
	 */
	@Override
	public Object _ln_getFieldValue(int fieldIndex) {
		if (fieldIndex < baseFieldCount)
			return super._ln_getFieldValue(fieldIndex);
		switch (fieldIndex - baseFieldCount) {
			case 0: return root;
			case 1: return descMediaDocument;
			case 2: return persistentNotificationKey;
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	@Override
	public void _ln_setFieldValue(int fieldIndex, Object value) {
		if (fieldIndex < baseFieldCount) {
			super._ln_setFieldValue(fieldIndex, value);
			return;
		}
		switch (fieldIndex - baseFieldCount) {
			case 0: root = (OrganisationElement)value; return;
			case 1: descMediaDocument = (PersistentMediaDocument)value; return;
			case 2: persistentNotificationKey = (PersistentNotificationKey)value; return;
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	/**
	 * Must stay equal to baseFieldCount plus the number of cases in the switches above; adding a
	 * field means updating the count and all four switches together.
	 */
	@Override
	public int _ln_getFieldCount() {
		return baseFieldCount + 3;
	}

	@Override
	public String _ln_getFieldName(int fieldIndex) {
		if (fieldIndex < baseFieldCount) 
			return super._ln_getFieldName(fieldIndex);
		switch(fieldIndex - baseFieldCount) {
			case 0: return "root";
			case 1: return "descMediaDocument";
			case 2: return "persistentNotificationKey";
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	/**
	 * None of the three own fields is swapped; base fields are decided by super.
	 */
	@Override
	public boolean _ln_isSwappedField(int fieldIndex) {
		if (fieldIndex < baseFieldCount) 
			return super._ln_isSwappedField(fieldIndex);
		switch(fieldIndex - baseFieldCount) {
			case 0: return false;
			case 1: return false;
			case 2: return false;
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	/**
	 * Reads a slot through the change manager for the given transaction, shifting the relative
	 * slot number by baseFieldCount.
	 */
	private Object getSlotValue(int i, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, i+baseFieldCount, txn);
	}

	/**
	 * Writes go through the change manager in the given transaction instead of assigning the field
	 * directly.
	 */
	private void setSlotValue(Object value, int i, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, i+baseFieldCount, value, txn);
	}

	private Object readSwapSlot(int i, Transaction transaction) {
		return transaction.readSwapData(this, i + super._ln_getFieldCount());
	}

	private void writeSwapSlot(Object swapData, int i, Transaction transaction) {
		transaction.writeSwapData(this, i + super._ln_getFieldCount(), (Data)swapData);
	}

	/**
	 * The restore constructors only call super; unlike the address constructor, they do not set
	 * persistentNotificationKey here.
	 */
	public OrganisationElementManager(LogConstructorElement elem) {
		super(elem);

	}
	public OrganisationElementManager(InstanceConstructorElement elem) {
		super(elem);

	}
}
