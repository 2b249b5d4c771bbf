/*
 * Creates and updates business events from the panel's data containers, and answers the panel's
 * lookups for credits, import drill-downs, panel data and shared folders. Every method resolves
 * the client's object ids through the private get helper, which turns a missing oid into a
 * ServerAccessException. A new event's class is picked by reflection from the container's type
 * name and built with its (time level, financial area) constructor. It is then named, put into a
 * folder, stored from the container and given its description. The driller lookup fills the
 * client's context from the import that booked the event and its assignment table.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.TaskableBusinessEvent;
import com.calnolio.summa.database.model.businessevent.credit.CreditBE;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.susaimport.Assignment;
import com.calnolio.summa.database.model.susaimport.DataSource;
import com.calnolio.summa.database.model.susaimport.PersistentAssignment;
import com.calnolio.summa.database.model.susaimport.PersistentAssignmentTechnicalConfig;
import com.calnolio.summa.database.model.susaimport.SuSaAssignmentTable;
import com.calnolio.summa.database.model.susaimport.SuSaImport;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.container.TechnicalConfig;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBEDataContainer;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Panel servlet of the business events: creates and updates them from the panel's containers and
 * answers the credit and driller lookups. Unknown oids reach the caller as a ServerAccessException.
 */
public class BusinessEventPanelServletImpl extends AbstractIMDBServlet implements BusinessEventPanelServlet {

