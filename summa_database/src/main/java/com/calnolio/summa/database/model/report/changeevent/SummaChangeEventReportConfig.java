/*
 * Configures the consolidation model's change event report. It maps each of the model's search
 * categories to the change event category IDs it covers. It also maps each context type to the
 * context config class that turns the objects chosen in the section's panels into the object IDs
 * whose context is searched. A context config is built either from a client container (the panels'
 * two lists) or from an XML element. The two factory methods switch on the same type constants and
 * pass any other type to the base class. The time level and element configs keep a persistent list
 * of chosen identifiables beside the inherited time levels; they store it after the inherited
 * persistent fields, write it to XML as Element children and resolve it on import through a
 * finalizer. Each config's getContextOIDs turns its choice into OIDs: the time levels themselves,
 * all their journals, journals filtered by area, or inner trees of a multidimensional workspace.
 */
package com.calnolio.summa.database.model.report.changeevent;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.database.model.workspace.DefaultWorkspaceFolder;
import com.calnolio.sarah.database.model.workspace.WorkspaceElement;
import com.calnolio.sarah.database.report.ReportConfig;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.shared.changeevent.ReportContextContainer;
import com.calnolio.sarah.shared.container.report.ReportMetaInfo;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.ConsolidatedStatementRQLUtil;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.SmartAccountingStatementRQLUtil;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaKeys.ChangeEvent.CategoryID;
import com.calnolio.summa.shared.SummaKeys.ChangeEvent.ReportContextType;
import com.calnolio.summa.shared.SummaKeys.ChangeEvent.SearchCategory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.LongStream;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * The change event report of the consolidation model (report meta info "summaChangeEventReport").
 * It has no fields of its own; it tells the report creator which kind of context it searches, and the client
 * the section it opens in. Its search categories of the model's objects search within the objects chosen in the
 * section's panels (SummaKeys.ChangeEvent.ReportContextType): workspaces, or time levels with accounting areas or groups.
 */
public class SummaChangeEventReportConfig extends ChangeEventReportConfig implements DefaultObjectGraphMember {

	public SummaChangeEventReportConfig(ReportNode node) {
		// Only passes the node on to the base change event report; the other constructors likewise
		// only delegate.
		super(node);
	}

	public SummaChangeEventReportConfig(LNElement element, ReportNode reportNode) {
		// Builds the report from its stored XML element; the reading of the element is left to the
		// base class.
		super(element, reportNode);
	}

	protected SummaChangeEventReportConfig(ReportNode node, byte searchCategory, InternalReportContextConfig contextConfig) {
		// createCopy uses this constructor to hand the search category and context config of the
		// report being copied to the new one.
		super(node, searchCategory, contextConfig);
	}

	@Override
	public int getReportMetaInfoID() {
		// The meta info ID that marks a report as this kind rather than the generic change event
		// report.
		return ReportMetaInfo.SummaChangeEventReport.getID();
	}

