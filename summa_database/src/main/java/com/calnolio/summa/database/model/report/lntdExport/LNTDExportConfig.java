/*
 * Holds what a data export report exports: one time level, the valuation levels, the organisation
 * elements with their display currency and two flags, and the workspaces with an account-level
 * flag. The editing panel reads these values through fillPanelData and writes them back through
 * doSetPanelData, both using the same map keys. getLNXMLElement writes the config to XML. The XML
 * constructor does not read the elements directly; it defers restoreFromXML to the global import
 * finalizer. register and subjectKilled keep the lists in step with the model objects they point
 * to, and createReportBuilder hands the node's OID to the builder that produces the report.
 */
package com.calnolio.summa.database.model.report.lntdExport;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.report.AbstractReportConfig;
import com.calnolio.sarah.database.report.ReportConfig;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.server.report.ReportBuilder;
import com.calnolio.sarah.server.report.ReportExecutor;
import com.calnolio.sarah.shared.container.report.ReportMetaInfo;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.sarah.shared.misc.NodePermissionContainer;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.shared.container.report.lntd.LNTDOrganisationElementRowContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The configuration of a data export report: the time level, the valuation levels, the
 * organisation elements (each with its display currency and detail flags) and the workspaces
 * (each with whether accounts are exported) whose values are exported.
 */
public class LNTDExportConfig extends AbstractReportConfig implements PersistentListener, DefaultObjectGraphMember {

	/**
	 * Passed to DPSectionJavaClassNameInfo.create along with the flag true.
	 */
	private static final String[] DP_SECTION_CLASS_NAMES = {"com.calnolio.summa.client.sections.report.LNTDExportDPSection"};

	/** An organisation element to export, with the currency and detail of its values. */
	public static final class ConsolidationUnitElement {
		private final OrganisationElement organisationElement;
		private final DisplayCurrency displayCurrency;
		private final boolean exportOnProfitCenterLevel;
		private final boolean exportWithLegalEntityPartners;

		/**
		 * Every field is final, so createCopy can share one instance between the original config
		 * and its copy.
		 */
		public ConsolidationUnitElement(@NotNull OrganisationElement organisationElement, @NotNull DisplayCurrency displayCurrency,
				boolean exportOnProfitCenterLevel, boolean exportWithLegalEntityPartners) {
			this.organisationElement = organisationElement;
			this.displayCurrency = displayCurrency;
			this.exportOnProfitCenterLevel = exportOnProfitCenterLevel;
			this.exportWithLegalEntityPartners = exportWithLegalEntityPartners;
		}

		@NotNull
		public OrganisationElement getOrganisationElement() {
			return organisationElement;
		}

		@NotNull
		public DisplayCurrency getDisplayCurrency() {
			return displayCurrency;
		}

		public boolean isExportOnProfitCenterLevel() {
			return exportOnProfitCenterLevel;
		}

		public boolean isExportWithLegalEntityPartners() {
			return exportWithLegalEntityPartners;
		}
	}

	/** A workspace to export, with whether its values are exported per account. */
	public static final class WorkspaceContainer {
		private final Identifiable workspace;
		private final boolean exportOnAccountLevel;

		public WorkspaceContainer(@NotNull Identifiable workspace, boolean exportOnAccountLevel) {
			this.workspace = workspace;
			this.exportOnAccountLevel = exportOnAccountLevel;
		}

		@NotNull
		public Identifiable getWorkspace() {
			return workspace;
		}

		/** Whether the values are exported per account (else per position). */
		public boolean getElements() {
			return exportOnAccountLevel;
		}
	}

	/**
	 * Starts as the actual time level and is never set to null: the panel, the XML import and
	 * subjectKilled replace it only with another TimeLevel.
	 */
	private TimeLevel timeLevel;
	/**
	 * These three lists keep the order in which the panel or the XML supplied their entries;
	 * duplicates are not filtered out.
	 */
	private final List<ValuationLevel> valuationLevels = new ArrayList<>();
	private final List<ConsolidationUnitElement> organisationElements = new ArrayList<>();
	private final List<WorkspaceContainer> workspaceElements = new ArrayList<>();