	/**
	 * The result type is inferred from the caller's assignment; only a missing oid is turned into
	 * a ServerAccessException here.
	 */
	@NotNull
	private static <T extends Identifiable> T get(long oid) throws ServerAccessException {
		try {
			return IdentifiableManager.current().getIdentifiable(oid);
		}
		catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	@Override
	public IdentifiableView createBE(@Nullable Long sourceOID, @NotNull BusinessEventDataContainer newData, @NotNull Name name,
			@Nullable MediaDocument document) throws ServerAccessException {
		// The time level and area in the container also choose the journal, whose root folder is
		// the fallback below.
		TimeLevel timeLevel = get(newData.getTimeLevel().getObjectID());
		FinancialArea financialArea = get(newData.getFinancialAreaIdentifiable().getObjectID());
		BusinessEvent businessEvent = instantiate(newData.getBusinessEventType(), timeLevel, financialArea);

		// The source names the folder (or an event whose folder) the new event goes into; without
		// one it goes into the journal's root folder.
		JournalFolder folder = null;
		if (sourceOID != null) {
			Identifiable source = get(sourceOID);
			// A source that is neither a folder nor an event, or an event with no parent, leaves
			// folder null and so falls back to the root folder.
			folder = source instanceof JournalFolder ? (JournalFolder) source
					: source instanceof BusinessEvent ? ((BusinessEvent) source).getParent() : null;
		}
		if (folder == null) {
			folder = timeLevel.getJournal(financialArea).getJournalFolderHandler().getRootFolder();
		}
		// The order is name, place in the folder, store the container's data, then set the
		// description.
		businessEvent.setName(name);
		folder.addChild(businessEvent);
		businessEvent.store(newData);
		setDescription(businessEvent, document);
		return businessEvent.createIdentifiableView();
	}

	/**
	 * Resolves the class by name and calls the first public constructor, in getConstructors order,
	 * whose two parameters accept the given level and area.
	 */
	@NotNull
	private static BusinessEvent instantiate(@NotNull BusinessEventDataContainer.BusinessEventType type, @NotNull TimeLevel timeLevel,
			@NotNull FinancialArea financialArea) throws ServerAccessException {
		try {
			Class<?> eventClass = Class.forName(type.getJavaClassName());
			// Every event class the panel creates has a (time level, area) constructor; the area
			// parameter may be a narrower area type.
			for (Constructor<?> constructor : eventClass.getConstructors()) {
				Class<?>[] parameters = constructor.getParameterTypes();
				if (parameters.length == 2 && parameters[0].isInstance(timeLevel) && parameters[1].isInstance(financialArea)) {
					return (BusinessEvent) constructor.newInstance(timeLevel, financialArea);
				}
			}
		}
		catch (ReflectiveOperationException e) {
			// Covers a class name that doesn't resolve as well as a constructor that fails or
			// can't be called.
			throw new ServerAccessException(e);
		}
		// Reached when the class has no matching two-argument public constructor.
		throw new ServerAccessException((Data) Text.safeValueOf("A business event of type " + type + " can't be created in " + financialArea.getNameAsString() + "."));
	}

	/** Every taskable event (a historical rate's too) holds a description document. */
	private static void setDescription(@NotNull BusinessEvent businessEvent, @Nullable MediaDocument document) {
		// A null document, or an event that isn't taskable, leaves any existing description as it
		// is; this holds for updates too.
		if (document != null && businessEvent instanceof TaskableBusinessEvent) {
			((TaskableBusinessEvent) businessEvent).setDescriptionMediaDocument(document);
		}
	}

	@Override
	public void updateBE(long transactionOID, @NotNull BusinessEventDataContainer newData, @NotNull Name name,
			@Nullable MediaDocument document) throws ServerAccessException {
		BusinessEvent businessEvent = get(transactionOID);
		// Renames first, then applies the container, then the description, in the same order as
		// createBE.
		businessEvent.setName(name, true);
		businessEvent.update(newData);
		setDescription(businessEvent, document);
	}

	@Override
	@NotNull
	public ExternalBookingDrillerContext readCompleteBookingDrillerContext(@NotNull ExternalBookingDrillerContext externalDrillerContext)
			throws ServerAccessException {
		// The client's context is filled in place and the same object is returned.
		BusinessEvent businessEvent = get(externalDrillerContext.getBusinessEvent().getObjectID());
		// Only events whose master is an import can be drilled to their source data; any other
		// event fails here.
		if (!(businessEvent.getMaster() instanceof SuSaImport)) {
			throw new ServerAccessException((Data) Text.safeValueOf("The business event " + businessEvent.getNameAsString() + " was not booked by an import."));
		}
		SuSaImport suSaImport = (SuSaImport) businessEvent.getMaster();
		DataSource dataSource = suSaImport.getDataSource();
		SuSaAssignmentTable assignmentTable = suSaImport.getAssignmentTable();
		SuSaParserAssignmentTableContext parserContext = dataSource.getParserContext();
		Integer parserID = dataSource.getParserID();

		externalDrillerContext.setParserContext(parserContext);
		// Without a parser id the context keeps its own parser id, and technicalConfig yields null
		// for every data source.
		if (parserID != null) {
			externalDrillerContext.setParserID(parserID);
		}
		externalDrillerContext.setSuSaAssignmentTableOID(assignmentTable.getObjectID());

		// Per dimension the source names assigned to the drilled member become its data sources.
		addDataSources(externalDrillerContext, ExternalBookingDrillerContext.DIM_ACCOUNT, assignmentTable.getAccountAssignments(), parserID);
		addDataSources(externalDrillerContext, ExternalBookingDrillerContext.DIM_PROFIT_CENTER, assignmentTable.getCompanyAssignments(), parserID);
		addDataSources(externalDrillerContext, ExternalBookingDrillerContext.DIM_VALUATION_LEVEL, assignmentTable.getValuationLevelAssignments(), parserID);
		addDataSources(externalDrillerContext, ExternalBookingDrillerContext.DIM_TIME_LEVEL, assignmentTable.getTimeLevelAssignments(), parserID);
		addDataSources(externalDrillerContext, ExternalBookingDrillerContext.DIM_TRANSACTION_TYPE, assignmentTable.getTransactionTypeAssignments(), parserID);
		addDataSources(externalDrillerContext, ExternalBookingDrillerContext.DIM_LEGALENTITYPARTNER, assignmentTable.getLegalEntityPartnerAssignments(), parserID);
		addDataSources(externalDrillerContext, ExternalBookingDrillerContext.DIM_TRANSACTION_CURRENCY, assignmentTable.getTransactionCurrencyAssignments(), parserID);
		return externalDrillerContext;
	}

	/**
	 * Adds, for one dimension, each assignment whose target has the same object id as the drilled
	 * member; several matching assignments add several sources.
	 */
	private static void addDataSources(@NotNull ExternalBookingDrillerContext context, @NotNull String dimension,
			@NotNull Iterator<Assignment> assignments, @Nullable Integer parserID) {
		IdentifiableView member = context.getDimension(dimension);
		// A dimension the context doesn't drill is skipped without consuming the assignment
		// iterator.
		if (member == null) {
			return;
		}
		while (assignments.hasNext()) {
			Assignment assignment = assignments.next();
			Identifiable target = assignment.getTarget();
			// Assignments without a target are skipped.
			if (target != null && target.getObjectID() == member.getObjectID()) {
				context.addDataSource(dimension, assignment.getSourceName(), technicalConfig(assignment, parserID));
			}
		}
	}

	@Nullable
	private static TechnicalConfig technicalConfig(@NotNull Assignment assignment, @Nullable Integer parserID) {
		// Null when there is no parser, when the assignment carries no technical configs, or
		// (below) when it has none for this parser.
		if (parserID == null || !(assignment instanceof PersistentAssignment.PersistentTechnicalConfigAssignment)) {
			return null;
		}
		PersistentAssignmentTechnicalConfig config =
				((PersistentAssignment.PersistentTechnicalConfigAssignment) assignment).getTechnicalConfig(parserID);
		return config == null ? null : config.createTechnicalConfig();
	}

	/**
	 * The second id is the journal's time level (as the credit wizard sends it): the answer lists
	 * the given credits (the masters of dependent credits) in the company's journal of that level.
	 */
	@Override
	@NotNull
	public List<IdentifiableView> createCreditBEListForCompany(long companyOID, long sourceBusinessEventOID) throws ServerAccessException {
		// The company is read as a financial area, whose journal of the given time level is
		// searched.
		FinancialArea company = get(companyOID);
		TimeLevel timeLevel = get(sourceBusinessEventOID);
		List<IdentifiableView> result = new ArrayList<>();
		Iterator<CreditBE> credits = timeLevel.getJournal(company).getBusinessEvents(CreditBE.class);
		while (credits.hasNext()) {
			CreditBE credit = credits.next();
			// Only given credits are listed; with none the list is empty.
			if (credit.getCreditType() == CreditBEDataContainer.GIVEN_CREDIT) {
				result.add(credit.createIdentifiableView());
			}
		}
		return result;
	}

	@Override
	@NotNull
	public CreditBEDataContainer createCorrespondingCreditBEDataContainer(long sourceBusinessEventOID, Name name) throws ServerAccessException {
		CreditBE source = get(sourceBusinessEventOID);
		// Only a given credit can serve as the source of a dependent credit.
		if (source.getCreditType() != CreditBEDataContainer.GIVEN_CREDIT) {
			throw new ServerAccessException((Data) Text.safeValueOf("The credit " + source.getNameAsString() + " is no given credit."));
		}
		// The dependent credit's container is built from the given credit's own booking container
		// and the new name.
		CreditBEDataContainer sourceData = (CreditBEDataContainer) source.generateDataContainer();
		return source.generateUpdateContainerForDependentCreditBE(name, sourceData.getBookingContainer());
	}

	@Override
	@NotNull
	public Map<String, Object> readPanelData(long financialAreaOID) throws ServerAccessException {
		FinancialArea financialArea = get(financialAreaOID);
		// The client reads the answer by the keys financialArea, name and timeLevels.
		Map<String, Object> data = new HashMap<>();
		data.put("financialArea", financialArea.createIdentifiableView());
		data.put("name", financialArea.getNameData());
		// The time levels whose journals of this area hold business events.
		List<IdentifiableView> timeLevels = new ArrayList<>();
		Iterator<TimeLevel> levels = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false);
		while (levels.hasNext()) {
			TimeLevel level = levels.next();
			for (Journal journal : level.getJournalList()) {
				// A journal counts once it has at least one business event; a level is added once
				// for each of its journals that matches.
				if (journal.getFinancialArea().equals(financialArea) && journal.getBusinessEvents().hasNext()) {
					timeLevels.add(level.createIdentifiableView());
				}
			}
		}
		data.put("timeLevels", timeLevels);
		return data;
	}

	/**
	 * The folder holding all the events, else the root folder of their common journal; null when
	 * the events lie in different journals.
	 */
	@Override
	@Nullable
	public IdentifiableView readSameParentFolderOrRoot(@NotNull Set<IdentifiableView> iViews) throws ServerAccessException {
		// Insertion-ordered sets drop duplicates, so the sizes count distinct folders and
		// journals.
		Set<JournalFolder> folders = new LinkedHashSet<>();
		Set<Journal> journals = new LinkedHashSet<>();
		for (IdentifiableView view : iViews) {
			BusinessEvent businessEvent = get(view.getObjectID());
			folders.add(businessEvent.getParent());
			journals.add(businessEvent.getJournal());
		}
		// A single null parent (all events outside any folder) falls through to the journal check.
		// For example, events in folders A and B of one journal yield that journal's root folder.
		if (folders.size() == 1 && folders.iterator().next() != null) {
			return folders.iterator().next().createIdentifiableView();
		}
		if (journals.size() == 1) {
			JournalFolder root = journals.iterator().next().getJournalFolderHandler().getRootFolder();
			return root == null ? null : root.createIdentifiableView();
		}
		// Also reached for an empty set, since both sets then stay empty.
		return null;
	}
}
