/*
 * Serves serial-letter data to clients. It lists the people who match a letter's contact filter,
 * flagging each one's selection and any existing memo for this letter. For the chosen receivers it
 * writes an Excel address list and offers it as a session download. Both the real send and the
 * test run go through generateSerialLetterResult, which reports progress per receiver and can stop
 * early when an abort is requested. Checked lookup, I/O and Excel failures reach the caller as
 * ServerAccessException.
 */
package com.calnolio.adam.servlet.communication.imdb.servlet;

import com.calnolio.adam.database.model.sales.ContactActionMemoProperties;
import com.calnolio.adam.database.model.sales.Memo;
import com.calnolio.adam.database.model.sales.Person;
import com.calnolio.adam.database.model.serialletter.SerialLetter;
import com.calnolio.adam.shared.MemoType;
import com.calnolio.adam.shared.SerialLetterContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.SerialLetterServlet;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.io.temporary.DefaultTempDirManager;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.sarah.server.misc.SarahPathes;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;

import calnolio.plaf.jre.service.excel.JREExcelUtil;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelHandler;
import calnolio.service.excel.ExcelSheet;
import calnolio.service.excel.ExcelVersion;
import calnolio.service.excel.ExcelWorkbook;

import org.jetbrains.annotations.NotNull;

public class SerialLetterServletImpl extends AbstractIMDBServlet implements SerialLetterServlet  {

	@NotNull
	public SerialLetterContainer.Send readSerialLetterSendContainer(long serialLetterOID) {
		return buildSerialLetterContainer(serialLetterOID);
	}

	@NotNull
	public SerialLetterContainer.SendResult createResultOfSendingSerialLetter(long serialLetterOID, Set<Long> receiverOIDs, ExcelVersion version) throws ServerAccessException {
		try {
			// false makes this a real send: each receiver gets a memo and the letter is marked
			// sent with the processed OIDs.
			return generateSerialLetterResult(serialLetterOID, receiverOIDs, false, version);
		} catch (IdentifiableNotFoundException | ExcelException e) {
			throw new ServerAccessException(e);
		}
	}

	@NotNull
	public SerialLetterContainer.SendResult readTestFile(long serialLetterOID, Set<Long> receiverOIDs, ExcelVersion version) throws ServerAccessException {
		try {
			// true only produces the file: no memos are added, the letter is not marked sent, and
			// the file name gets a "Test-" prefix.
			return generateSerialLetterResult(serialLetterOID, receiverOIDs, true, version);
		} catch (IdentifiableNotFoundException | ExcelException e) {
			throw new ServerAccessException(e);
		}
	}