	@Override
	public DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		// The client section of this report is the model's change event section; the boolean is
		// passed to DPSectionJavaClassNameInfo.create as it stands.
		return DPSectionJavaClassNameInfo.create(true, SummaKeys.DPSections.SUMMA_CHANGEEVENT_REPORT_DPSECTION);
	}

	/** The type of the context searched (see createContextConfig); 0 where there is no context. */
	public byte getContextConfigType() {
		// Reads the config once, so the null check and getType see the same object.
		InternalReportContextConfig contextConfig = getContextConfig();
		return contextConfig == null ? 0 : contextConfig.getType();
	}

	/** Like the change event report, but the copy stays a report of this kind. */
	@Override
	public ReportConfig createCopy(ReportNode reportNode) {
		// The copy is built through the protected constructor, so it is a
		// SummaChangeEventReportConfig under the new node. It gets the same search category and
		// the object getContextConfig returns, passed to the constructor as is.
		SummaChangeEventReportConfig copy = new SummaChangeEventReportConfig(reportNode, getSearchCategory(), getContextConfig());
		// The date range, the all-users flag and the user list are not constructor arguments, so
		// they are set one by one; a further setting of the base report has to be carried over
		// here as well to survive a copy.
		copy.setStartDay(getStartDay());
		copy.setEndDay(getEndDay());
		copy.setAllUser(getAllUser());
		copy.setUserList(getUserList());
		return copy;
	}

	@Override
	protected InternalReportContextConfig createContextConfig(byte type, ReportContextContainer container) {
		// Maps a context type from the client container to its config, giving each one this report
		// so it can reach it through getReportConfig. This switch and the XML one below must list
		// the same types; otherwise a type could be created from the client but not read back from
		// XML, or the other way round.
		switch (type) {
			case ReportContextType.ACCOUNT_HIERARCHY:
				return new AccountHierarchyContextConfig(container, this);
			case ReportContextType.CURRENCY_RATE:
				return new CurrencyRateContextConfig(container, this);
			case ReportContextType.BOOKING:
				return new BookingContextConfig(container, this);
			case ReportContextType.HISTORICAL_RATE:
				return new HistoricalRateContextConfig(container, this);
			case ReportContextType.COUNTER_BOOKING:
				return new CounterBookingContextConfig(container, this);
			case ReportContextType.SALES_TAX:
				return new SalesTaxContextConfig(container, this);
			case ReportContextType.CONSOLIDATED_STATEMENTS:
				return new ConsolidatedStatementsContextConfig(container, this);
			case ReportContextType.COMMENT:
				return new CommentContextConfig(container, this);
			case ReportContextType.SMART_ACCOUNTING:
				return new SmartAccountingContextConfig(container, this);
			default:
				// Any type not listed here is left to the base class.
				return super.createContextConfig(type, container);
		}
	}

	@Override
	protected InternalReportContextConfig createContextConfig(byte type, ReportNode node, LNElement contextNode) {
		// The XML counterpart of the switch above. The type read from the stored context picks the
		// class, and each class reads its own part of contextNode.
		switch (type) {
			case ReportContextType.ACCOUNT_HIERARCHY:
				return new AccountHierarchyContextConfig(node, contextNode, this);
			case ReportContextType.CURRENCY_RATE:
				return new CurrencyRateContextConfig(node, contextNode, this);
			case ReportContextType.BOOKING:
				return new BookingContextConfig(node, contextNode, this);
			case ReportContextType.HISTORICAL_RATE:
				return new HistoricalRateContextConfig(node, contextNode, this);
			case ReportContextType.COUNTER_BOOKING:
				return new CounterBookingContextConfig(node, contextNode, this);
			case ReportContextType.SALES_TAX:
				return new SalesTaxContextConfig(node, contextNode, this);
			case ReportContextType.CONSOLIDATED_STATEMENTS:
				return new ConsolidatedStatementsContextConfig(node, contextNode, this);
			case ReportContextType.COMMENT:
				return new CommentContextConfig(node, contextNode, this);
			case ReportContextType.SMART_ACCOUNTING:
				return new SmartAccountingContextConfig(node, contextNode, this);
			default:
				return super.createContextConfig(type, node, contextNode);
		}
	}

	/** The change event categories of the objects a search category of the model searches within, sorted. */
	@Override
	protected short[] convertCategories(byte category) {
		// Expands a search category into the category IDs its events are recorded under. For
		// example, a search of TRANSACTION_TYPES_INDEX matches events of TRANSACTIONTYPE,
		// TRANSACTIONGROUP and TRANSACTIONCATEGORY, three IDs in all.
		switch (category) {
			case SearchCategory.ACCOUNT_HIERARCHY_INDEX:
				// Accounts and positions share one search category, matching
				// AccountHierarchyContextConfig, whose context is the workspaces that hold them.
				return new short[] {CategoryID.ACCOUNT, CategoryID.POSITION};
			case SearchCategory.CURRENCY_CONVERSION_TABLE_INDEX:
				return new short[] {CategoryID.CURRENCY_CONVERSION_TABLE};
			case SearchCategory.BOOKING_INDEX:
				// A booking search matches both business events and journal folders.
				return new short[] {CategoryID.BUSINESSEVENT, CategoryID.JOURNALFOLDER};
			case SearchCategory.HISTORICAL_RATE_INDEX:
				return new short[] {CategoryID.HISTORICAL_RATE_BE};
			case SearchCategory.COUNTER_BOOKING_INDEX:
				return new short[] {CategoryID.COUNTER_BOOKING};
			case SearchCategory.SALES_TAX_INDEX:
				return new short[] {CategoryID.SALES_TAX};
			case SearchCategory.CONSOLIDATED_STATEMENTS_INDEX:
				return new short[] {CategoryID.CONSOLIDATED_STATEMENT_ASSISTANT, CategoryID.CONSOLIDATED_STATEMENT_FINANCIAL_STATEMENT,
						CategoryID.CONSOLIDATED_STATEMENT_FOLDER};
			case SearchCategory.COMMENT_INDEX:
				return new short[] {CategoryID.COMMENT};
			case SearchCategory.SMART_ACCOUNTING_INDEX:
				return new short[] {CategoryID.SMART_ACCOUNTING_STATEMENT};
			case SearchCategory.CONSOLIDATABLE_INDEX:
				// Six IDs: the accounting area and business unit kinds, their group, subtotal and
				// folder.
				return new short[] {CategoryID.ACCOUNTINGAREA, CategoryID.BUSINESSUNIT, CategoryID.CONSOLIDATIONACCOUNTINGAREA,
						CategoryID.BUSINESSUNITGROUP, CategoryID.CONSOLIDATABLE_SUBTOTAL, CategoryID.CONSOLIDATABLE_FOLDER};
			case SearchCategory.TIMELEVEL_INDEX:
				return new short[] {CategoryID.ACTUALTIMELEVEL, CategoryID.PLANNINGTIMELEVEL, CategoryID.FOLDERTIMELEVEL};
			case SearchCategory.VALUATIONLEVEL_INDEX:
				// Both the legacy and the current valuation level categories are listed, so one
				// search returns events recorded under either set of IDs.
				return new short[] {CategoryID.LEGACY_VALUATIONLEVEL, CategoryID.LEGACY_VALUATIONLEVEL_GROUP, CategoryID.VALUATIONLEVEL_GROUP_FOLDER,
						CategoryID.VALUATIONLEVEL_GROUP, CategoryID.VALUATIONLEVEL, CategoryID.VALUATIONLEVEL_FOLDER};
			case SearchCategory.TRANSACTION_TYPES_INDEX:
				return new short[] {CategoryID.TRANSACTIONTYPE, CategoryID.TRANSACTIONGROUP, CategoryID.TRANSACTIONCATEGORY};
			case SearchCategory.CURRENCY_INDEX:
				return new short[] {CategoryID.DISPLAY_CURRENCY_FOLDER, CategoryID.TRANSACTION_CURRENCY_FOLDER, CategoryID.DISPLAY_CURRENCY,
						CategoryID.TRANSACTION_CURRENCY};
			case SearchCategory.SUSAIMPORT_INDEX:
				// A search of this category matches eleven category IDs, from data sources and ETL
				// process nodes to data transformations.
				return new short[] {CategoryID.LEGACY_SUSA_IMPORT, CategoryID.SUSA_ASSIGNMENT_TABLE, CategoryID.DATASOURCE, CategoryID.ETL_PROCESS_NODE,
						CategoryID.DMS_DRILLDOWN_NODE, CategoryID.ACCOUNT_FRAMEWORK, CategoryID.SUSA_FOLDER, CategoryID.SUSA_IMPORT,
						CategoryID.LEGACY_IMPORT_WAREHOUSE, CategoryID.EXECUTION_CONFIGURATION, CategoryID.DATA_TRANSFORMATION};
			case SearchCategory.BIINTEGRATION_INDEX:
				// 21: the category the BI integration's folders record (AbstractBIIntegrationFolder)
				return new short[] {21, CategoryID.LEGACY_BIINTEGRATION, CategoryID.LEGACY_BI_INTEGRATION_FOLDER, CategoryID.FINANCIAL_VIEW_CUBE,
						CategoryID.FINANCIAL_DIMENSION_SUBSET, CategoryID.VIRTUAL_DATABASE};
			case SearchCategory.YEARTODATE_INDEX:
				return new short[] {CategoryID.YEARTODATE};
			case SearchCategory.LEGALENTITYPARTNER_INDEX:
				return new short[] {CategoryID.LEGALENTITYPARTNER, CategoryID.LEGALENTITYPARTNER_FOLDER, CategoryID.LEGALENTITYPARTNER_GROUP};
			case SearchCategory.AUDIT_TRAIL_INDEX:
				return new short[] {CategoryID.LEGACY_AUDIT_TRAIL, CategoryID.AUDIT_TRAIL_BUSINESS_EVENT, CategoryID.AUDIT_TRAIL_CURRENCY_CONVERSION,
						CategoryID.AUDIT_TRAIL_FOLDER};
			case SearchCategory.ORGANISATIONELEMENT_INDEX:
				return new short[] {CategoryID.ORGANISATIONELEMENT_REFERENCE, CategoryID.ORGANISATIONELEMENT_GROUP, CategoryID.ORGANISATIONELEMENT_SUBTOTAL,
						CategoryID.ORGANISATIONELEMENT_FOLDER, CategoryID.ORGANISATIONELEMENT_RESIDUAL_VALUE};
			case SearchCategory.GROUP_INDEX:
				// Twelve IDs, the most of any category here: group objects, their folder, and the
				// group consolidation areas, units and dimensions.
				return new short[] {CategoryID.GROUP_GROUP, CategoryID.CORPORATE_GROUP_COMPANY, CategoryID.CORPORATE_LEGAL_CONSOLIDATION_AREA,
						CategoryID.GROUP_FOLDER, CategoryID.SHARE_OWNER_SHIP_RATIO, CategoryID.ACCOUNTING_MODE, CategoryID.GROUP_CONSOLIDATION_DIMENSION_ELEMENT,
						CategoryID.GROUP_CONSOLIDATION_AREA, CategoryID.GROUP_CONSOLIDATION_UNIT, CategoryID.GROUP_CONSOLIDATION_UNIT_GROUP,
						CategoryID.GROUP_CONSOLIDATION_UNIT_SUBTOTAL, CategoryID.GROUP_CONSOLIDATION_DIMENSION};
			case SearchCategory.SCRIPT_INDEX:
				return new short[] {CategoryID.SCRIPT, CategoryID.SCRIPT_FOLDER};
			case SearchCategory.FINANCIAL_VIEW_INDEX:
				return new short[] {CategoryID.FINANCIAL_VIEW, CategoryID.FINANCIAL_VIEW_FOLDER};
			case SearchCategory.CONSOLIDATION_CIRCLE_INDEX:
				return new short[] {CategoryID.CONSOLIDATION_CIRCLE, CategoryID.CONSOLIDATION_CIRCLE_FOLDER, CategoryID.CONSOLIDATION_CONFIG};
			default:
				// Categories of the base report fall through to super, so this switch lists only
				// the model's own.
				return super.convertCategories(category);
		}
	}

	/**
	 * Transaction types and groups record their changes in the context of their category, so a search of all of them
	 * (no objects chosen) searches within every category.
	 */
	@Override
	public long[] getContextOIDs() {
		// Extra OIDs are added only when no context is chosen and the search is of transaction
		// types. Every other case, including a transaction type search with a context, returns the
		// base OIDs unchanged.
		if (getContextConfig() != null || getSearchCategory() != SearchCategory.TRANSACTION_TYPES_INDEX) {
			return super.getContextOIDs();
		}
		// Appends every transaction category's object ID after the base OIDs; if the base gives
		// {5} and the model has categories 7 and 9, the result is {5, 7, 9}. The array is rebuilt
		// on each call, and duplicates are not removed.
		return LongStream.concat(LongStream.of(super.getContextOIDs()),
				SummaRoot.current().getTransactionTypeModel().getTransactionCategories().stream().mapToLong(TransactionCategory::getObjectID)).toArray();
	}

	public SummaChangeEventReportConfig(LogConstructorElement element) {
		// Persistence constructor taking a log element; it only delegates.
		super(element);
	}

	public SummaChangeEventReportConfig(InstanceConstructorElement element) {
		// Persistence constructor taking a snapshot instance element; it likewise only delegates.
		super(element);
	}

	/**
	 * The workspaces holding accounts and positions (ledgers and statistics); their accounts' and positions' events
	 * are recorded in their context.
	 */
	public static class AccountHierarchyContextConfig extends WorkspaceContextConfig implements DefaultObjectGraphMember {

		AccountHierarchyContextConfig(ReportContextContainer container, ChangeEventReportConfig reportConfig) {
			// Reading the chosen workspaces from the container is left to WorkspaceContextConfig.
			super(container, reportConfig);
		}

		AccountHierarchyContextConfig(List<WorkspaceElement> workspaceList, ChangeEventReportConfig reportConfig) {
			// getCopy uses this to build a config over a given workspace list and report.
			super(workspaceList, reportConfig);
		}

		AccountHierarchyContextConfig(ReportNode reportNode, LNElement context, ChangeEventReportConfig reportConfig) {
			// Used when the report's XML is read; the workspaces are read by the base config.
			super(reportNode, context, reportConfig);
		}

		@Override
		public byte getType() {
			// The value both createContextConfig switches use to pick this class.
			return ReportContextType.ACCOUNT_HIERARCHY;
		}

		@Override
		public boolean isValid(WorkspaceElement element) {
			// Only FinancialPositionModel workspaces may be chosen; any other workspace element is
			// rejected.
			return element instanceof FinancialPositionModel;
		}

		@Override
		public InternalReportContextConfig getCopy() {
			// Builds a new config of the same type from this one's workspace list and report.
			return new AccountHierarchyContextConfig(getWorkspaceList(), getReportConfig());
		}

		public AccountHierarchyContextConfig(LogConstructorElement cCE) {
			super(cCE);
		}

		public AccountHierarchyContextConfig(InstanceConstructorElement icE) {
			super(icE);
		}
	}

	/** The workspaces (no folders) whose values' comments are searched. */
	public static class CommentContextConfig extends WorkspaceContextConfig implements DefaultObjectGraphMember {

		CommentContextConfig(ReportContextContainer container, ChangeEventReportConfig reportConfig) {
			super(container, reportConfig);
		}

		CommentContextConfig(List<WorkspaceElement> workspaceList, ChangeEventReportConfig reportConfig) {
			super(workspaceList, reportConfig);
		}

		CommentContextConfig(ReportNode reportNode, LNElement context, ChangeEventReportConfig reportConfig) {
			super(reportNode, context, reportConfig);
		}

		@Override
		public byte getType() {
			// The value both createContextConfig switches use to pick this class.
			return ReportContextType.COMMENT;
		}

		@Override
		public boolean isValid(WorkspaceElement element) {
			// Accepts any workspace element but a DefaultWorkspaceFolder, the reverse of the
			// account hierarchy's positive test.
			return !(element instanceof DefaultWorkspaceFolder);
		}

		@Override
		public InternalReportContextConfig getCopy() {
			// Builds a new comment config from this one's workspace list and report.
			return new CommentContextConfig(getWorkspaceList(), getReportConfig());
		}

		public CommentContextConfig(LogConstructorElement cCE) {
			super(cCE);
		}

		public CommentContextConfig(InstanceConstructorElement icE) {
			super(icE);
		}
	}

	/** The time levels whose exchange rates are searched; their changes are recorded in the time level's context. */
	public static class CurrencyRateContextConfig extends AbstractTimeLevelContextConfig implements DefaultObjectGraphMember {

		CurrencyRateContextConfig(ReportContextContainer container, ChangeEventReportConfig reportConfig) {
			super(container, reportConfig);
		}

		CurrencyRateContextConfig(List<TimeLevel> timeLevels, ChangeEventReportConfig reportConfig) {
			super(timeLevels, reportConfig);
		}

		CurrencyRateContextConfig(ReportNode reportNode, LNElement context, ChangeEventReportConfig reportConfig) {
			super(reportNode, context, reportConfig);
		}

		@Override
		public byte getType() {
			// The value both createContextConfig switches use to pick this class.
			return ReportContextType.CURRENCY_RATE;
		}

		@Override
		public long[] getContextOIDs() {
			// The time levels are the context themselves: levels with IDs 3 and 4 give {3, 4}, and
			// an empty choice gives an empty array.
			return getTimeLevelList().stream().mapToLong(TimeLevel::getObjectID).toArray();
		}

		@Override
		public InternalReportContextConfig getCopy() {
			// Builds a new config of the same type from this one's time levels and report.
			return new CurrencyRateContextConfig(getTimeLevelList(), getReportConfig());
		}

		public CurrencyRateContextConfig(LogConstructorElement cCE) {
			super(cCE);
		}

		public CurrencyRateContextConfig(InstanceConstructorElement icE) {
			super(icE);
		}
	}

	/** The time levels whose sales tax configurations are searched: those of all their journals. */
	public static class SalesTaxContextConfig extends AbstractTimeLevelContextConfig implements DefaultObjectGraphMember {

		SalesTaxContextConfig(ReportContextContainer container, ChangeEventReportConfig reportConfig) {
			super(container, reportConfig);
		}

		SalesTaxContextConfig(List<TimeLevel> timeLevels, ChangeEventReportConfig reportConfig) {
			super(timeLevels, reportConfig);
		}

		SalesTaxContextConfig(ReportNode reportNode, LNElement context, ChangeEventReportConfig reportConfig) {
			super(reportNode, context, reportConfig);
		}

		@Override
		public byte getType() {
			// The value both createContextConfig switches use to pick this class.
			return ReportContextType.SALES_TAX;
		}

		@Override
		public long[] getContextOIDs() {
			// Each chosen level contributes the IDs of all its journals, whatever their area; two
			// levels with 2 and 3 journals give 5 IDs.
			return getTimeLevelList().stream().flatMap(level -> level.getJournalList().stream()).mapToLong(Journal::getObjectID).toArray();
		}

		@Override
		public InternalReportContextConfig getCopy() {
			// Builds a new config of the same type from this one's time levels and report.
			return new SalesTaxContextConfig(getTimeLevelList(), getReportConfig());
		}

		public SalesTaxContextConfig(LogConstructorElement cCE) {
			super(cCE);
		}

		public SalesTaxContextConfig(InstanceConstructorElement icE) {
			super(icE);
		}
	}

	/**
	 * Time levels with the accounting areas (or groups) chosen beside them, the second list; by default it searches
	 * the journals of the time levels and areas.
	 */
	public abstract static class AbstractTimeLevelAndElementContextConfig extends AbstractTimeLevelContextConfig {

		/**
		 * The chosen accounting areas or groups. This list is persisted as the field after the
		 * inherited ones and registered with the listener helper, so an element that is killed is
		 * removed from it.
		 */
		private PersistentList<Identifiable> elementList;

		AbstractTimeLevelAndElementContextConfig(ReportContextContainer container, ChangeEventReportConfig reportConfig) {
			super(container, reportConfig);
			// The list must exist before setSecondList, which clears and fills it.
			elementList = new PersistentArrayList<>();
			List<Identifiable> elements = new ArrayList<>();
			// Each view left by cleanIdentifiableViewList is resolved through IdentifiableManager
			// by its object ID.
			for (IdentifiableView view : cleanIdentifiableViewList(container.getSecondList())) {
				elements.add(IdentifiableManager.current().getIdentifiableThrowRuntimeException(view.getObjectID()));
			}
			// setSecondList also cleans the list and tells the report's listeners that the config
			// changed.
			setSecondList(elements);
		}

		AbstractTimeLevelAndElementContextConfig(List<TimeLevel> timeLevels, List<Identifiable> elements, ChangeEventReportConfig reportConfig) {
			super(timeLevels, reportConfig);
			// The new config gets its own list; setSecondList copies the given elements into it.
			elementList = new PersistentArrayList<>();
			setSecondList(elements);
		}

		/** The time levels are set by the finalizer of initByXMLElement, the elements by the one that follows it. */
		AbstractTimeLevelAndElementContextConfig(ReportNode reportNode, LNElement xmlElement, ChangeEventReportConfig reportConfig) {
			super(reportNode, xmlElement, reportConfig);
			elementList = new PersistentArrayList<>();
			// Each Element child carries one elementOID attribute; a value that is not a decimal
			// long makes Long.parseLong throw while the XML is read.
			List<LNElement> elements = xmlElement.getChildren("Element");
			long[] oids = new long[elements.size()];
			for (int j = 0; j < elements.size(); j++) {
				oids[j] = Long.parseLong(elements.get(j).getValue("elementOID"));
			}
			// The IDs are resolved only when the global import finalizer runs this lambda. Until
			// then, the element list stays empty and the parsed oids wait in the captured array.
			XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(() -> {
				List<Identifiable> list = new ArrayList<>();
				for (long oid : oids) {
					list.add(IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid));
				}
				setSecondList(list);
			});
		}

		@Override
		public ReportContextContainer getContainer() {
			// Each chosen element becomes a view for the client's second list.
			List<IdentifiableView> elements = new ArrayList<>();
			for (Identifiable element : elementList) {
				elements.add(element.createIdentifiableView());
			}
			// Only the first list of the inherited container is used. The type comes from getType,
			// so each subclass reports its own.
			return new ReportContextContainer(getType(), super.getContainer().getFirstList(), elements);
		}

		@Override
		public void setSecondList(List secondList) {
			// Clearing first makes the call replace the list rather than append to it.
			// cleanIdentifiableList then runs over the new entries before the listeners hear of
			// the change.
			elementList.clear();
			elementList.addAll(secondList);
			cleanIdentifiableList(elementList);
			getReportConfig().fireListenerModified();
		}

		@Override
		public long[] getContextOIDs() {
			// Collects the journals of the chosen levels whose area is chosen too.
			List<Long> journals = new ArrayList<>();
			for (TimeLevel level : getTimeLevelList()) {
				for (Journal journal : level.getJournalList()) {
					// For example, a level whose journals belong to areas A and B, with only A
					// chosen, yields just the journal of A.
					if (elementList.contains(journal.getFinancialArea())) {
						journals.add(journal.getObjectID());
					}
				}
			}
			return journals.stream().mapToLong(Long::longValue).toArray();
		}

		@Override
		public void getLNXMLElement(LNElement xmlElement) {
			// The inherited part is written first, then one Element child per chosen element, the
			// form the XML constructor reads back.
			super.getLNXMLElement(xmlElement);
			for (Identifiable element : elementList) {
				LNElement elementType = new LNElement("Element");
				// The OID is written with XMLUtil.toString and read back with Long.parseLong.
				elementType.setAttribute("elementOID", XMLUtil.toString(element.getObjectID()));
				xmlElement.addChild(elementType);
			}
		}

		@Override
		public void subjectKilled(PersistentListenerSubject subject) {
			// After the inherited handling, the killed subject is taken out of the element list
			// too; remove changes nothing if it was not there.
			super.subjectKilled(subject);
			elementList.remove(subject);
		}

		@Override
		public void register(ListenerRegistrationHelper listenerRegistrationHelper) {
			super.register(listenerRegistrationHelper);
			// Registers every chosen element, so the death of each one reaches subjectKilled
			// above.
			listenerRegistrationHelper.registerAll(elementList);
		}

		protected List<Identifiable> getElementList() {
			// Returns the persistent list itself; getCopy passes it to a constructor that copies
			// the entries into the new config's own list.
			return this.elementList;
		}

		/** The inner trees of the multidimensional workspace (none where the model has none) on a chosen time level and element of the dimension. */
		protected long[] getInnerTreeOIDs(MultidimensionalTree workspace, TreeDimension dimension) {
			List<Long> trees = new ArrayList<>();
			// With no workspace the loop runs over an empty iterator, so the result is empty.
			for (Iterator<InnerMultidimensionalTree> it = workspace == null ? new ArrayList<InnerMultidimensionalTree>().iterator() : workspace.getTreeIterator(); it.hasNext(); ) {
				InnerMultidimensionalTree tree = it.next();
				// A tree is taken only when both its time level and its element in the given
				// dimension are chosen. Time levels {T1} and elements {G1, G2} take the trees
				// keyed (T1, G1) and (T1, G2), but not (T2, G1).
				if (getTimeLevelList().contains(tree.getDimensionKey().getDimensionElement(TreeDimension.TIME_LEVEL))
						&& elementList.contains(tree.getDimensionKey().getDimensionElement(dimension))) {
					trees.add(tree.getObjectID());
				}
			}
			return trees.stream().mapToLong(Long::longValue).toArray();
		}

		// PERSISTENT CODE: the element list follows the fields of the time level config
		@Override
		public Object _ln_getFieldValue(int fieldIndex) {
			// Indexes below the inherited count go to the base; with k inherited fields, index k
			// is the element list.
			return fieldIndex < super._ln_getFieldCount() ? super._ln_getFieldValue(fieldIndex) : elementList;
		}

		@Override
		public void _ln_setFieldValue(int fieldIndex, Object fieldValue) {
			// The same split as the getter: lower indexes are set by the base, and index k
			// replaces the element list.
			if (fieldIndex < super._ln_getFieldCount()) {
				super._ln_setFieldValue(fieldIndex, fieldValue);
			} else {
				elementList = (PersistentList<Identifiable>) fieldValue;
			}
		}

		@Override
		public int _ln_getFieldCount() {
			// One field more than the base: the element list.
			return super._ln_getFieldCount() + 1;
		}

		@Override
		public String _ln_getFieldName(int fieldIndex) {
			// Index k is named elementList; lower indexes are named by the base.
			return fieldIndex < super._ln_getFieldCount() ? super._ln_getFieldName(fieldIndex) : "elementList";
		}

		@Override
		public boolean _ln_isSwappedField(int fieldIndex) {
			// The element list is never swapped; inherited fields answer as the base does.
			return fieldIndex < super._ln_getFieldCount() && super._ln_isSwappedField(fieldIndex);
		}

		public AbstractTimeLevelAndElementContextConfig(LogConstructorElement cCE) {
			// Persistence constructor; the element list is restored through _ln_setFieldValue, not
			// created here.
			super(cCE);
		}

		public AbstractTimeLevelAndElementContextConfig(InstanceConstructorElement icE) {
			// Persistence constructor for a snapshot instance; it only delegates.
			super(icE);
		}
	}

	/** The postings of the journals of the chosen time levels and accounting areas. */
	public static class BookingContextConfig extends AbstractTimeLevelAndElementContextConfig implements DefaultObjectGraphMember {

		BookingContextConfig(ReportContextContainer container, ChangeEventReportConfig reportConfig) {
			super(container, reportConfig);
		}

		BookingContextConfig(List<TimeLevel> timeLevels, List<Identifiable> elements, ChangeEventReportConfig reportConfig) {
			super(timeLevels, elements, reportConfig);
		}

		BookingContextConfig(ReportNode reportNode, LNElement context, ChangeEventReportConfig reportConfig) {
			super(reportNode, context, reportConfig);
		}

		@Override
		public byte getType() {
			// The value both createContextConfig switches use to pick this class.
			return ReportContextType.BOOKING;
		}

		@Override
		public InternalReportContextConfig getCopy() {
			// The copy gets this config's time levels, elements and report; its postings come from
			// the inherited journal filter.
			return new BookingContextConfig(getTimeLevelList(), getElementList(), getReportConfig());
		}

		public BookingContextConfig(LogConstructorElement cCE) {
			super(cCE);
		}

		public BookingContextConfig(InstanceConstructorElement icE) {
			super(icE);
		}
	}

	/** The historical rates of the journals of the chosen time levels and accounting areas. */
	public static class HistoricalRateContextConfig extends AbstractTimeLevelAndElementContextConfig implements DefaultObjectGraphMember {

		HistoricalRateContextConfig(ReportContextContainer container, ChangeEventReportConfig reportConfig) {
			super(container, reportConfig);
		}

		HistoricalRateContextConfig(List<TimeLevel> timeLevels, List<Identifiable> elements, ChangeEventReportConfig reportConfig) {
			super(timeLevels, elements, reportConfig);
		}

		HistoricalRateContextConfig(ReportNode reportNode, LNElement context, ChangeEventReportConfig reportConfig) {
			super(reportNode, context, reportConfig);
		}

		@Override
		public byte getType() {
			// The value both createContextConfig switches use to pick this class.
			return ReportContextType.HISTORICAL_RATE;
		}

		@Override
		public InternalReportContextConfig getCopy() {
			// The copy gets this config's time levels, elements and report; like bookings, it uses
			// the inherited journal filter.
			return new HistoricalRateContextConfig(getTimeLevelList(), getElementList(), getReportConfig());
		}

		public HistoricalRateContextConfig(LogConstructorElement cCE) {
			super(cCE);
		}

		public HistoricalRateContextConfig(InstanceConstructorElement icE) {
			super(icE);
		}
	}

	/** The counter booking rules of the journals of the chosen time levels and accounting areas (see the report creator). */
	public static class CounterBookingContextConfig extends AbstractTimeLevelAndElementContextConfig implements DefaultObjectGraphMember {

		CounterBookingContextConfig(ReportContextContainer container, ChangeEventReportConfig reportConfig) {
			super(container, reportConfig);
		}

		CounterBookingContextConfig(List<TimeLevel> timeLevels, List<Identifiable> elements, ChangeEventReportConfig reportConfig) {
			super(timeLevels, elements, reportConfig);
		}

		CounterBookingContextConfig(ReportNode reportNode, LNElement context, ChangeEventReportConfig reportConfig) {
			super(reportNode, context, reportConfig);
		}

		@Override
		public byte getType() {
			// The value both createContextConfig switches use to pick this class.
			return ReportContextType.COUNTER_BOOKING;
		}

		@Override
		public InternalReportContextConfig getCopy() {
			// The copy gets this config's time levels, elements and report; it keeps the inherited
			// journal filter.
			return new CounterBookingContextConfig(getTimeLevelList(), getElementList(), getReportConfig());
		}

		public CounterBookingContextConfig(LogConstructorElement cCE) {
			super(cCE);
		}

		public CounterBookingContextConfig(InstanceConstructorElement icE) {
			super(icE);
		}
	}

	/** The consolidated statements of the chosen time levels and groups: the inner trees of the statements' workspace. */
	public static class ConsolidatedStatementsContextConfig extends AbstractTimeLevelAndElementContextConfig implements DefaultObjectGraphMember {

		ConsolidatedStatementsContextConfig(ReportContextContainer container, ChangeEventReportConfig reportConfig) {
			super(container, reportConfig);
		}

		ConsolidatedStatementsContextConfig(List<TimeLevel> timeLevels, List<Identifiable> elements, ChangeEventReportConfig reportConfig) {
			super(timeLevels, elements, reportConfig);
		}

		ConsolidatedStatementsContextConfig(ReportNode reportNode, LNElement context, ChangeEventReportConfig reportConfig) {
			super(reportNode, context, reportConfig);
		}

		@Override
		public byte getType() {
			// The value both createContextConfig switches use to pick this class.
			return ReportContextType.CONSOLIDATED_STATEMENTS;
		}

		@Override
		public long[] getContextOIDs() {
			// Replaces the journal filter: the context is the inner trees of the consolidated
			// statement workspace keyed by a chosen time level and group.
			return getInnerTreeOIDs(ConsolidatedStatementRQLUtil.findConsolidatedStatementWorkspace(), TreeDimension.GROUP);
		}

		@Override
		public InternalReportContextConfig getCopy() {
			// The copy gets this config's time levels, groups and report.
			return new ConsolidatedStatementsContextConfig(getTimeLevelList(), getElementList(), getReportConfig());
		}

		public ConsolidatedStatementsContextConfig(LogConstructorElement cCE) {
			super(cCE);
		}

		public ConsolidatedStatementsContextConfig(InstanceConstructorElement icE) {
			super(icE);
		}
	}

	/** The smart accounting statements of the chosen time levels and accounting areas: the inner trees of their workspace. */
	public static class SmartAccountingContextConfig extends AbstractTimeLevelAndElementContextConfig implements DefaultObjectGraphMember {

		SmartAccountingContextConfig(ReportContextContainer container, ChangeEventReportConfig reportConfig) {
			super(container, reportConfig);
		}

		SmartAccountingContextConfig(List<TimeLevel> timeLevels, List<Identifiable> elements, ChangeEventReportConfig reportConfig) {
			super(timeLevels, elements, reportConfig);
		}

		SmartAccountingContextConfig(ReportNode reportNode, LNElement context, ChangeEventReportConfig reportConfig) {
			super(reportNode, context, reportConfig);
		}

		@Override
		public byte getType() {
			// The value both createContextConfig switches use to pick this class.
			return ReportContextType.SMART_ACCOUNTING;
		}

		@Override
		public long[] getContextOIDs() {
			// Replaces the journal filter: the context is the inner trees of the smart accounting
			// workspace keyed by a chosen time level and accounting area.
			return getInnerTreeOIDs(SmartAccountingStatementRQLUtil.findSmartAccountingWorkspace(), TreeDimension.ACCOUNTING_AREA);
		}

		@Override
		public InternalReportContextConfig getCopy() {
			// The copy gets this config's time levels, areas and report.
			return new SmartAccountingContextConfig(getTimeLevelList(), getElementList(), getReportConfig());
		}

		public SmartAccountingContextConfig(LogConstructorElement cCE) {
			super(cCE);
		}

		public SmartAccountingContextConfig(InstanceConstructorElement icE) {
			super(icE);
		}
	}
}
