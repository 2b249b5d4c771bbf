/*
 * Models a consolidation circle as a persistent folder: its direct member units with quotes, child
 * circles, an optional accounting area linked both ways, three process-status configs, a general
 * ledger and a transaction currency. Most slots are read and written through transaction-aware
 * accessors at the end of the class, which map a class-relative index to an absolute field number
 * behind the superclass fields. Panel edits replace members and sub-circles as whole lists. Each
 * replacement works out which units were added or removed and tells the circle's configs and every
 * containing circle, then asks the manager to check the circle structure. XML import reads the
 * same attributes and children that export writes, but sub-circle links are left to a finalizer
 * registered on the import.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationCircleMemberContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.ConsolidationProcessStatusConfigContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationBECircleTreeContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationBECircleTreeContainer.CircleContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationBECircleTreeContainer.PartnerContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * fillKillingVetos hands the framework this circle's sub-circles, member units, currency and
 * ledger. fillWithKillRejectingReasons and doKill control its own deletion.
 */
public class ConsolidationCircle extends LegalConsolidationConfigFolder implements KillingVetoer, DefaultObjectGraphMember {

    /**
     * Direct members only, at absolute field offset+0. The code uses this field directly rather
     * than through getFieldByIndex, and updateMembers clears and refills it.
     */
    private PersistentList<ConsolidationCircleMember> memberList;
    /**
     * Direct child circles only, at offset+1. Deeper levels are reached by recursing into each
     * child.
     */
    private PersistentList<ConsolidationCircle> subCircles;
    /**
     * Backing slots filled by _ln_setFieldValue. The rest of the class reads and writes them
     * through the private accessors such as consolidationAccountingArea(), not directly.
     */
    private ConsolidationAccountingArea accountingArea;
    private ConsolidationProcessStatusConfig capitalStatusConfig;
    private ConsolidationProcessStatusConfig debtsStatusConfig;
    private ConsolidationProcessStatusConfig incomeExpenseStatusConfig;
    private GeneralLedger generalLedger;
    private TransactionCurrency transactionCurrency;

	/**
	 * No accounting area is set here, so hasMultipleUnits stays false and the symbol shows a
	 * warning until setAccountingArea links one.
	 */
	public ConsolidationCircle(@NotNull Name name, @NotNull AbstractFolder parent, GeneralLedger generalLedger, TransactionCurrency currencyBen) {
		super(name, parent);

        memberList = new PersistentArrayList<ConsolidationCircleMember>();
        subCircles  = new PersistentArrayList<ConsolidationCircle>();

        // The cast means name must actually be a NameData, otherwise a ClassCastException is
        // thrown.
        setName((NameData) name);
        
        ConsolidationProcessStatusConfig capitalConfig = new ConsolidationProcessStatusConfig();
        CAPITALSTATUSCONFIG(capitalConfig);
        
        ConsolidationProcessStatusConfig debtConfig = new ConsolidationProcessStatusConfig();
        DEBTSSTATUSCONFIG(debtConfig);
        
        ConsolidationProcessStatusConfig incomeConfig = new ConsolidationProcessStatusConfig();
        INCOMEEXPENSESTATUSCONFIG(incomeConfig);
        
        GENERALLEDGER(generalLedger);
        
        TRANSACTIONCURRENCY(currencyBen);
	}

	
	/**
	 * The lists must exist before readXmlElement runs, because it appends the imported members to
	 * memberList.
	 */
	public ConsolidationCircle(LNElement element) {
        super(element);
        memberList = new PersistentArrayList<ConsolidationCircleMember>();
        subCircles = new PersistentArrayList<ConsolidationCircle>();
		readXmlElement(element);
	}

    /**
     * Used by createFolderCopy. The new lists hold the same member and sub-circle objects as the
     * source. Each status config is a fresh object filled from a container snapshot of the source
     * config, so later edits to one circle's configs do not reach the other. The accounting area
     * is not copied, so the copy starts unlinked.
     */
    private ConsolidationCircle(ConsolidationCircle sourceCircle) {
        super(sourceCircle.getName(), (AbstractFolder) sourceCircle.getParent());
        memberList = new PersistentArrayList<ConsolidationCircleMember>();
        subCircles = new PersistentArrayList<ConsolidationCircle>();
        
        memberList.addAll(sourceCircle.memberList);
        subCircles.addAll(sourceCircle.subCircles);

        ConsolidationProcessStatusConfig capitalConfig = new ConsolidationProcessStatusConfig();
        CAPITALSTATUSCONFIG(capitalConfig);
        capitalConfig.updateByContainer(sourceCircle.CAPITALSTATUSCONFIG().createContainer());
        
        ConsolidationProcessStatusConfig debtConfig = new ConsolidationProcessStatusConfig();
        DEBTSSTATUSCONFIG(debtConfig);
        debtConfig.updateByContainer(sourceCircle.DEBTSSTATUSCONFIG().createContainer());
        
        ConsolidationProcessStatusConfig incomeConfig = new ConsolidationProcessStatusConfig();
        INCOMEEXPENSESTATUSCONFIG(incomeConfig);
        incomeConfig.updateByContainer(sourceCircle.INCOMEEXPENSESTATUSCONFIG().createContainer());
        
        GENERALLEDGER(sourceCircle.getGeneralLedger());
        
        TRANSACTIONCURRENCY(sourceCircle.getTransactionCurrency());

        setSortAlphabetically(sourceCircle.isSortAlphabetically());
    }

    @Override
    ConsolidationCircle asConsolidationCircle() {
        return this;
    }

    public GeneralLedger getGeneralLedger()
    {
        return GENERALLEDGER() ;
    }

