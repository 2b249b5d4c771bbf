/*
 * Writes a transport document as a zip file holding one LNTD.xml entry. It then imports the file
 * through an import controller that finds the parser by its id, reads the persistent import
 * context and gets an empty assignment context. The document covers July of this year with one
 * valuation level B, one consolidatable Werk in EUR and one entry: account 4000, profit center
 * Standard, value -410. Each resulting entry is written out as currency, account and debit less
 * credit, with its transaction type added only when it has one.
 */
package com.calnolio.summa.parser.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.processlogger.StringBufferProcessLogger;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.summa.client.sections.importconfiguration.ImportController;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParserImportContext;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.container.SuSaDocument;

/**
 * The transport document parser reads an .lntd file whose entries name no transaction type: its document's entries
 * have none, so Zuordnen offers no transaction type to assign.
 */
class LNTDImportTest {

	@Test
	void entriesWithoutATransactionTypeHaveNone(@TempDir Path data) throws Exception {
		Month july = Month.create(LocalDate.now().getYear(), 7);
		// The year-07 form is used for the month range and the period, and with -01 appended for
		// the export date.
		String month = july.getYear() + "-07";
		// The file lies in the temp directory itself; the server gets its own subdirectory below
		// it.
		File file = data.resolve("werk.lntd").toFile();
		// Closing the zip stream writes the archive's central directory, so the file is complete
		// before the import reads it.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
			zip.putNextEntry(new ZipEntry("LNTD.xml"));
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CalnoLioTransportDocument version=\"2.0\" exportDate=\"" + month + "-01"
					+ "\" exportTime=\"10:00:00\" exportUser=\"u\"><Config><MonthRange firstMonth=\"" + month + "\" lastMonth=\"" + month
					+ "\"/><TimeLevel name=\"Ist\"/><ValuationLevels><ValuationLevel name=\"B\" group=\"false\"/></ValuationLevels><Consolidatables>"
					+ "<Consolidatable name=\"Werk\" currency=\"EUR\" includeBusinessUnits=\"false\"/></Consolidatables><Sections/></Config><Values>"
					+ "<ValuationLevel name=\"B\"><Consolidatable name=\"Werk\" currency=\"EUR\"><Period month=\"" + month + "\"><Entry><account name=\"4000\"/>"
					+ "<profitCenter name=\"Standard\"/><value incAndDecValue=\"-410\" endValue=\"-410\"/></Entry></Period></Consolidatable>"
					+ "</ValuationLevel></Values></CalnoLioTransportDocument>").getBytes(StandardCharsets.UTF_8));
		}
		try (TestSession session = TestSession.start(data.resolve("server"))) {
			IdentifiableView valuationLevel = DefaultSuSaParserImportContext.getRootValuationLevel();
			// The context covers July alone and passes the file in its file array; the company
			// array is left null.
			DefaultImportContext importContext = new DefaultImportContext(DefaultSuSaParserImportContext.getActualTimeLevel(), valuationLevel,
					valuationLevel, null, null, (byte) 2, july, LisaTimeUtil.toDate(july.getLastDay()), july.getYear(), 7, 7, july.toMonthRange(), null,
					null, null, null, new File[] {file}, null, null, null, null, null, null);
			StringBufferProcessLogger log = new StringBufferProcessLogger();
			// The parser is named by its id and the import context is given in its persistent
			// form.
			SuSaDocument document = new ImportController(SuSaParserMetaInfo.LUCA_NET_TRANSPORT_DOCUMENT_PARSER_META_INFO.getID(),
					SuSaParserImportContext.toPersistent(importContext), new SuSaParserAssignmentTableContext(), log)
					.executeAutoTaskAndGetResult().orElseThrow(() -> new AssertionError(log.toString()));
			List<String> entries = new ArrayList<>();
			for (SuSaDocument.BusinessEvent event : document.getBusinessEvents()) {
				// A null transaction type adds nothing; an entry with a type would show it as an
				// extra word at the end.
				event.getEntries().forEach(entry -> entries.add(event.getTransactionCurrency() + " " + entry.getAccount() + " "
						+ (entry.getDebit() - entry.getCredit()) + (entry.getTransactionType() == null ? "" : " " + entry.getTransactionType())));
			}
			// The one entry is EUR, account 4000, and -410 as debit less credit, printed as a
			// double, with no type after it.
			assertEquals(List.of("EUR 4000 -410.0"), entries);
		}
	}
}