	/** A new config exports the actual time level and nothing else yet. */
	public LNTDExportConfig(ReportNode container) {
		super(container);
		timeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
	}

	/** Reads what getLNXMLElement wrote; the elements are resolved once the import is read. */
	public LNTDExportConfig(LNElement element, ReportNode container) {
		super(container);
		timeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
		long nodeOID = container.getObjectID();
		// Only the node's OID is captured. When the finalizer runs, it looks the node up again and
		// restores into whatever config that node holds at that moment. Until then the three lists
		// stay empty and the time level is the actual one.
		XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(() -> ((LNTDExportConfig) ((ReportNode) IdentifiableManager
				.current().getIdentifiableThrowRuntimeException(nodeOID)).getConfig()).restoreFromXML(element));
	}

	@Override
	public NodePermissionContainer getNodePermissionContainer() {
		return new NodePermissionContainer(true, false, false, NodePermissionContainer.NeededFinancialAreaReadAccess.NONE);
	}

	@Override
	public ReportBuilder createReportBuilder(@NotNull ReportExecutor executor) {
		// The builder receives the node OID, not this config object.
		return new LNTDReportFileCreater(getNodeOID(), executor);
	}

	@Override
	public int getReportMetaInfoID() {
		return ReportMetaInfo.LNTDExport.getID();
	}