    /**
     * A map with the Property-Name and it's value
     * @return the properties and their values
     */
    @Override
    @NotNull
    public Map<String, Object> getPanelData() {

        // Values are sent in UI-facing forms: members as containers, sub-circles as tree nodes,
        // the configs as containers, and the area, currency and ledger as IdentifiableViews. The
        // area may be null, but currency and ledger are dereferenced unchecked and must be set.
        List<ConsolidationCircleMemberContainer> memberList = getMemberContainers();
        List subCircleNodes = getSubCircleNodes();

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("name", getNameData());
        data.put("typeDescription", UIText.DE("Konsolidierungskreis"));
        data.put("oidKey", getObjectID());
        data.put("descriptionMediaDocument", getMediaDocument());
        data.put("memberList", memberList);
        data.put("subCircleList", subCircleNodes);
        data.put("consolidationBen", consolidationAccountingArea() != null ? consolidationAccountingArea()
                .createIdentifiableView() : null);
        data.put("capitalProcessStatusConfig", CAPITALSTATUSCONFIG()
                .createContainer());
        data.put("debtsProcessStatusConfig",
                DEBTSSTATUSCONFIG().createContainer());
        data.put("incomeExpenseProcessStatusConfig",
                INCOMEEXPENSESTATUSCONFIG().createContainer());
        data.put("transactionCurrency", getTransactionCurrency()
                .createIdentifiableView());
        data.put("financialPositionModel", getGeneralLedger()
                .createIdentifiableView());
        return data;
    }

    /**
     * Sets the properties by the map
     *
     * @param data the properties to set
     */
    @Override
    public void setPanelData(Map<String, Object> data) {
        // These three entries are written into the caller's map before super.setPanelData reads
        // it, so the map passed in is modified.
        data.put("symbol", Symbol.CONSOLIDATIONCIRCLE_16);
        data.put("rowFormatID", getRowFormatID());
        data.put("attributeValueMap", Collections.emptyMap());
        super.setPanelData(data);
        // The accounting area is linked first, and that clears every config's business unit;
        // members and sub-circles are applied after it. The value is cast to the entity itself,
        // and null unlinks the current area.
        setAccountingArea((ConsolidationAccountingArea) data.get("consolidationBen"));
        CAPITALSTATUSCONFIG().updateByContainer(
                (ConsolidationProcessStatusConfigContainer) data.get("capitalProcessStatusConfig"));
        DEBTSSTATUSCONFIG().updateByContainer(
                (ConsolidationProcessStatusConfigContainer) data.get("debtsProcessStatusConfig"));
        INCOMEEXPENSESTATUSCONFIG().updateByContainer(
                (ConsolidationProcessStatusConfigContainer) data.get("incomeExpenseProcessStatusConfig"));

        // memberList must be present. Every container becomes a new ConsolidationCircleMember, so
        // member objects are replaced even when nothing changed. updateMembers then compares the
        // old and new members by unit.
        List members = (List) data.get("memberList");
        List<ConsolidationCircleMember> memberList = new ArrayList<ConsolidationCircleMember>();
        for (Iterator iterator = members.iterator(); iterator.hasNext(); ) {
            ConsolidationCircleMemberContainer memberContainer =
                    (ConsolidationCircleMemberContainer) iterator.next();
            memberList.add(new ConsolidationCircleMember(memberContainer));
        }
        updateMembers(memberList);
        // The list is cast to ConsolidationCircle elements; setSubCircles then compares deep
        // member units before and after the change.
        setSubCircles((List) data.get("subCircleList"));
        scheduleModelEditEvent();
    }

    /**
     * Collects every element yielded by the inherited tree iterator that is a
     * LegalConsolidationConfig. This list drives the deletion check, the clearing of business
     * units in setAccountingArea and the unit-change notifications.
     */
    public List<LegalConsolidationConfig> getConsolidationConfigs() {
		final List<LegalConsolidationConfig> consolidationConfigs = new ArrayList<LegalConsolidationConfig>();
		
		getTreeIterator().forEachRemaining(e -> {
        	if (e instanceof LegalConsolidationConfig) {
        		consolidationConfigs.add((LegalConsolidationConfig)e);
        	}
        });
		
		return consolidationConfigs;
	}

    public ConsolidationAccountingArea getConsolidationConsolidationAccountingArea() {
		return consolidationAccountingArea();
	}

