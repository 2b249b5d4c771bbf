package com.calnolio.summa.database.modelutil;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.DefaultXMLSequence;
import com.calnolio.sarah.server.model.xml.IllegalIdentifiableImportContextKey;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.server.model.xml.XMLSequence;
import com.calnolio.sarah.server.threading.SarahRequestThreadPool;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.automaticbooking.LegacyJournalCounterBookingImportHandler;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.JournalIterator;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger.ConsolidationSaldoSwitchImportHandler;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.IllegalDefaultBEDebitCreditBlockDifferencesImportHandler;
import com.calnolio.summa.database.model.businessevent.listener.ValueDependentBEHandler;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.modelutil.legacy.IllegalIdentifiableImportHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import ln.xml.LNElement;
import ln.xml.XMLReader;
import ln.xml.XMLUtil;

/**
 * Stores value date dependent data (Journals) from all time levels and coordinates account balance imports of all time
 * levels.
 */
public class JournalXMLSupport extends DefaultXMLSequence {
    
    /**
     * Version ID of this XML support module.
     */
    public static final double VERSION_ID = 1.6;
    
    /**
     * Returns the {@code XMLImportFinalizer} of this {@code JournalXMLSupport} in the current thread-local context.
     * The {@code XMLImportFinalizer} will be available only during a global {@code XMLImport} session.
     * @return The current {@code XMLImportFinalizer}
     */
    public static XMLImportFinalizer currentFinalizer() {
        // Uses the same FINALIZER_NAME as the finalizer created in doExecuteRestore, so this
        // lookup finds that restore's instance.
        return XMLImportFinalizer.current(FINALIZER_NAME);
    }
    
    /**
     * Creates a new {@code JournalXMLSupport}.
     * @param fileBaseName The file base name to use
     */
    public JournalXMLSupport(String fileBaseName) {
        // The name "Journal" identifies this sequence. The file names come from fileBaseName.
        super("Journal");
        this.fileBaseName = fileBaseName;
    }
    
    /**
     * Writes the Journal list file first, then one file per Journal. Restore reads the list file
     * first to create the Journals before any per-Journal file is opened.
     */
    @Override
    protected boolean doExecuteBackup(BackupContext context, BackupFile file) throws IOException {
        writeJournals(file);
        // Tasks cannot throw a checked exception, so each task returns its IOException or null. A
        // later failure overwrites an earlier one, so only one exception is rethrown.
        AtomicReference<IOException> ioe = new AtomicReference<>();
        Iterator<Journal> allJournals = JournalIterator.getAllJournalsIterator(true);
        List<Supplier<IOException>> fileWriters = new ArrayList<>();
        while (allJournals.hasNext()) {
            Journal journal = allJournals.next();
            // Each task captures its own Journal, so the tasks can be run in any order.
            fileWriters.add(() -> {
                try {
                    writeJournal(journal, file);
                } catch (IOException e) {
                    return e;
                }
                return null;
            });
        }
        try {
            SarahRequestThreadPool.getInstance().executeTasks(fileWriters, e -> {
                if (e != null) {
                    ioe.set(e);
                }
            }, 1);
            // Checked only after executeTasks returns, so a failure surfaces once all tasks have
            // been handed back.
            if (ioe.get() != null) {
                throw ioe.get();
            }
        } catch (IOException e) {
            throw passThrough(e);
        }
        return true;
    }
    
    /**
     * Writes the list of Journals for import of Journal data.
     * 
     * @param backupFile The backup file where to write the data to.
     * @throws IOException if an I/O error occurs
     */
    private void writeJournals(BackupFile backupFile) throws IOException {
        // This file name must match the one readTimeLevelRestorers opens during restore.
        XMLFileWriter xmlWriter = backupFile.getXMLFileWriter(fileBaseName);
        try {
            // Written as text and read back with Double.parseDouble, for example "1.6" becomes
            // 1.6.
            xmlWriter.setVersionID(String.valueOf(VERSION_ID));
            // write filecontent element ("Journals")
            LNElement journalListElement = new LNElement("Journals", true);
            xmlWriter.getLNRootElement().addChild(journalListElement);
            Iterator<Journal> journalIT = JournalIterator.getAllJournalsIterator(true);
            while (journalIT.hasNext()) {
                journalListElement.addChild(journalIT.next().getXMLElement("Journal"));
            }
            journalListElement.endWriting();
        } finally {
            // Closed in finally so the file is released even if building an element throws.
            xmlWriter.close();
        }
    }
    
