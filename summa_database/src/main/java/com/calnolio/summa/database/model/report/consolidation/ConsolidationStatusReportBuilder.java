/*
 * Builds the consolidation status report as a document from the configuration stored on a report
 * node. doGenerate looks the node up by its OID and casts its config to
 * ConsolidationStatusReportConfig, so any other config type fails there. It then adds a labelled
 * key-value table describing that configuration, followed by one chapter for each process status
 * configuration of the circle that is not empty. The finished document is wrapped in a result
 * container. All chapter content comes from a ReportChapterBuilder that is shared across the
 * chapters.
 */
package com.calnolio.summa.database.model.report.consolidation;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaDocumentTools;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.sarah.database.report.AbstractModelAccessReportBuilder;
import com.calnolio.sarah.database.report.ReportNode;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.container.report.ReportAdditionalParams;
import com.calnolio.sarah.shared.container.report.ReportMetaInfo;
import com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle;
import com.calnolio.summa.shared.container.report.MediaDocumentReportResultContainer;
import com.calnolio.user.database.model.UserModel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.time.period.formats.TimeFormats;
import ln.base_data.time.point.DateTime;

public class ConsolidationStatusReportBuilder extends AbstractModelAccessReportBuilder {
	
	public ConsolidationStatusReportBuilder(long reportNodeOID) {
		super(reportNodeOID);
	}

	@Override
	protected MediaDocumentReportResultContainer doGenerate(ReportAdditionalParams params) {
		// The node and its config are fetched again from the OID on every generation, so the
		// report uses the configuration as it stands when it runs.
		ReportNode node = (ReportNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(getReportNodeOID());
		ConsolidationStatusReportConfig config = (ConsolidationStatusReportConfig) node.getConfig();
		
		// Blocks are added in this order: the configuration table first, then the chapters.
		MediaDocument document = new MediaDocument();
		addConfigurationTable(document, config);
		addChapters(document, config);
		
		return new MediaDocumentReportResultContainer(document);
	}

	/**
	 * Adds the configuration data of the report as simple key-value table to the document.
	 * @param document The document to add the table to.
	 * @param config The configuration data of the report to be included.
	 */
	private static void addConfigurationTable(MediaDocument document, ConsolidationStatusReportConfig config) {
		document.addBlock(new ParagraphBlock("p_headline_paragraph", new TextContent(UIText.DE("Konfiguration"))));
		// Every row below adds exactly two cells, a label and its value, so the table is laid out
		// as a two-column key-value list.
		TableBlock table = new TableBlock((byte) 2);
		table.setHorizontalAlignment((byte) 1);
		table.setMargin(true);
		table.setCellPadding((byte) 1);
		document.addBlock(table);
        
		TableRowBlock row = new TableRowBlock();
        table.addTableRow(row);
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIText.DE("Typ"), (byte) 1, (byte) 4, false, "p_cell_paragraph"));
        // The type row shows the report's registered meta info name rather than any value stored
        // in the config.
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(ReportMetaInfo.ConsolidationStatusReport.getName(), (byte) 1, (byte) 4, true, "p_cell_paragraph"));
		
		row = new TableRowBlock();
        table.addTableRow(row);
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIText.DE("Konsolidierungskreis"), (byte) 1, (byte) 4, false, "p_cell_paragraph"));
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(config.getConsolidationCircle().getNameData(), (byte) 1, (byte) 4, true, "p_cell_paragraph"));
        
        row = new TableRowBlock();
        table.addTableRow(row);
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIText.DE("Datenebene"), (byte) 1, (byte) 4, false, "p_cell_paragraph"));
        // Time level and valuation level are turned into display text through translate, while the
        // circle uses its own name data.
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(translate(config.getTimeLevel()), (byte) 1, (byte) 4, true, "p_cell_paragraph"));
        
        row = new TableRowBlock();
        table.addTableRow(row);
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIText.DE("Bewertungsebene"), (byte) 1, (byte) 4, false, "p_cell_paragraph"));
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(translate(config.getValuationLevel()), (byte) 1, (byte) 4, true, "p_cell_paragraph"));
        
        row = new TableRowBlock();
        table.addTableRow(row);
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIText.DE("Zeitraum"), (byte) 1, (byte) 4, false, "p_cell_paragraph"));
        // getMonthRange returns the effective range, which is the stored range clipped to the time
        // level's usable range, so this can differ from what was saved.
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(config.getMonthRange().toString(), (byte) 1, (byte) 4, true, "p_cell_paragraph"));

        // The date is formatted with the current user's date format, the time with HH_MM, and the
        // name comes from the session user, so the cell reads like "<date> (14:05) von <name>".
        DateTime now = DateTime.now();
        UIText createdDetailInfo = (UIText)UIText.textDE("%1 (%2) von %3")
        		.param("%1", (Data) UserModel.currentUser().getUIDateFormat().getDateFormat().format(now.getDate()))
        		.param("%2", (Data) TimeFormats.HH_MM.format(now.getTimeOfDay()))
        		.param("%3", (Data) Name.valueOf(SessionManager.currentSession().getSessionUser().getName())).build();
        
        row = new TableRowBlock();
        table.addTableRow(row);
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(UIText.DE("Erzeugt am"), (byte) 1, (byte) 4, false, "p_cell_paragraph"));
        row.addTableDataBlock(MediaDocumentTools.createTextTableDataBlock(createdDetailInfo, (byte) 1, (byte) 4, true, "p_cell_paragraph"));
	}
	
	/**
	 * One chapter builder is created from the circle, both levels and the effective month range,
	 * then reused. Chapters 1, 2 and 3 are added only when the capital, debts or income/expense
	 * process status configuration is not empty, respectively. If all three are empty, the
	 * document holds just the configuration table.
	 */
	private static void addChapters(MediaDocument document, ConsolidationStatusReportConfig config) {
		ConsolidationCircle circle = config.getConsolidationCircle();
		ReportChapterBuilder chapterBuilder = new ReportChapterBuilder(circle, config.getTimeLevel(), config.getValuationLevel(), config.getMonthRange());
		if (!circle.getCapitalConsolidationProcessStatusConfig().isEmpty()) {
			document.addBlock(chapterBuilder.createChapter((byte) 1));
		}
		if (!circle.getDebtsConsolidationProcessStatusConfig().isEmpty()) {
			document.addBlock(chapterBuilder.createChapter((byte) 2));
		}
		if (!circle.getIncomeExpenseConsolidationProcessStatusConfig().isEmpty()) {
			document.addBlock(chapterBuilder.createChapter((byte) 3));
		}
	}
}