	/**
	 * A circle with an area whose member iterator yields two or more members gets the standard
	 * folder format and TRUE. Otherwise it gets the red format and FALSE, matching the warning
	 * symbol from getSymbol.
	 */
	@Override
    @NotNull
    public TreeDataNode createTreeDataNode() {
        TreeDataNode result = super.createTreeDataNode();
        result.setShowChangeEventProtocolEnabled();
        if (hasMultipleUnits()) {
            result.setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD);
            result.setUserObject("defaultUserObject", Boolean.TRUE);
        } else {
            result.setRowFormatID(Resources.FORMAT_CONTENT_RED);
            result.setUserObject("defaultUserObject", Boolean.FALSE);
        }
        return result;
    }

	/**
	 * Registering the accounting area is what makes subjectKilled run when that area is deleted.
	 */
	@Override
    public void register(ListenerRegistrationHelper registrationHelper) {
        super.register(registrationHelper);
        registrationHelper.register(consolidationAccountingArea());
    }

	/**
	 * When the deleted subject is the linked area, the circle unlinks it through
	 * setAccountingArea(null). That method still throws if the current area has consolidation
	 * business events.
	 */
	@Override
    public void subjectKilled(PersistentListenerSubject subject) {
        if (Util.equals(subject, consolidationAccountingArea()))
        {
            setAccountingArea(null);
            scheduleModelEditEvent();
        } else {
            super.subjectKilled(subject);
        }
    }

	/**
	 * Read-only view of the direct members; the members of sub-circles are not included.
	 */
	public List<ConsolidationCircleMember> getConsolidationCircleMemberList() {
        return CollectionUtil.unmodifiableList(memberList);
    }
	
	/**
	 * Depth-first over the sub-circles: each one's direct members, then its own deeper members.
	 * This circle's members are excluded. Example: sub-circle B with member b1 has sub-circle C
	 * with member c1, giving [b1, c1]. A unit listed in several circles appears once per listing.
	 */
	public List<ConsolidationCircleMember> getDeepSubMemberList() {
		
		final List<ConsolidationCircleMember> deepSubMemberList = new ArrayList<ConsolidationCircleMember>();
		
		for (ConsolidationCircle subCircle : subCircles) {
			deepSubMemberList.addAll(subCircle.getConsolidationCircleMemberList());
			deepSubMemberList.addAll(subCircle.getDeepSubMemberList());
		}
		
		return CollectionUtil.unmodifiableList(deepSubMemberList);
	}
	
	/**
	 * Lazily chains the direct member lists of every circle yielded by getSubCircleTreeIterator,
	 * in the order that iterator produces circles.
	 */
	public Iterator<ConsolidationCircleMember> getConsolidationSubCircleMemberIterator() {
		
		return new IteratorUtil.MultipleUnwrapIterator<ConsolidationCircleMember, ConsolidationCircle>(getSubCircleTreeIterator())
			{
				@Override
				public Iterator<ConsolidationCircleMember> unwrap(ConsolidationCircle next)
				{
					return next.getConsolidationCircleMemberList().iterator();
				}
			};
	}
	
	/**
	 * Same walk as getDeepSubMemberList, but each sub-circle's accounting area, when set, is
	 * inserted after its members. Example: B with member b1 and area X, containing C with member
	 * c1 and no area, gives [b1, X, c1].
	 */
	public List<Object> getDeepSubMemberAndConsolidationAccountingAreaList() {
		
		final List<Object> deepSubMemberAndConsolidationAccountingAreaList = new ArrayList<Object>();
		
		for (ConsolidationCircle subCircle : subCircles) {
			deepSubMemberAndConsolidationAccountingAreaList.addAll(subCircle.getConsolidationCircleMemberList());
			if (subCircle.getConsolidationConsolidationAccountingArea() != null) 
				deepSubMemberAndConsolidationAccountingAreaList.add(subCircle.getConsolidationConsolidationAccountingArea());
			deepSubMemberAndConsolidationAccountingAreaList.addAll(subCircle.getDeepSubMemberAndConsolidationAccountingAreaList());
		}
		
		return CollectionUtil.unmodifiableList(deepSubMemberAndConsolidationAccountingAreaList);
	}
	
	/**
	 * Pairs the ledger OID with a recursive CircleContainer built from this circle down.
	 */
	public LegalConsolidationBECircleTreeContainer getConsolidationCircleTreeContainer() {
		
		final LegalConsolidationBECircleTreeContainer container = new LegalConsolidationBECircleTreeContainer();
		container.setFinancialPositionOID(GENERALLEDGER().getObjectID());
		container.setRoot(createCircleContainer());

		return container;
	}
	
	/**
	 * deep = false, so only direct members' units are returned.
	 */
	public List<FinancialConsolidatable> getConsolidationUnitList() {
		return getConsolidationUnitList(false);
	}

    public TransactionCurrency getTransactionCurrency() {
        return TRANSACTIONCURRENCY();
    }

    public ConsolidationProcessStatusConfig getCapitalConsolidationProcessStatusConfig() {
        return CAPITALSTATUSCONFIG();
    }

    public ConsolidationProcessStatusConfig getDebtsConsolidationProcessStatusConfig() {
        return DEBTSSTATUSCONFIG();
    }

    public ConsolidationProcessStatusConfig getIncomeExpenseConsolidationProcessStatusConfig() {
        return INCOMEEXPENSESTATUSCONFIG();
    }

	/**
	 * Returns the unit of the first direct member flagged as parent, in list order, or null if
	 * none is flagged.
	 */
	public FinancialValueHolder getParentConsolidationUnit() {
		
		for (ConsolidationCircleMember member : memberList) {
			if (member.isParentUnit()) return member.getFinancialConsolidatable();
		}
		
		return null;
	}
	
	public boolean hasConsolidationAccountingArea() {
        return consolidationAccountingArea() != null;
	}

	public boolean hasParentConsolidationUnit() {
		return getParentConsolidationUnit() != null;
	}

	/**
	 * The veto set contains all sub-circles, each direct member's unit, the currency and the
	 * ledger. fireVetoerModified is called wherever these change.
	 */
	public void fillKillingVetos(KillingVetoableSet vetosToFill) {
		vetosToFill.addAll(subCircles);

		for (ConsolidationCircleMember member : memberList) {
			vetosToFill.add(member.getFinancialConsolidatable());
		}

		vetosToFill.add(TRANSACTIONCURRENCY());
		vetosToFill.add(GENERALLEDGER());
	}
	
	/*
	 * Liste enthält IDVs der Mitglieder
	 */
	public List<IdentifiableView> getConsolidationUnitContainerList(boolean deep)
	{
		// Direct members come first, then with deep the deep sub-members in getDeepSubMemberList
		// order. No de-duplication is done, so a unit in two circles yields two views.
		List<ConsolidationCircleMember> members = new ArrayList<ConsolidationCircleMember>();
		members.addAll(getConsolidationCircleMemberList());
		
		if (deep) members.addAll(getDeepSubMemberList());
		
		List<IdentifiableView> result = new ArrayList<IdentifiableView>();
		
		for (ConsolidationCircleMember member : members) {
			result.add(member.getFinancialConsolidatable().createIdentifiableView());
		}
		
		return result;
	}

	/**
	 * Same ordering and duplicate rule as getConsolidationUnitContainerList, returning the units
	 * themselves.
	 */
	public List<FinancialConsolidatable> getConsolidationUnitList(boolean deep)
	{
		List<ConsolidationCircleMember> members = new ArrayList<ConsolidationCircleMember>();
		members.addAll(getConsolidationCircleMemberList());
		
		if (deep) members.addAll(getDeepSubMemberList());
		
		List<FinancialConsolidatable> result = new ArrayList<FinancialConsolidatable>();
		
		for (ConsolidationCircleMember member : members) {
			result.add(member.getFinancialConsolidatable());
		}
		
		return result;
	}
	
	/**
	 * Checks direct members only, calling equals on businessUnit, so a null argument throws
	 * NullPointerException.
	 */
	public boolean containsConsolidationUnit(FinancialValueHolder businessUnit) {
		
		for (ConsolidationCircleMember member : memberList) {
			if (businessUnit.equals(member.getFinancialConsolidatable())) return true;
		}
		
		return false;
	}

    @NotNull
	public NameData getWorkspaceName() {
		return (NameData) UIName.DE("Konsolidierungskreise");
	}

	/**
	 * True only when the linked ledger's OID equals the given OID. Like the other ledger readers,
	 * this requires a ledger to be set.
	 */
	public boolean hasSameLedgerContext(long financialPositionOID) {
		return Util.equals(GENERALLEDGER().getObjectID(), financialPositionOID);
	}

	/**
	 * The warning overlay appears exactly when hasMultipleUnits is false, for example when there
	 * is no area or only one member is found.
	 */
	@Override
	@NotNull
	public Symbol getSymbol() {
        if (hasMultipleUnits()) {
            return Symbol.CONSOLIDATIONCIRCLE_16;
        } else {
            return Symbol.createCascadingSymbol(new Symbol[]{Symbol.CONSOLIDATIONCIRCLE_16, Symbol.SMALL_WARNING_16});
        }
	}

	/**
	 * Adds at most one reason. Assigned configs take precedence and return early. Otherwise a
	 * linked area holding consolidation business events blocks deletion. With no area, or an area
	 * without such events, nothing is added and the kill may proceed.
	 */
	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> blocks) {
	    if (!getConsolidationConfigs().isEmpty()) {
	        blocks.add(new ParagraphBlock(new TextContent(UIText.textDE("Der Konsolidierungskreis '%1' kann nicht gelöscht werden, solange ihm noch Konsolidierungskonfigurationen zugeordnet sind!")
	        		.param("%1", getModelLocaleName()).build())));
    		return;
	    }

	    if (consolidationAccountingArea() == null
    	        || !consolidationAccountingArea().hasConsolidationBusinessEvents()) {
    		return;
    	}
	    blocks.add(new ParagraphBlock(new TextContent(UIText.textDE("Der Konsolidierungskreis '%1' kann nicht gelöscht werden, solange der zugeordnete Buchungskreis für Konsolidierungsbuchungen '%2' Buchungen enthält, die mit Hilfe von Konsolidierungsassistenten erstellt wurden!")
		.param("%1", getModelLocaleName())
		.param("%2", consolidationAccountingArea().getModelLocaleName()).build())));
	}

	/**
	 * Unlinking the area comes first, before the configs' elements are killed and the superclass
	 * removes the folder. setAccountingArea(null) throws in the same case that
	 * fillWithKillRejectingReasons reports.
	 */
	@Override
    protected void doKill(Set<OptionalStructureChangeHint> structureChangeHints) {
        setAccountingArea(null);

        CAPITALSTATUSCONFIG().killElements();
        DEBTSSTATUSCONFIG().killElements();
        INCOMEEXPENSESTATUSCONFIG().killElements();
        
        super.doKill(structureChangeHints);
    }
	
    /**
     * Keeps a one-to-one link between circle and area. Steps: return if the area is unchanged;
     * reject an area already tied to another circle; reject leaving an area that holds business
     * events; move the back references; clear the configs' business units; and signal a listener
     * change, since register() includes this area.
     */
    void setAccountingArea(ConsolidationAccountingArea accountingArea) {
    	if (Util.equals(consolidationAccountingArea(), accountingArea))
    	{
    		return;
    	}

    	if (accountingArea != null)
    	{
    		// This is reached only when the area differs from the current one, so any non-null
    		// back reference blocks the assignment.
    		final ConsolidationCircle otherCircle = accountingArea.getConsolidationCircle();

    		if (otherCircle != null) {
	    		throw new IllegalUserActionException(UIText.textDE("Dem Buchungskreis für Konsolidierungsbuchungen '%1' ist bereits der Konsolidierungskreis '%2' zugeordnet!")
	    			.param("%1", (Data) accountingArea.getName()).param("%2", (Data) otherCircle.getName()).build());
    		}
    	}

        // Checks the current area, not the new one, so this also blocks unlinking with null.
        if (consolidationAccountingArea() != null && consolidationAccountingArea().hasConsolidationBusinessEvents()) {
	        throw new IllegalUserActionException(UIText.textDE("Die Zuordnung zum Buchungskreis für Konsolidierungsbuchungen '%1' kann nicht aufgehoben werden, solange der Buchungskreis für Konsolidierungsbuchungen Buchungen enthält, die mit Hilfe von Konsolidierungsassistenten erstellt wurden!")
		    	.param("%1", (Data) consolidationAccountingArea().getName()).build());
	    }

        // The old area's back reference is cleared before the field changes, and the new area's is
        // set after, so both sides agree once the method returns.
        if (consolidationAccountingArea() != null)
        {
            consolidationAccountingArea().setConsolidationCircle(null);
        }
        CONSOLIDATIONACCOUNTINGAREA(accountingArea);
        if (consolidationAccountingArea() != null)
        {
            consolidationAccountingArea().setConsolidationCircle(this);
        }

        // Every config loses its business unit whenever the linked area actually changes.
        for (LegalConsolidationConfig config : getConsolidationConfigs()) {
            config.clearBusinessUnit();
        }

        fireListenerModified();
    }

    public void transactionCategoryChange(TransactionTypeChangeHelper helper)
    {
    }

    public void accountTypeChanged(ValidateConsolidationAccountPlacementHelper helper)
    {
    }

    @Override
    @NotNull
    public LegalConsolidationElement.Type getLegalConsolidationType() {
		return Type.CONSOLIDATION_CIRCLE;
	}

    /**
     * Appends directly, with no config or containing-circle notification. fireVetoerModified
     * follows because fillKillingVetos reports sub-circles.
     */
    void addSubCircle(ConsolidationCircle subCircle) {
    	subCircles.add(subCircle);

    	fireVetoerModified();
     }

	List<ConsolidationCircle> getSubCircles() {
		return Collections.unmodifiableList(subCircles);
	}

	/**
	 * Without an area the result is false. Otherwise members are counted across the iterator and
	 * true is returned as soon as the second is seen. Example: the iterator yields u1 then u2,
	 * count becomes 2, and it returns without reading further. The same unit seen twice also
	 * counts as two.
	 */
	boolean hasMultipleUnits() {
		if (consolidationAccountingArea() == null) return false;

		int count = 0;

		for (Iterator<ConsolidationCircleMember> iterator = getConsolidationSubCircleMemberIterator(); iterator.hasNext(); ) {
			iterator.next();

			++ count;

			if (count > 1) return true;
		}

		return false;
	}

    @Override
    protected AbstractFolder createFolderCopy()
    {
        return new ConsolidationCircle(this);
    }

	@Override
	protected HelpID getFolderElementHelpID()
	{
		return HelpID.create("ConsolidationCircleSection");
	}

	/**
	 * The tree's root is this circle and each node's children are its sub-circles, so the walk
	 * covers the whole sub-circle hierarchy below it.
	 */
	Iterator<ConsolidationCircle> getSubCircleTreeIterator() {
	    return IteratorUtil.getTreeIterator(new Tree<ConsolidationCircle>() {

			@Override
			public ConsolidationCircle getRoot() {
				return ConsolidationCircle.this;
			}

			@Override
			public Iterator<ConsolidationCircle> getChildren(ConsolidationCircle node) {
				return node.getSubCircles().iterator();
			}
		});
	}

    @Override
    public short getChangeEventCategoryID() {
        return 158;
    }

    /**
     * Replaces the direct members in one pass, validating each. Units present before but not after
     * are reported as removed, and any new unit triggers an added notice. The true flag passed on
     * marks these as direct-member changes.
     */
    private void updateMembers(List<ConsolidationCircleMember> newMembers) {	
        Set<FinancialConsolidatable> changedQuoteUnits = new HashSet<FinancialConsolidatable>();
        Set<FinancialConsolidatable> unitsBeforeChange = new HashSet<FinancialConsolidatable>();
        
        // unitsBeforeChange ends up holding every unit the old member list contained.
        for (ConsolidationCircleMember oldMember : memberList) {
        	FinancialConsolidatable unit = oldMember.getFinancialConsolidatable();
        	
            for (ConsolidationCircleMember newMember : newMembers) {
                if (newMember.getFinancialConsolidatable() != unit) continue;
				
				if (newMember.getQuote() == oldMember.getQuote()) continue;

				changedQuoteUnits.add(unit);
            }

            unitsBeforeChange.add(unit);

        }

        Set<FinancialConsolidatable> unitsAfterChange = new HashSet<FinancialConsolidatable>();
        // The list is emptied first. Each new member is validated right before it is added, so a
        // rejection stops partway through the new list.
        memberList.clear();

        for (ConsolidationCircleMember newMember : newMembers) {
        	FinancialConsolidatable unit = newMember.getFinancialConsolidatable();
        	
        	// A unit with no legal entity partner items is rejected.
        	if (unit.getLegalEntityPartnerSupport().getLegalEntityPartnerItemSet().isEmpty()) 
        		throw new IllegalUserActionException(UIText.textDE("Das Organisationselement '%1' kann diesem Konsolidierungskreis nicht zugeordnet werden, da es keinem Partner zugeordnet ist!")
        			.param("%1", unit.getNameData()).build());

    		// Duplicates are detected through HashSet equality on the unit. The second occurrence
    		// throws.
    		if (unitsAfterChange.contains(unit)) throw new IllegalUserActionException(
    				UIText.textDE("Das Organisationselement '%1' kann diesem Konsolidierungskreis nicht mehrfach zugeordnet werden!")
    				.param("%1", unit.getNameData()).build());

    		memberList.add(newMember);
        	unitsAfterChange.add(unit);
        }

        // remove both tests membership and prunes the set, so afterwards unitsBeforeChange holds
        // only removed units. Example: before {A,B}, after {B,C}. remove(B) succeeds and remove(C)
        // fails, so added is true and A is left as removed.
        boolean added = false;

        for (FinancialConsolidatable unit : unitsAfterChange) {
    		if (!unitsBeforeChange.remove(unit)) added = true;
        }

    	// Each config gets one consolidationUnitAdded call if anything was added, and one
    	// consolidationUnitRemoved call per removed unit.
    	for (LegalConsolidationConfig config : getConsolidationConfigs()) {
    		if (added) config.consolidationUnitAdded(true);

            for (FinancialConsolidatable unit : unitsBeforeChange) {
                config.consolidationUnitRemoved(true, unit);
            }
        }

        // Only removals travel to containing circles; additions are not propagated. The structure
        // check and vetoer refresh follow, because member units are part of the veto set.
        propagateUnitChange(true, unitsBeforeChange);
        
        SummaRoot.current().getLegalConsolidationManager().checkConsolidationCircleStructure();
        
        fireVetoerModified();
    }

    /**
     * Asks the manager for the circles that contain this one and lets each notify its configs,
     * which in turn recurses to their own containers. The recursion ends at circles that no circle
     * contains.
     */
    private void propagateUnitChange(boolean directMembers, Set<FinancialConsolidatable> units) {
        Iterable<ConsolidationCircle> otherCircles = SummaRoot.current()
                .getLegalConsolidationManager().getContainingCircles(this);

        for (ConsolidationCircle containingCircle : otherCircles) {
            containingCircle.notifyUnitsRemoved(directMembers, units);
        }
    }

    /**
     * The directMembers flag is passed through unchanged, so configs higher up still learn whether
     * the change came from direct members or sub-circles.
     */
    private void notifyUnitsRemoved(boolean directMembers, Set<FinancialConsolidatable> units) {
        for (LegalConsolidationConfig config : getConsolidationConfigs()) {
            for (FinancialConsolidatable unit : units) {
                config.consolidationUnitRemoved(directMembers, unit);
            }
        }

        propagateUnitChange(directMembers, units);
    }

    /**
     * Works like updateMembers but over deep sub-members and with the flag false. Example: the old
     * sub-circles carry units {A,B}, the new ones {B,C}. C sets added to true and A is reported as
     * removed.
     */
    private void setSubCircles(List<ConsolidationCircle> newCircles) {
    	Set<FinancialConsolidatable> unitsBeforeChange = new HashSet<FinancialConsolidatable>();
        
        for (ConsolidationCircleMember unit : getDeepSubMemberList()) {
        	unitsBeforeChange.add(unit.getFinancialConsolidatable());
        }

        boolean added = false;
        Set<FinancialConsolidatable> unitsAfterChange = new HashSet<FinancialConsolidatable>();
        subCircles.clear();

        for (ConsolidationCircle subCircle : newCircles) {
        	subCircles.add(subCircle);

        	// The structure is checked after each circle is added, so a rejected circle stops the
        	// loop before later circles are attached.
        	SummaRoot.current().getLegalConsolidationManager().checkConsolidationCircleStructure();
		
        	// neu hinzugefügte
            List<ConsolidationCircleMember> members = new ArrayList<ConsolidationCircleMember>();
            members.addAll(subCircle.getConsolidationCircleMemberList());
            members.addAll(subCircle.getDeepSubMemberList());

            for (ConsolidationCircleMember newMember : members) {
                FinancialConsolidatable unit = newMember.getFinancialConsolidatable();

                // The short-circuit means remove runs only the first time a unit is seen. A unit
                // that occurs in several new sub-circles is therefore counted once.
                if (unitsAfterChange.add(unit) && !unitsBeforeChange.remove(unit)) added = true;
            }
        }

    	for (LegalConsolidationConfig config : getConsolidationConfigs()) {
            if (added) config.consolidationUnitAdded(false);

            for (FinancialConsolidatable unit : unitsBeforeChange) {
                config.consolidationUnitRemoved(false, unit);
            }
        }

        propagateUnitChange(false, unitsBeforeChange);

        fireVetoerModified();
        
        SummaRoot.current().getLegalConsolidationManager().checkConsolidationCircleStructure();
    }

    /**
     * One container per direct member, in list order, for the panel's member table.
     */
    private List<ConsolidationCircleMemberContainer> getMemberContainers() {
        List<ConsolidationCircleMemberContainer> memberContainers = new ArrayList<ConsolidationCircleMemberContainer>();
        for (ConsolidationCircleMember businessUnit : memberList) {
            memberContainers.add(businessUnit.createContainer());
        }
        return memberContainers;
    }

    /**
     * Tree nodes are built through each sub-circle's own createTreeDataNode, so they carry its row
     * format and warning state.
     */
    private List getSubCircleNodes() {
        List<TreeDataNode> subCircleNodes = new ArrayList<TreeDataNode>();
        for (ConsolidationCircle circle : subCircles) {
            subCircleNodes.add(circle.createTreeDataNode());
        }
        return subCircleNodes;
    }

	/**
	 * One PartnerContainer per direct member, holding the unit view and its quote. Sub-circles
	 * recurse, so the container tree mirrors the circle tree.
	 */
	private CircleContainer createCircleContainer() {

		final CircleContainer container = new CircleContainer();

		for (ConsolidationCircleMember member : memberList) {
			final PartnerContainer partnerContainer = new PartnerContainer();

			partnerContainer.setConsolidationUnit(member.getFinancialConsolidatable().createIdentifiableView());
			partnerContainer.setQuote(member.getQuote());

			container.addPartner(partnerContainer);
		}

		for (ConsolidationCircle subCircle : subCircles) {
			container.addSubCircle(subCircle.createCircleContainer());
		}

		return container;
	}

	/**
	 * The area is read first because the currency fallback further down depends on it. Missing
	 * config elements yield fresh default configs. Sub-circles are not resolved here; they are
	 * handed by OID to the import finalizer.
	 */
	private void readXmlElement(LNElement Element) {
		if (XMLUtil.containsAttribute(Element, "consolidationBenOID")) {
			CONSOLIDATIONACCOUNTINGAREA((ConsolidationAccountingArea) XMLRestoreContext
					.getIdentifiableThrowRuntimeException(Element, "consolidationBenOID"));
			// The back reference is set directly, without the checks in setAccountingArea.
			if (consolidationAccountingArea() != null) consolidationAccountingArea().setConsolidationCircle(this);
		}

		for (LNElement memberElement : (List<LNElement>) (List) Element.getChildren("ConsolidationCircleMember")) {

			final ConsolidationCircleMember member = ConsolidationCircleMember.fromLNElement(memberElement, this);

			if (member != null) {
				memberList.add(member);
			}
		}

        // Members stored under this alternative tag are appended after those from
        // ConsolidationCircleMember. Export always writes ConsolidationCircleMember.
        for (LNElement memberElement : (List<LNElement>) (List) Element.getChildren("CompanyBenConsolidationPart")) {

            final ConsolidationCircleMember member = ConsolidationCircleMember.fromLNElement(memberElement, this);

            if (member != null) {
                memberList.add(member);
            }
        }

		List subCircleElements = Element
				.getChildren("SubConsolidationCircle");
		// The finalizer receives this circle's OID, the SubConsolidationCircle elements and the
		// attribute name consolidationCircleOID, which getLNXMLElement writes on each element.
		if (!subCircleElements.isEmpty())
		{
			final XMLImportFinalizer xmlFinalizer = LegalConsolidationManager.getOrCreateFinalizer();
			final LegalConsolidationXMLFinalizer.ConsolidationCircleSubCirclesSetter finalizer = new LegalConsolidationXMLFinalizer.ConsolidationCircleSubCirclesSetter(getObjectID(),
					subCircleElements, "consolidationCircleOID");

			xmlFinalizer.addFinalizer(finalizer);
		}
		{
			final LNElement capitalConfigElement = Element.getChild("CapitalConsolidationProcessStatusConfig");

			if (capitalConfigElement != null) {
                CAPITALSTATUSCONFIG(new ConsolidationProcessStatusConfig(capitalConfigElement));
			} else {
                CAPITALSTATUSCONFIG(new ConsolidationProcessStatusConfig());
			}
		}

		{
			final LNElement debtsConfigElement = Element
					.getChild("DebtsConsolidationProcessStatusConfig");

			if (debtsConfigElement != null) {
                DEBTSSTATUSCONFIG(new ConsolidationProcessStatusConfig(debtsConfigElement));
			} else {
                DEBTSSTATUSCONFIG(new ConsolidationProcessStatusConfig());
			}
		}

		{
			final LNElement incomeExpenseConfigElement = Element.getChild("IncomeExpenseConsolidationProcessStatusConfig");

			if (incomeExpenseConfigElement != null) {
                INCOMEEXPENSESTATUSCONFIG(new ConsolidationProcessStatusConfig(incomeExpenseConfigElement));
			} else {
                INCOMEEXPENSESTATUSCONFIG(new ConsolidationProcessStatusConfig());
			}
		}

		if (XMLUtil.containsAttribute(Element, "financialPositionModelOID")) {
            // Without the attribute, the ledger is looked up by a fixed OID instead.
            GENERALLEDGER((GeneralLedger) IdentifiableManager.current()
					.getIdentifiableThrowRuntimeException(
							XMLUtil.getLong(Element, "financialPositionModelOID")));
		} else {
			// Default setzen
            GENERALLEDGER((GeneralLedger) IdentifiableManager.current().getIdentifiableThrowRuntimeException(1700L));
		}

		// Currency fallback chain: use the explicit attribute; otherwise, with no area, the first
		// currency from the facade iterator, whose next() throws NoSuchElementException if there
		// is none; otherwise the area's default transaction currency.
		if (XMLUtil.containsAttribute(Element, "transactionCurrencyOID"))
		{
			final TransactionCurrency transactionCurrency = (TransactionCurrency) IdentifiableManager.current()
				.getIdentifiableThrowRuntimeException(XMLUtil.getLong(Element, "transactionCurrencyOID"));
            TRANSACTIONCURRENCY(transactionCurrency);
		}
		// Liegt nicht vor und kein Buchungskreis zugeordnet: erste Transaktionswährung verwenden
		else if (consolidationAccountingArea() == null)
		{
            TRANSACTIONCURRENCY(SummaRoot.current().getCurrencyFacade().getTransactionCurrencyIterator(false, false, false).next());
		}
		// Liegt nicht vor: Standardwährung des Buchungskreises verwenden
		else
		{
            TRANSACTIONCURRENCY(consolidationAccountingArea().getCurrencySupport()
					.getDefaultTransactionCurrency());
		}

		if (Element.getChild("DescriptionMediaDocument") != null) {
		    final PersistentMediaDocument mediaDocument = PersistentMediaDocument.fromXMLElement(Element, "DescriptionMediaDocument",
		            "description", getObjectID());
		    
		    if (mediaDocument != null) setDescription(mediaDocument.createMediaDocument());
		}

		// Each imported config is created with this circle and then explicitly parented to it.
		for (LNElement element : (List<LNElement>) (List) Element.getChildren("ConsolidationConfig")) {
		    LegalConsolidationConfig child = LegalConsolidationConfig.createFromElement(element, this);
		    child.setParent(this);
		}

		// The flag is changed only when the attribute is present. Otherwise the inherited setting
		// stays as it is.
		if(Element.getAttribute("sortChildren") != null )
		{
			setSortAlphabetically(XMLUtil.getBoolean(Element,"sortChildren",true));
		}
		
		// Both signals fire once, after the area, members and currency are all in place.
		fireListenerModified();
		fireVetoerModified();
	}

	/**
	 * Writes the same attribute and child names that readXmlElement reads. Sub-circles are written
	 * as OID-only elements, and null configs are skipped. Ledger and currency are dereferenced
	 * unchecked. The assert only runs with assertions enabled; otherwise a null parent fails with
	 * NullPointerException at getParent().getObjectID().
	 */
	@Override
	public LNElement getLNXMLElement(String tag) {
		final LNElement result = super.getLNXMLElement(tag);

        if (consolidationAccountingArea() != null) {
            result.setAttribute("consolidationBenOID",
                    XMLUtil.toString(consolidationAccountingArea()
                            .getObjectID()));
        }

		for (ConsolidationCircleMember businessUnit : memberList) {
			result.addChild(businessUnit.getLNXMLElement("ConsolidationCircleMember"));
		}

		for (ConsolidationCircle subCircle : subCircles) {
			final LNElement element = new LNElement("SubConsolidationCircle");
			element.setAttribute("consolidationCircleOID",
							XMLUtil.toString(subCircle.getObjectID()));
			result.addChild(element);
		}

        if (CAPITALSTATUSCONFIG() != null) {
            result.addChild(CAPITALSTATUSCONFIG().getLNXMLElement(
                    "CapitalConsolidationProcessStatusConfig"));
		}

        if (DEBTSSTATUSCONFIG() != null) {
            result.addChild(DEBTSSTATUSCONFIG().getLNXMLElement(
                    "DebtsConsolidationProcessStatusConfig"));
		}

        if (INCOMEEXPENSESTATUSCONFIG() != null) {
            result.addChild(INCOMEEXPENSESTATUSCONFIG().getLNXMLElement(
                    "IncomeExpenseConsolidationProcessStatusConfig"));
		}

        result.setAttribute("financialPositionModelOID",
                XMLUtil.toString(GENERALLEDGER().getObjectID()));

		result.setAttribute("transactionCurrencyOID",
                XMLUtil.toString(TRANSACTIONCURRENCY().getObjectID()));
        assert getParent() != null : "snh: parent of ConsolidationCircle must not be null";
        result.setAttribute("parentOID", XMLUtil.toString(getParent().getObjectID()));
        return result;
	}

      // Felder dieser Klasse beginnen nach den Feldern der Oberklasse
      private static final int offset = 9;
      /**
       * Each index is added to offset to give the absolute field number used by the change manager
       * and the _ln_ switches. For example, currencyIndex 7 becomes absolute 16.
       */
      private static int memberListIndex = 0, subCircleListIndex = 1, accountingAreaIndex = 2, capitalStatusIndex = 3, debtsStatusIndex = 4, incomeExpenseStatusIndex = 5, generalLedgerIndex = 6, currencyIndex = 7, reservedIndex = 8;

    	/**
    	 * Reads the slot at offset + accountingAreaIndex through getFieldByIndex with
    	 * Transaction.current(). The other accessor pairs follow the same pattern for their own
    	 * index.
    	 */
    	private ConsolidationAccountingArea consolidationAccountingArea() {
    		return (ConsolidationAccountingArea) getFieldByIndex(accountingAreaIndex, Transaction.current());
    	}
    	private void CONSOLIDATIONACCOUNTINGAREA(ConsolidationAccountingArea value) {
    		setFieldByIndex(value, accountingAreaIndex, Transaction.current());
    	}

    	private ConsolidationProcessStatusConfig CAPITALSTATUSCONFIG() {
    		return (ConsolidationProcessStatusConfig) getFieldByIndex(capitalStatusIndex, Transaction.current());
    	}
    	private void CAPITALSTATUSCONFIG(ConsolidationProcessStatusConfig value) {
    		setFieldByIndex(value, capitalStatusIndex, Transaction.current());
    	}

    	private ConsolidationProcessStatusConfig DEBTSSTATUSCONFIG() {
    		return (ConsolidationProcessStatusConfig) getFieldByIndex(debtsStatusIndex, Transaction.current());
    	}
    	private void DEBTSSTATUSCONFIG(ConsolidationProcessStatusConfig value) {
    		setFieldByIndex(value, debtsStatusIndex, Transaction.current());
    	}

    	private ConsolidationProcessStatusConfig INCOMEEXPENSESTATUSCONFIG() {
    		return (ConsolidationProcessStatusConfig) getFieldByIndex(incomeExpenseStatusIndex, Transaction.current());
    	}
    	private void INCOMEEXPENSESTATUSCONFIG(ConsolidationProcessStatusConfig value) {
    		setFieldByIndex(value, incomeExpenseStatusIndex, Transaction.current());
    	}

    	private GeneralLedger GENERALLEDGER() {
    		return (GeneralLedger) getFieldByIndex(generalLedgerIndex, Transaction.current());
    	}

    	private void GENERALLEDGER(GeneralLedger value) {
    		setFieldByIndex(value, generalLedgerIndex, Transaction.current());
    	}

    	private TransactionCurrency TRANSACTIONCURRENCY() {
    		return (TransactionCurrency) getFieldByIndex(currencyIndex, Transaction.current());
    	}
  	    private void TRANSACTIONCURRENCY(TransactionCurrency value) {
  	    	setFieldByIndex(value, currencyIndex, Transaction.current());
  	   	}

    /**
     * Converts the class-relative index to an absolute one before asking the transaction's change
     * manager. setFieldByIndex does the same for writes.
     */
    private Object getFieldByIndex(int index, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, offset + index, txn);
    }

    private void setFieldByIndex(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, offset + index, value, txn);
    }

        private Object readSwapValue(int index, Transaction txn) {
            return txn.readSwapData(this, index + super._ln_getFieldCount());
        }

        private void writeSwapValue(Object value, int index, Transaction txn) {
            txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
        }

        /**
         * Takes an absolute index. Indexes below offset belong to the superclass. For example, 11
         * minus 9 is 2, which returns accountingArea. Anything past slot 7 throws, reporting the
         * absolute index.
         */
        @Override
        public Object _ln_getFieldValue(int index)
        {
        	if (index < offset)
                return super._ln_getFieldValue(index);
        	index-=offset;
            switch (index) {
            case 0:
                return memberList;
            case 1:
                return subCircles;
            case 2:
                return accountingArea;
            case 3:
                return capitalStatusConfig;
            case 4:
                return debtsStatusConfig;
            case 5:
                return incomeExpenseStatusConfig;
            case 6:
                return generalLedger;
            case 7:
                return transactionCurrency;
            default:
                throw new IllegalStateException("wrong index: " + (index+offset));
	        }
		}

        /**
         * Same index mapping as _ln_getFieldValue. The casts are unchecked, so a value of the
         * wrong type surfaces as a ClassCastException here or later on use.
         */
        @Override
        public void _ln_setFieldValue(int index, Object value) {
        	if (index < offset) {
                super._ln_setFieldValue(index, value);
                return;
            }
        	index-=offset;
            switch (index) {
            case 0:
                memberList = (PersistentList<ConsolidationCircleMember>) value;
                return ;
            case 1:
            	subCircles = (PersistentList<ConsolidationCircle>) value;
                return ;
            case 2:
                accountingArea = (ConsolidationAccountingArea) value;
                return;
            case 3:
                capitalStatusConfig = (ConsolidationProcessStatusConfig) value;
                return;
            case 4:
                debtsStatusConfig = (ConsolidationProcessStatusConfig) value;
                return ;
            case 5:
                incomeExpenseStatusConfig = (ConsolidationProcessStatusConfig) value;
                return ;
            case 6:
                generalLedger = (GeneralLedger) value;
                return ;
            case 7:
                transactionCurrency = (TransactionCurrency) value;
                return;
            
            default:
                throw new IllegalStateException("wrong index: " + (index+offset));
            }
        }



        /**
         * 17 is offset 9 plus the eight slots 0 to 7 used by this class.
         */
        @Override
        public int _ln_getFieldCount() {
            return 17;
        }

        /**
         * Several names differ from the Java field names, for example slot 1 is subCircleList.
         * These strings must not be derived from the fields.
         */
        @Override
        public String _ln_getFieldName(int index) {
        	if (index < offset)
                return (super._ln_getFieldName(index));
        	index-=offset;
            switch (index) 
            {
	           case 0:
	               return "memberList";
	           case 1:
	               return "subCircleList";
	           case 2:
	               return "consolidationAccountingArea";
	           case 3:
	               return "capitalConsolidationProcessStatusConfig";
	           case 4:
	               return "debtsConsolidationProcessStatusConfig";
	           case 5:
	               return "incomeExpenseConsolidationProcessStatusConfig";
	           case 6:
	               return "generalLedger";
	           case 7:
	               return "transactionCurrency";
	           
	           default:
	               throw new IllegalStateException("wrong index: " + (index+offset));
            }
        }

        /**
         * No slot of this class is swapped: cases 0 to 7 all return false, and indexes below
         * offset are answered by the superclass.
         */
        @Override
        public boolean _ln_isSwappedField(int index) {
        	
        	if (index < offset)
                return (super._ln_isSwappedField(index));
        	
        	index-=offset;
            switch (index) {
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
	            case 5:
	                return false;
	            case 6:
	                return false;
	            case 7:
	                return false;
	            default:
	                throw new IllegalStateException("wrong index: " + (index+offset));
            }
        }
	
    /**
     * Passes straight to the superclass without creating the lists or status configs that the
     * other constructors set up.
     */
    public ConsolidationCircle(LogConstructorElement lce) {
		super(lce);
	}

	public ConsolidationCircle(InstanceConstructorElement ice) {
		super(ice);
	}
}
