/*
 * Imports one or more LNTD files into a single SuSaDocument. parse builds an empty document from
 * the dialog's import context. For each chosen file it logs the path, opens the file as a zip
 * archive whose first entry must be LNTD.xml, and streams the XML elements through
 * LNTDXMLElementHandler, using a fresh LNTDParserContext per file. Values gathered for an open
 * period are written into the document when a file ends, fails or is stopped. If the user stops
 * the import, parse returns null.
 */
package com.calnolio.summa.parser.calnolio;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParser;
import com.calnolio.summa.parser.util.AbstractSuSaParser;
import com.calnolio.summa.parser.util.DefaultImportContext;
import com.calnolio.summa.parser.util.DefaultImportDialogPanelConfig;
import com.calnolio.summa.parser.util.DefaultImportDialogPanelController;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.container.SuSaDocument;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class LNTDParser extends AbstractSuSaParser {
	@NotNull
	public SuSaParser.ImportDialogPanelController createImportDialogPanelController() {
		// Adds the three dialog option constants into one config value; the controller also
		// receives the string "lntd".
		int config =
			  DefaultImportDialogPanelConfig.TYPE_MULTI_SOURCE_FILES
			+ DefaultImportDialogPanelConfig.TYPE_ALL_TIME_LEVELS
			+ DefaultImportDialogPanelConfig.TYPE_SUSA_SALDO_OR_VERKEHRSZAHLEN_OR_AUTOBOOKING;
		return new DefaultImportDialogPanelController(
				getSuSaParserContext(),
				new DefaultImportDialogPanelConfig(config),
				new String[]{"lntd"});
	}
	@Override
	public String toString() {
		return SuSaParserMetaInfo.LUCA_NET_TRANSPORT_DOCUMENT_PARSER_META_INFO.getNameTranslated();
	}
	@Override
	public SuSaDocument parse() throws ImportParseException {
		// The cast assumes the controller supplies a DefaultImportContext; any other context type
		// throws ClassCastException here.
		DefaultImportContext c = (DefaultImportContext) getImportController().getSuSaParserImportContext();
		LNTDParserContext.LNTDImportContextAdapter lc = new LNTDParserContext.LNTDImportContextAdapter(c);
		SuSaDocument doc = LNTDParserContext.createEmptySuSaDocument(lc);
		// All files are appended to the same document, but each file gets its own
		// LNTDParserContext inside readElements.
		for(File file : c.getMultipleSourceFiles()) {
			appendLine(UIText.textDE("Datei: %1").param("%1", Text.safeValueOf(file.getAbsoluteFile().toString())).build());
			LNTDXMLReader reader = new LNTDXMLReader(openLntdStream(file));
			// A false result means the user stopped the import, so the partly filled document is
			// dropped and null is returned.
			if(!readElements(reader, doc, lc)) { return null; }
		}
		return doc;
	}
	//
	// Privates
	//
	private boolean readElements(@NotNull LNTDXMLReader reader, SuSaDocument doc,
								 @NotNull LNTDParserContext.LNTDImportContext lc) throws ImportParseException {
		LNTDParserContext context = new LNTDParserContext(doc, lc);
		try {
			boolean isEntryOrConfig = false;
			while(true) {
				// The flag tells getNext whether the element handled just before was named Entry
				// or Config; it is false for the first read.
				LNElement xmlelem = reader.getNext(isEntryOrConfig);
				// A null element ends the file normally.
				if(xmlelem == null) { return true; }
				LNTDXMLElementHandler.handleElement(xmlelem, doc, this, context);
				isEntryOrConfig = reader.getCurrentElementName().equals("Entry")
								  || reader.getCurrentElementName().equals("Config");
				// Stopping is checked after every handled element; returning false still runs the
				// finally block.
				if(checkStop()) { return false; }
			}
		} catch(ImportParseException e) {
			throw e;
		} catch(NoSuchElementException e) {
			// an exhausted reader ends the file normally
			return true;
		} finally {
			// Runs on normal end, on stop and on exceptions alike: values of an open period are
			// flushed into the document, then the reader is aborted.
			if(context.isPeriodAvailable()) {
				context.fillSuSaDocument(this);
			}
			reader.abort();
		}
	}
	private InputStream openLntdStream(File file) throws ImportParseException {
		InputStream stream = null;
		InputStream result = null;
		try {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
			stream = zis;
			try {
				ZipEntry zentry = zis.getNextEntry();
				// Only the first zip entry is checked, and its name must be exactly LNTD.xml; the
				// XML is then read from that entry's data.
				if(zentry == null || !zentry.getName().equals("LNTD.xml")) {
					throw new ImportParseException(UIText.DE("Ungültiger Aufbau der LNTD-Datei, Eintrag 'LNTD.xml' nicht gefunden!"));
				}
			} catch(IOException e) {
				throw e;
			}
			result = new BufferedInputStream(zis);
			// Clearing stream hands the open zip to the caller, so the finally block closes it
			// only when opening or checking failed.
			stream = null;
		} catch(FileNotFoundException e) {
			throw new ImportParseException(e);
		} catch(IOException e) {
			throw new ImportParseException(e);
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch(IOException e) {
					Logger.fatal(e);
				}
			}
		}
		return result;
	}
}