    /**
     * Writes one {@link Journal} and all BusinessEvents to an XML File. The name of the file is: fileBaseName + "_" +
     * [journal-OID].
     * 
     * @param journal The Journal to write.
     * @param backupFile The backup file where to write the data to.
     * @throws IOException passed through
     */
    private void writeJournal(Journal journal, BackupFile backupFile) throws IOException {
        // For example, base "Journal" and OID 42 give "Journal_42". TimeLevelRestorer builds the
        // same name when restoring, so both must change together.
        XMLFileWriter xmlWriter = backupFile.getXMLFileWriter(fileBaseName + "_" + journal.getObjectID());
        try {
            xmlWriter.setVersionID(String.valueOf(VERSION_ID));
            // JournalRestorer skips the "RootLevel" tag when reading. The section tags below are
            // what it dispatches on.
            LNElement summaElement = new LNElement("RootLevel", true);
            xmlWriter.getLNRootElement().addChild(summaElement);
            writeJournalElements(journal, summaElement);
            summaElement.endWriting();
        } finally {
            xmlWriter.close();
        }
    }
    
    /**
     * Writes the counter booking handler, the exported BusinessEvents and the folder handler of a Journal.
     * 
     * @param journal The Journal to write.
     * @param journalElement The element to add the data to.
     */
    private void writeJournalElements(Journal journal, LNElement journalElement) {
        // JournalCounterBookingHandlers
        LNElement journalCounterBookingHandlersElement = new LNElement("JournalCounterBookingHandlers", true);
        journalElement.addChild(journalCounterBookingHandlersElement);
        journalCounterBookingHandlersElement
                .addChild(journal.getJournalCounterBookingHandler().getXMLElement("JournalCounterBookingHandler"));
        journalCounterBookingHandlersElement.endWriting();
        
        // BusinessEvents
        LNElement businessEventsElement = new LNElement("BusinessEvents", true);
        // On restore the BusinessEvents loop only stops at a "JournalFolderHandlers" tag, so that
        // section must directly follow this one.
        journalElement.addChild(businessEventsElement);
        Iterator<BusinessEvent> businessEvent = journal.getBusinessEvents();
        while (businessEvent.hasNext()) {
            BusinessEvent be = businessEvent.next();
            // Only exported BusinessEvents are written. Anything skipped here is absent after
            // restore.
            if (be.shouldBeExported())
                businessEventsElement.addChild(be.getXMLElement());
        }
        businessEventsElement.endWriting();
        
        // JournalFolderHandlers
        LNElement journalFolderHandlersElement = new LNElement("JournalFolderHandlers", true);
        journalElement.addChild(journalFolderHandlersElement);
        journalFolderHandlersElement.addChild(journal.getJournalFolderHandler().getXMLElement());
        journalFolderHandlersElement.endWriting();
    }
    
    
    /**
     * Called repeatedly until it returns true. The first call only reads the Journal list. Each
     * later call advances the first TimeLevel by one Journal, or finishes a TimeLevel that has
     * none left.
     */
    @Override
    protected boolean doExecuteRestore(RestoreContext context, RestoreFile restoreFile) throws IOException {
        // Kept across calls so every step registers with one finalizer.
        if (importFinalizer == null)
            importFinalizer = new XMLImportFinalizer(FINALIZER_NAME);
        try {
            // A null restorer list marks the first call. The list must be built before any
            // per-Journal file is read.
            if (timeLevelRestorers == null) {
                // first call to this method: read basic Journal properties XML file
                timeLevelRestorers = readTimeLevelRestorers(restoreFile);
                return false;
            }
        } catch (IOException e) {
            throw passThrough(e);
        }
        
        // TimeLevels are handled strictly one after another. The head is dropped only once it
        // reports that all of its Journals are restored.
        if (timeLevelRestorers.get(0).restoreNext(restoreFile)) {
            timeLevelRestorers.remove(0);
        } else {
            return false;
        }
        boolean restoredAll = timeLevelRestorers.isEmpty();
        // These steps run once, after every TimeLevel is restored. The finalizers run after the
        // legacy and illegal-identifiable handlers and before the debit/credit block handler.
        if (restoredAll) {
            ConsolidationSaldoSwitchImportHandler.calculateForXMLImport();
            LegacyJournalCounterBookingImportHandler.run();

            IllegalIdentifiableImportHandler.getFromContextAndRun(
                    IllegalIdentifiableImportContextKey.DEFAULT_BUSINESS_EVENT);
            importFinalizer.executeAllFinalizer();
            IllegalDefaultBEDebitCreditBlockDifferencesImportHandler.run();
        }
        return restoredAll;
    }
    