	public String readDownloadLetterTemplateFile(long serialLetterOID) throws ServerAccessException {
		try {
			SerialLetter serialLetter = (SerialLetter) IdentifiableManager.current().getIdentifiable(serialLetterOID);
			return serialLetter.downloadLetterTemplateFile();
		} catch (IOException|IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}


	/**
	 * Lists every person who passes the letter's contact filter, not only the stored receivers.
	 * Each entry is flagged as selected when the stored receiver set contains its OID, and flagged
	 * again when a memo already links the person to this letter.
	 */
	private SerialLetterContainer.Send buildSerialLetterContainer(long serialLetterOID) {
		SerialLetter serialLetter = (SerialLetter) IdentifiableManager.current().getIdentifiableThrowRuntimeException(serialLetterOID);
		boolean letterSent = serialLetter.isSent();
		SerialLetterContainer.Send result = new SerialLetterContainer.Send(letterSent);

		Set<Long> receivers = serialLetter.getReceiverOIDSet();
		ContactFilter filter = new ContactFilter(serialLetter.getContactFilterData());
		SummaIndexManager indexManager = SummaIndexManager.current();

		// The filter runs over all persons in the person class index, so the cost grows with the
		// whole person count.
		Iterator<Person> personIterator = filter.getIterator(indexManager.getPersonClassIndex().getAllElements());
		while (personIterator.hasNext()) {
			Person person = personIterator.next();
			result.addReceiver(new SerialLetterContainer.Receiver(person.createIdentifiableView(), person.getPrintAddress(), person.getLetterSalut(),
				person.isAddressTypeAutomatic(), receivers.contains(person.getObjectID()), hasContactActionMemo(person, serialLetter)));
		}
		return result;
	}

	/**
	 * Synchronized on the servlet instance, so two generations on the same instance never run at
	 * once. An unknown receiver OID throws from the loop before the letter is marked sent or any
	 * file is built.
	 */
	private synchronized SerialLetterContainer.SendResult generateSerialLetterResult(long serialLetterOID, Set<Long> receiverOIDs, boolean createTestFile, ExcelVersion version) throws IdentifiableNotFoundException, ExcelException {
		LNFCSession session = (LNFCSession) getSession();

		// init status
		session.statusChanged(new Status("serialLetterStatus", Text.NIL, 0, 0, UIText.DE("Initialisiere...")));

		// init mandatory data
		SerialLetter serialLetter = (SerialLetter) IdentifiableManager.current().getIdentifiable(serialLetterOID);
		NameData user = serialLetter.getNameData();
		ContactActionMemoProperties memoProperties = new ContactActionMemoProperties(serialLetter.getObjectID());
		AddressListWriter writer = new AddressListWriter(version);
		int numberOfReceivers = receiverOIDs.size();
		int counter = 0;
		// Holds only the receivers already written to the sheet. An abort is checked after the
		// current row and memo are done, so aborting during the 3rd of 10 receivers leaves 3 here.
		Set<Long> processedOIDs = new HashSet<>();

		final UITextBlockGlobalBuilder errorBuilder = UITextBlockGlobalBuilder.create();
		for (Long receiverOID : receiverOIDs) {
			Person receivingPerson = (Person) IdentifiableManager.current().getIdentifiableThrowRuntimeException(receiverOID);
			try {
				writer.addPersonRow(receivingPerson);

				if (!createTestFile) {
					// The memo properties carry the letter's OID, which hasContactActionMemo later
					// matches to flag the person as already contacted.
					receivingPerson.addMemo(MemoType.SERIALLETTER_SENT, user, null, memoProperties);
				}
				processedOIDs.add(receiverOID);
			} catch (IdentifiableNotFoundException e) {
				throw e;
			}

			try {
				// counter + 1 is the 1-based position, so with 10 receivers the third step reports
				// "Erzeuge 3 von 10...".
				session.statusChanged(new Status("serialLetterStatus", Text.NIL, counter + 1, numberOfReceivers, Text.safeValueOf("Erzeuge " + (counter + 1) + " von " + numberOfReceivers + "...")));
				if (isPleaseAbort()) {
					if (!errorBuilder.isEmpty()) {
						// Two line breaks separate the abort notice from any text already in the
						// builder.
						errorBuilder.appendLines(2);
					}
					errorBuilder.append("Der Serienbrief-Versand wurde durch den Benutzer abgebrochen.");
					break; // end spooling
				}
			} catch (IdentifiableNotFoundException e) {
				throw e;
			}

			counter++;
		}

		if (!createTestFile) {
			// Only real sends mark the letter sent, and only with the receivers actually
			// processed.
			serialLetter.serialLetterSent(processedOIDs);
		}

		// The file is still written after an abort and holds the rows written so far.
		File addressFile = writer.createAddressFile(serialLetter.getNameAsString(), createTestFile, version);

		// The time-based ID is registered with the session's download manager and returned to the
		// client, which uses it to fetch the file.
		final String fileID = "download_" + System.currentTimeMillis();
			session.getDownloadManager().createDownload(fileID, addressFile, addressFile.getName(), true);
		if (errorBuilder.isEmpty())
			return new SerialLetterContainer.SendResult(processedOIDs.size(), fileID);

		// On a real send, the collected messages are also stored in the letter's description.
		if (!createTestFile) {
			serialLetter.addDescription(
				"Beim Serienbrief-Versand sind folgende Fehler aufgetreten:\n"
				+ errorBuilder);
		}
		return new SerialLetterContainer.SendResult(processedOIDs.size(), errorBuilder.toUITextBlock(), fileID);
	}

	/**
	 * Returns true when any memo's ContactActionMemoProperties names this letter's OID as its
	 * contact action.
	 */
	private boolean hasContactActionMemo(Person person, SerialLetter letter) {
		// The raw cast only changes how the memo list is typed; the list itself is unchanged.
		final List<Memo> memoList = (List<Memo>) (List) person.getMemoList();
		for (Memo memo : memoList) {
			if (memo.getMemoProperties() instanceof ContactActionMemoProperties) {
				if (((ContactActionMemoProperties)memo.getMemoProperties()).getContactActionOID() == letter.getObjectID())
					return true;
			}
		}
		return false;
	}

	/**
	 * Builds the workbook one sheet at a time. rowIndex is the next free row on the current sheet,
	 * and extraConsultantColumns counts how many consultant header columns that sheet already has.
	 */
	private static class AddressListWriter {
		private ExcelWorkbook workbook;
		private ExcelSheet sheet;
		private int rowIndex;

		private int extraConsultantColumns;

		private AddressListWriter(ExcelVersion version) throws ExcelException {
			workbook = ExcelHandler.get().createWorkbook(version);
			// The header is written on construction, so row 0 is filled before any person row.
			writeHeaderRow();
		}

		private void writeHeaderRow() throws ExcelException {
			// Sheet names count up from the current number of sheets: "Tabelle 1" first, then
			// "Tabelle 2" once the row limit is hit.
			sheet = workbook.appendSheet("Tabelle " + (workbook.getSheetCount() + 1));
			int col = 0;
			sheet.getOrCreateCell(0, col++).setValue("OID", false);
			sheet.getOrCreateCell(0, col++).setValue("Ansprechpartner", false);
			sheet.getOrCreateCell(0, col++).setValue("Unternehmen", false);
			sheet.getOrCreateCell(0, col++).setValue("Straße Nr.", false);
			sheet.getOrCreateCell(0, col++).setValue("PLZ Ort", false);
			sheet.getOrCreateCell(0, col++).setValue("Briefanrede", false);
			sheet.getOrCreateCell(0, col++).setValue("Position", false);
			sheet.getOrCreateCell(0, col++).setValue("Abteilung", false);
			sheet.getOrCreateCell(0, col++).setValue("Telefonnummer", false);
			sheet.getOrCreateCell(0, col++).setValue("Telefonnummer (Unternehmen)", false);
			sheet.getOrCreateCell(0, col++).setValue("Email Adresse", false);
			// Both counters reset for each new sheet, so data starts at row 1 and consultant
			// headers are rebuilt per sheet.
			rowIndex = 1;
			extraConsultantColumns = 0;
		}

		private void addPersonRow(Person person) throws ExcelException {
			try {
				// Once rowIndex reaches the version's maximum row count, a new sheet with its own
				// header is started.
				if (rowIndex >= workbook.getWorkbookExcelVersion().getMaxRows()) {
					writeHeaderRow();
				}
				sheet.insertRows(rowIndex, 1);
			} catch (ExcelException e) {
				throw e;
			}
			int col = 0;
			// The OID is written as a number with zero decimals.
			sheet.getOrCreateCell(rowIndex, col++).setValue(new FormattedNumber(person.getObjectID(), 0, false), false);
			sheet.getOrCreateCell(rowIndex, col++).setValue(person.getContactName(), false);
			sheet.getOrCreateCell(rowIndex, col++).setValue(person.getCompanyName(), false);
			sheet.getOrCreateCell(rowIndex, col++).setValue(person.getSerialLetterStreet(), false);
			sheet.getOrCreateCell(rowIndex, col++).setValue(person.getSerialLetterCity(), false);
			sheet.getOrCreateCell(rowIndex, col++).setValue(person.getLetterSalut(), false);
			sheet.getOrCreateCell(rowIndex, col++).setValue(person.getPosition(), false);
			sheet.getOrCreateCell(rowIndex, col++).setValue(person.getDepartment(), false);
			sheet.getOrCreateCell(rowIndex, col++).setValue(person.getPhone(), false);
			sheet.getOrCreateCell(rowIndex, col++).setValue(person.getCompanyPhone(), false);
			sheet.getOrCreateCell(rowIndex, col++).setValue(person.getEmail(), false);
			if (person.getConsultant() != null) {
				// The consultant text is split on ';', and trimmed empty parts are skipped. Each
				// name goes into the next column after the email, from column 11 on.
				String[] consultantNames = person.getConsultant().split(";");
				int consultantNr = 0;
				for (String consultantName : consultantNames) {
					String consultant = consultantName.trim();
					if (consultant.length() == 0)
						continue;
					try {
						sheet.getOrCreateCell(rowIndex, col++).setValue(consultant, false);
						// add a header cell the first time this many consultants occur
						if (consultantNr + 1 > extraConsultantColumns) {
							String title = "Betreuer " + (consultantNr + 1);
							sheet.getOrCreateCell(0, col-1).setValue(title, false);
							extraConsultantColumns++;
						}
					} catch (ExcelException e) {
						throw e;
					}
					consultantNr++;
				}

			}
			rowIndex++;
		}

		private File createAddressFile(String letterName, boolean createTestFile, ExcelVersion excelVersion) throws ExcelException {
			String fileName = (createTestFile ? "Test-" : "") + "Adress-Datei für Serienbrief '" + letterName + "'";
			File excelFile;
			try {
				// The current milliseconds and the version's file extension are appended, so
				// exports made at different milliseconds get different temp file names.
				excelFile = JdkFileBridge.toJdkPath(DefaultTempDirManager.getInstance().createTempFile(fileName + System.currentTimeMillis() + "." + excelVersion.getFileExtension()).getFilePath()).toFile();
				ExcelHandler.get().writeTo(workbook, JREExcelUtil.getFileURI(excelFile));
			} catch (IOException e) {
				// The IOException is rethrown as an ExcelException that names the temp directory
				// and the file name.
				throw new ExcelException(TextBlock.valueOf("Path: " + SarahPathes.getInstance().getTempDir() + ", File: " + fileName), e);
			}
			return excelFile;
		}
	}

}
