/*
 * Holds one scheduled import as the attribute map read from the server and carries it through a
 * refresh. The package methods must be called in order. loadAndValidate parses the data source
 * into a document and an import context, and loadAssignmentTable fetches the assignment table and
 * checks the document against it. getAssignmentState then compares the two, and save writes the
 * document, the table and the import context back. The document, assignmentTable and
 * parserImportContext fields stay null until the step that fills them, and loadAssignmentTable and
 * getAssignmentState both dereference document.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ImportException;
import com.calnolio.lisa.util.ImportValidationException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;
import com.calnolio.summa.shared.container.AssignmentTableContainer;
import com.calnolio.summa.shared.container.SuSaDocument;

import java.util.Map;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_log.Logger;

public class ScheduledSuSaImport {

	/**
	 * Keys into the server-supplied map. getName2 reads the name under a literal key instead of a
	 * constant.
	 */
	private static final String IMPORT_CONTEXT_KEY = "importContext";
	private static final String ASSIGNMENT_TABLE_KEY = "assignmentTable";
	private static final String OID_KEY = "susaImportOID";
	private static final String PARSER_ID_KEY = "parserID";
	private static final String DATA_SOURCE_KEY = "dataSource";
	private static final String PARSER_CONTEXT_KEY = "parserContext";

	private UIContext uiContext;
	private Map values;
	private SuSaDocument document;
	private AssignmentTableContainer assignmentTable;
	private SuSaParserImportContext parserImportContext;

	public ScheduledSuSaImport(UIContext uiContext, Map values) {
		this.uiContext = uiContext;
		this.values = values;
	}

	long getSuSaImportOID() {
		// Unboxing means a missing OID entry throws NullPointerException here. save calls this
		// twice.
		return (Long) values.get(OID_KEY);
	}

	NameData getName2() {
		return (NameData) values.get("name");
	}

	void loadAndValidate(ProcessLogger logger) throws ImportException, UserAbortedException {
		SuSaParser parser = createParser();
		// The import context is rebuilt from the string form stored in the map. It is kept so that
		// save can send it back in persistent form.
		parserImportContext = ImportController.createAndInitImportContextWrapper((String) values.get(IMPORT_CONTEXT_KEY));
		ImportController importController = new ImportController(parser, parserImportContext, logger);
		document = importController.parseDocument();
		// A parse result with no booking date range is rejected before init, so a data source
		// without bookings never reaches validate.
		if (document.getBusinessEventDateRange().isNIL()) {
			throw new ImportValidationException(Text.valueOf("Keine Buchungen definiert!"));
		}
		// init receives the data source's object id before validate runs, in that order.
		document.init(((IdentifiableView) values.get(DATA_SOURCE_KEY)).getObjectID());
		document.validate();
	}

	void loadAssignmentTable() throws ImportException {
		IdentifiableView assignmentTableView = ((IdentifiableView) values.get(ASSIGNMENT_TABLE_KEY));
		try {
			this.assignmentTable = ((AssignmentTablePanelServlet) ServletAccess.get(AssignmentTablePanelServlet.class))
					.readAssignmentTableContainer(assignmentTableView.getObjectID());
			// checkAndUpdate runs only after the table has been read. The table stays in the field
			// for getAssignmentState and save.
			document.checkAndUpdate(this.assignmentTable);
		} catch (ServerAccessException e) {
			// Unlike save, this path shows a server error dialog before wrapping the exception.
			ServerAccessUIUtil.showErrorMessage(uiContext, e);
			throw new ImportException(e);
		}
	}

	SuSaDocument.AssignmentState getAssignmentState() {
		return document.getAssignmentState(assignmentTable);
	}

	void save(ProcessLogger logger) throws ImportException, UserAbortedException {
		logger.logProcess(UIText.DE("Datenimport auf dem Server aktualisieren"));
		// Three server calls run in sequence: store the document, update the assignment table,
		// then persist the import context. The first failure skips the remaining calls, and
		// nothing here undoes calls already made.
		try {
			((SuSaImportPanelServlet) ServletAccess.get(SuSaImportPanelServlet.class)).executeWritingStore(getSuSaImportOID(), document);
			
			logger.logProcess(UIText.DE("Zuordnungstabelle auf dem Server aktualisieren"));
			IdentifiableView assignmentTableView = ((IdentifiableView) values.get(ASSIGNMENT_TABLE_KEY));
			((SuSaImportPanelServlet) ServletAccess.get(SuSaImportPanelServlet.class)).updateBy(assignmentTableView.getObjectID(), assignmentTable);
			
			((SuSaImportPanelServlet) ServletAccess.get(SuSaImportPanelServlet.class)).updateSuSaParserImportContext(getSuSaImportOID(),
					SuSaParserImportContext.toPersistent(parserImportContext));
		} catch (ServerAccessException e) {
			throw new ImportException(LNException.getMessageDataFrom(e));
		}
	}

	private SuSaParser createParser() throws ImportException {
		Integer parserId = (Integer) values.get(PARSER_ID_KEY);
		// Without a parser id, no parser is built and null is passed on to ImportController.
		if (parserId == null) {
			return null;
		}
		try {
			SuSaParser parser = ParserService.get().createParserBuilder(SuSaParserMetaInfo.get(parserId).getJavaClassName()).createSuSaParser();
			// A builder that yields no parser is reported as an unsupported converter. The catch
			// for ImportException below passes this exception through unchanged.
			if (parser == null) {
				throw new ImportException(UIText.textDE("Fehler beim Laden des Konverters: %1 -> %2") //
						.param("%1", SuSaParserMetaInfo.get(parserId).getName()) //
						.param("%2", UIText.DE("Dieser Konverter wird nicht mehr unterstützt. Bitte wenden Sie sich an Ihren Examplesoft-Berater!")).build());
			}
			parser.setSuSaParserContext((SuSaParserAssignmentTableContext) values.get(PARSER_CONTEXT_KEY));
			return parser;
		} catch (ClassNotFoundException e) {
			// The builder class named in the parser meta info could not be loaded. It is logged as
			// fatal and reported with that class name.
			Logger.fatal(e);
			throw new ImportException(
					UIText.textDE("ParserBuilder-Klasse '%1' nicht gefunden!").param("%1", Text.safeValueOf(SuSaParserMetaInfo.get(parserId).getJavaClassName()))
							.build());
		} catch (ImportException e) {
			// Rethrown as it is, so the generic catch below does not wrap it again with the
			// exception's class name.
			throw e;
		} catch (Exception e) {
			Logger.fatal(e);
			throw new ImportException(UIText.textDE("Fehler beim Laden des Parsers: %1 -> %2").param("%1", Text.valueOf(e.getClass().getName()))
					.param("%2", LNException.getMessageDataFrom(e)).build());
		}
	}


}