    /**
     * Reads the {@code TimeLevel}s from file and initialises a list of {@code TimeLevelRestorer}. This method must be
     * done first before any other restore operation of this XML support.
     * 
     * @param restoreFile the {@code RestoreFile} where the XML data is stored
     * @throws IOException passed through
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private List<TimeLevelRestorer> readTimeLevelRestorers(RestoreFile restoreFile) throws IOException {
        XMLReader reader = restoreFile.getXMLFileReader(fileBaseName).getReader();
        
        // The first element carries the versionID attribute. It is stored before any Journal is
        // created from the list.
        double versionID = Double.parseDouble(XMLUtil.getString(reader.getNext(), "versionID"));
        SummaRoot.current().getTimeLevelModel().setImportedJournalVersionID(versionID);
        
        // Every Journal listed here is created now, before the restorers below are built.
        // TimeLevelRestorer reads getJournalList in its constructor, so this order must hold.
        for (LNElement element : (List<LNElement>) (List) reader.getCompleteNext().getChildren("Journal")) {
            long timeLevelOID = XMLUtil.getLong(element, "timeLevelOID");
            TimeLevel tl = (TimeLevel) IdentifiableManager.current()
                    .getIdentifiableThrowRuntimeException(timeLevelOID);
            tl.createJournal(element); // TODO maybe move to TimeLevelRestorer
        }
        List<TimeLevelRestorer> list = new ArrayList<>();
        // One restorer is built per TimeLevel, including levels without Journals. Those finish on
        // their first restoreNext call.
        for (Iterator<TimeLevel> i = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false); i.hasNext();) {
            TimeLevel tl = i.next();
            list.add(new TimeLevelRestorer(tl, fileBaseName));
        }
        return list;
    }
    
    private final String fileBaseName;
    
    private List<TimeLevelRestorer> timeLevelRestorers = null;
    
    private XMLImportFinalizer importFinalizer = null;
    
    private static final String FINALIZER_NAME = "JournalXMLSupportFinalizer";
    
    /**
     * Returns the given exception unchanged so it can be rethrown with throw.
     */
    private static IOException passThrough(IOException e) {
        return e;
    }
    
    /**
     * Manages the XML import of all {@code Journal}s of one {@code TimeLevel} and stores the collected account value
     * updates when all of them are restored.
     */
    private static final class TimeLevelRestorer {
        
        private final TimeLevel timeLevel;
        
        private final List<JournalRestorer> journalRestorers = new ArrayList<>();
        
        private final AccountValueStoringEngine.XMLHandler xmlHandler;
        
        /**
         * Captures the Journal list now. Journals added to the TimeLevel later are not restored by
         * this instance.
         */
        private TimeLevelRestorer(TimeLevel timeLevel, String fileName) {
            this.timeLevel = timeLevel;
            this.xmlHandler = AccountValueStoringEngine.createXMLHandler(timeLevel);
            for (Journal j : timeLevel.getJournalList()) {
                journalRestorers.add(new JournalRestorer(j, fileName + "_" + j.getObjectID()));
            }
        }
        
        /**
         * @param restoreFile the {@code RestoreFile} with the journal data
         * @return {@code true} if this restorer has restored all assigned journals, else {@code false}.
         * @throws IOException passed through
         */
        private boolean restoreNext(RestoreFile restoreFile) throws IOException {
            // The counter is reset on every call, so it counts entries of the current Journal
            // only.
            xmlHandler.resetEntryCounter();
            // With no Journals left, this restorer finishes at once and reports done.
            if (journalRestorers.isEmpty()) {
                finishRestore();
                return true;
            }
            // Journals are taken from the end, so they are restored in reverse getJournalList
            // order.
            JournalRestorer jr = journalRestorers.remove(journalRestorers.size() - 1);
            jr.restoreJournal(restoreFile, xmlHandler);
            // Finishes on the same call that restored the last Journal, rather than needing an
            // extra call.
            boolean readyToFinish = journalRestorers.isEmpty();
            if (readyToFinish) {
                finishRestore();
            }
            return readyToFinish;
        }
        