	@Override
	public DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(true, DP_SECTION_CLASS_NAMES);
	}

	// ------ the configuration ------

	@NotNull
	public TimeLevel getTimeLevel() {
		return timeLevel;
	}

	@NotNull
	public Iterator<ValuationLevel> getValuationLevels() {
		// The iterator runs over a read-only view of the live list, so its remove call throws, and
		// editing the list while iterating it fails.
		return Collections.unmodifiableList(valuationLevels).iterator();
	}

	@NotNull
	public Iterator<ConsolidationUnitElement> getOrganisationElements() {
		return Collections.unmodifiableList(organisationElements).iterator();
	}

	@NotNull
	public Iterator<WorkspaceContainer> getWorkspaceElements() {
		return Collections.unmodifiableList(workspaceElements).iterator();
	}

	// ------ panel ------

	@Override
	public void fillPanelData(@NotNull Map<String, Object> data) {
		// The map keys used here must match the ones doSetPanelData reads.
		data.put("timelevel", timeLevel.createTimeLevelTreeDataNode());
		List<IdentifiableView> valuationLevelViews = new ArrayList<>();
		for (ValuationLevel valuationLevel : valuationLevels) {
			valuationLevelViews.add(valuationLevel.createIdentifiableView());
		}
		data.put("valuationlevelList", valuationLevelViews);
		List<LNTDOrganisationElementRowContainer> rows = new ArrayList<>();
		for (ConsolidationUnitElement element : organisationElements) {
			IdentifiableView view = element.getOrganisationElement().createIdentifiableView();
			// If the view is not an OrganisationElementTreeDataNode, the row carries null.
			// doSetPanelData then resolves that null to null and drops the row.
			rows.add(new LNTDOrganisationElementRowContainer(
					view instanceof OrganisationElementTreeDataNode ? (OrganisationElementTreeDataNode) view : null,
					element.getDisplayCurrency().createIdentifiableView(), element.isExportOnProfitCenterLevel(),
					element.isExportWithLegalEntityPartners()));
		}
		data.put("consolidationUnitElementList", rows);
		List<com.calnolio.summa.shared.container.report.lntd.WorkspaceElementContainer> workspaces = new ArrayList<>();
		for (WorkspaceContainer workspace : workspaceElements) {
			workspaces.add(new com.calnolio.summa.shared.container.report.lntd.WorkspaceElementContainer(
					workspace.getWorkspace().createIdentifiableView(), workspace.getElements()));
		}
		data.put("workspaceElementContainerList", workspaces);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doSetPanelData(Map<String, Object> data) {
		// A missing value or an object that is not a TimeLevel leaves the current time level
		// unchanged.
		Identifiable selectedTimeLevel = resolve(data.get("timelevel"));
		if (selectedTimeLevel instanceof TimeLevel) {
			timeLevel = (TimeLevel) selectedTimeLevel;
		}
		// Each list is cleared and rebuilt, so a missing key, or a value that is not a List,
		// empties that list. Entries that fail to resolve are dropped without notice.
		valuationLevels.clear();
		for (Object entry : listOf(data.get("valuationlevelList"))) {
			Identifiable valuationLevel = resolve(entry);
			if (valuationLevel instanceof ValuationLevel) {
				valuationLevels.add((ValuationLevel) valuationLevel);
			}
		}
		organisationElements.clear();
		for (Object entry : listOf(data.get("consolidationUnitElementList"))) {
			if (entry instanceof LNTDOrganisationElementRowContainer) {
				LNTDOrganisationElementRowContainer row = (LNTDOrganisationElementRowContainer) entry;
				Identifiable element = resolve(row.getOrganisationElement());
				Identifiable currency = resolve(row.getDisplayCurrency());
				// A row is kept only if its element and its currency both resolve to the expected
				// types.
				if (element instanceof OrganisationElement && currency instanceof DisplayCurrency) {
					organisationElements.add(new ConsolidationUnitElement((OrganisationElement) element, (DisplayCurrency) currency,
							row.isExportOnProfitCenterLevel(), row.isExportWithLegalEntityPartners()));
				}
			}
		}
		workspaceElements.clear();
		for (Object entry : listOf(data.get("workspaceElementContainerList"))) {
			if (entry instanceof com.calnolio.summa.shared.container.report.lntd.WorkspaceElementContainer) {
				com.calnolio.summa.shared.container.report.lntd.WorkspaceElementContainer container =
						(com.calnolio.summa.shared.container.report.lntd.WorkspaceElementContainer) entry;
				Identifiable workspace = resolve(container.getWorkspace());
				// Any existing Identifiable is accepted as a workspace; its type is not checked.
				if (workspace != null) {
					workspaceElements.add(new WorkspaceContainer(workspace, container.isExportOnAccountLevel()));
				}
			}
		}
		fireListenerModified();
	}

	private static List<?> listOf(@Nullable Object value) {
		// Null and any non-list value become an empty list, so the loops above run zero times.
		return value instanceof List ? (List<?>) value : Collections.emptyList();
	}

	/** The model object a panel value stands for: the object itself or the one its view names. */
	@Nullable
	private static Identifiable resolve(@Nullable Object value) {
		// An object passed as itself is used directly. A view is looked up by its object ID, and
		// an ID with no live object gives null.
		if (value instanceof Identifiable) {
			return (Identifiable) value;
		}
		if (value instanceof IdentifiableView) {
			return IdentifiableManager.current().<Identifiable>getIdentifiableOptional(((IdentifiableView) value).getObjectID())
					.orElse(null);
		}
		return null;
	}

	@Override
	public ReportConfig createCopy(@NotNull ReportNode<?> node) {
		// The constructor sets the actual time level, which is then overwritten. The copy gets its
		// own lists, but they hold the same element objects, so later edits to one config's lists
		// do not affect the other.
		LNTDExportConfig copy = new LNTDExportConfig(node);
		copy.timeLevel = timeLevel;
		copy.valuationLevels.addAll(valuationLevels);
		copy.organisationElements.addAll(organisationElements);
		copy.workspaceElements.addAll(workspaceElements);
		return copy;
	}

	// ------ listeners ------

	@Override
	public void register(ListenerRegistrationHelper helper) {
		// Registers every object the config refers to, which are the same objects subjectKilled
		// compares against.
		helper.register(timeLevel);
		helper.registerAll(valuationLevels);
		for (ConsolidationUnitElement element : organisationElements) {
			helper.register(element.getOrganisationElement());
			helper.register(element.getDisplayCurrency());
		}
		for (WorkspaceContainer workspace : workspaceElements) {
			helper.register(workspace.getWorkspace());
		}
	}

	/** A killed element leaves the configuration; a killed time level is replaced by the actual one. */
	@Override
	public void subjectKilled(PersistentListenerSubject subject) {
		if (subject.equals(timeLevel)) {
			// The killed time level is replaced rather than left pointing at a removed object.
			timeLevel = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
		}
		valuationLevels.remove(subject);
		// A unit is removed when either its organisation element or its display currency is
		// killed.
		organisationElements.removeIf(e -> subject.equals(e.getOrganisationElement()) || subject.equals(e.getDisplayCurrency()));
		workspaceElements.removeIf(w -> subject.equals(w.getWorkspace()));
		scheduleModelEditEvent();
	}

	// ------ XML ------

	@Override
	public LNElement getLNXMLElement(@NotNull String elementTag) {
		LNElement element = new LNElement(elementTag);
		// The tag and attribute names written here are the ones restoreFromXML reads back; a
		// change to one side must be made on the other as well.
		element.setAttribute("timeLevelOID", XMLUtil.toString(timeLevel.getObjectID()));
		for (ValuationLevel valuationLevel : valuationLevels) {
			element.addChild(new LNElement("ValuationLevel").setAttribute("oid", XMLUtil.toString(valuationLevel.getObjectID())));
		}
		for (ConsolidationUnitElement unit : organisationElements) {
			element.addChild(new LNElement("OrganisationElement")
					.setAttribute("oid", XMLUtil.toString(unit.getOrganisationElement().getObjectID()))
					.setAttribute("displayCurrencyOID", XMLUtil.toString(unit.getDisplayCurrency().getObjectID()))
					.setAttribute("exportOnProfitCenterLevel", XMLUtil.toString(unit.isExportOnProfitCenterLevel()))
					.setAttribute("exportWithLegalEntityPartners", XMLUtil.toString(unit.isExportWithLegalEntityPartners())));
		}
		for (WorkspaceContainer workspace : workspaceElements) {
			element.addChild(new LNElement("Workspace")
					.setAttribute("oid", XMLUtil.toString(workspace.getWorkspace().getObjectID()))
					.setAttribute("exportOnAccountLevel", XMLUtil.toString(workspace.getElements())));
		}
		return element;
	}

	/** Elements that no longer exist are left out. */
	private void restoreFromXML(LNElement element) {
		IdentifiableManager manager = IdentifiableManager.current();
		if (XMLUtil.containsAttribute(element, "timeLevelOID")) {
			// A missing attribute, an unknown OID or an object that is not a TimeLevel keeps the
			// actual time level set by the constructor.
			manager.<Identifiable>getIdentifiableOptional(XMLUtil.getLong(element, "timeLevelOID"))
					.filter(TimeLevel.class::isInstance).ifPresent(t -> timeLevel = (TimeLevel) t);
		}
		for (LNElement child : element.getChildren("ValuationLevel")) {
			// Entries are appended without clearing first, which relies on the lists still being
			// empty from the constructor.
			manager.<Identifiable>getIdentifiableOptional(XMLUtil.getLong(child, "oid"))
					.filter(ValuationLevel.class::isInstance).ifPresent(v -> valuationLevels.add((ValuationLevel) v));
		}
		for (LNElement child : element.getChildren("OrganisationElement")) {
			Identifiable organisationElement = manager.<Identifiable>getIdentifiableOptional(XMLUtil.getLong(child, "oid")).orElse(null);
			Identifiable currency = manager.<Identifiable>getIdentifiableOptional(XMLUtil.getLong(child, "displayCurrencyOID")).orElse(null);
			// If either OID no longer resolves, or resolves to the wrong type, the whole unit is
			// left out.
			if (organisationElement instanceof OrganisationElement && currency instanceof DisplayCurrency) {
				organisationElements.add(new ConsolidationUnitElement((OrganisationElement) organisationElement,
						(DisplayCurrency) currency, XMLUtil.getBoolean(child, "exportOnProfitCenterLevel", false),
						XMLUtil.getBoolean(child, "exportWithLegalEntityPartners", false)));
			}
		}
		for (LNElement child : element.getChildren("Workspace")) {
			// As in doSetPanelData, any existing object is accepted as a workspace.
			manager.<Identifiable>getIdentifiableOptional(XMLUtil.getLong(child, "oid")).ifPresent(
					w -> workspaceElements.add(new WorkspaceContainer(w, XMLUtil.getBoolean(child, "exportOnAccountLevel", false))));
		}
		fireListenerModified();
	}
}