        /**
         * {@link #timeLevel} is fully initialised: finalise initialisation.
         */
        private void finishRestore() {
            storePendingAVUpdates();
            ValueDependentBEHandler handler = SummaRoot.current().getTimeLevelModel().getValueDependentBEHandler();
            for (Journal journal : timeLevel.getJournalList()) {
                handler.checkState(journal);
            }
        }
        
        private void storePendingAVUpdates() {
            // Skips the store call when nothing was collected.
            if (xmlHandler.getAVUpdateCount() == 0) {
                return; // no pending updates
            }
            xmlHandler.storeAVUpdates();
        }
        
        private static IOException passThrough(IOException e) {
            return e;
        }
    }
    
    /**
     * Sequentially executes the restore of all {@code BusinessEvents} of a {@code Journal}. It also handles importing
     * {@code JournalFolder} structures (used in Report folder structure) and {@code JournalCounterBookingHandler}s.
     */
    private static final class JournalRestorer {
        
        private final Journal journal;
        
        private final String fileName;
        
        private XMLReader reader;
        
        private JournalRestorer(Journal journal, String fileName) {
            this.journal = journal;
            this.fileName = fileName;
        }
        
        /**
         * Sequentially executes the restore of BusinessEvents of one Journal from file <code>fileName</code> of backup
         * file <code>restoreFile</code>. Also handles importing {@code JournalFolder} structures (used in Report folder
         * structure) and {@code JournalCounterBookingHandler}s.
         * 
         * @param restoreFile the RestoreFile where the XML data is contained
         * @param xmlHandler the {@code AccountValueStoringEngine.XMLHandler} which stores account values
         * @throws IOException passed through
         */
        private void restoreJournal(RestoreFile restoreFile, AccountValueStoringEngine.XMLHandler xmlHandler)
                throws IOException {
            // The reader is opened and past its root element only once per restorer.
            if (reader == null) {
                reader = restoreFile.getXMLFileReader(fileName).getReader();
                reader.getNext(); // ignore root element
            }
            
            try {
                // A missing identifiable while reading content is raised as its runtime exception.
                // An exception from opening the file is rethrown unchanged.
                readJournalContent(xmlHandler);
            } catch (IdentifiableNotFoundException e) {
                throw e.getRuntimeException();
            }
        }
        
        
        /**
         * Reads the rest of the file and initialises the contents of the journal.
         * 
         * @throws IdentifiableNotFoundException passed through
         */
        private void readJournalContent(AccountValueStoringEngine.XMLHandler xmlHandler)
                throws IdentifiableNotFoundException {
            while (reader.hasMore()) {
                if (reader.peekNextTagIs("RootLevel")) {
                    reader.getNext();
                } else if (reader.peekNextTagIs("BusinessEvents")) {
                    reader.getNext();
                    
                    // Every element up to "JournalFolderHandlers" is treated as a BusinessEvent.
                    while (!reader.peekNextTagIs("JournalFolderHandlers")) {
                        journal.initBusinessEvent(reader.getCompleteNext(), xmlHandler);
                    }
                } else if (reader.peekNextTagIs("JournalCounterBookingHandlers")) {
                    reader.getNext();
                    while (reader.peekNextTagIs("JournalCounterBookingHandler")) {
                        journal.initCounterBookingHandler(reader.getCompleteNext());
                    }
                } else if (reader.peekNextTagIs("JournalFolderHandlers")) {
                    reader.getNext();
                    while (reader.peekNextTagIs("JournalFolderHandler")) {
                        journal.getJournalFolderHandler().initByXMLElement(reader.getCompleteNext());
                    }
                } else if (reader.peekNextTagIs("Reports")) {
                    reader.getNext();
                    // "Report" elements go to the same folder handler init as
                    // "JournalFolderHandler" elements.
                    while (reader.peekNextTagIs("Report")) {
                        journal.getJournalFolderHandler().initByXMLElement(reader.getCompleteNext());
                    }
                } else {
                    throw new IllegalStateException(
                            "Unknown tag found: " + reader.peek().getName());
                }
            }
        }
        
        private static IdentifiableNotFoundException passThrough(IdentifiableNotFoundException e) {
            return e;
        }
    }
    
}
