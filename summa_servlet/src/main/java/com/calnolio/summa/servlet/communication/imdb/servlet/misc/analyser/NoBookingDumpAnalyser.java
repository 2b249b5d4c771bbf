/*
 * Compares the no-booking markers in the live database with a snapshot serialized earlier. A
 * caller first writes a dump with createNoBookingDataDump and later calls
 * readAnalysisOfNoBookingDataDump to see what has appeared since. Both paths use
 * collectNoBookingEntries, which turns each NoBooking data value on a counter booking into a
 * NoBookingEntry. The comparison relies on the field-by-field equals of NoBookingEntry and reports
 * only entries that are new since the dump, not entries that have disappeared.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc.analyser;

import com.calnolio.lisa.report.ColumnValue;
import com.calnolio.lisa.report.ColumnValueHandler;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.automaticbooking.CounterBookingData;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

public class NoBookingDumpAnalyser {

    /**
     * Create a new {@link NoBookingEntry} report based on the entries of the current database and an
     * entries dump that is read from the given file name.
     * <p>
     * If no entries can be found, the report will contain a string indicating this.
     *
     * @param noBookingEntriesDumpFileName the file name for the entries dump
     *
     * @return the map containing the report
     *
     * @throws IllegalStateException if the entries dump can not be read
     */
    public Map<String, SimpleTableReport> readAnalysisOfNoBookingDataDump(String noBookingEntriesDumpFileName) {
        Map<String, SimpleTableReport> rval = new HashMap<>();
        // Everything in this try, including collecting current entries and filling the report, is
        // caught below, so any failure (missing file, rejected class, database error) surfaces as
        // the IllegalStateException.
        try (ObjectInputStream nameReader = new ObjectInputStream(
                new FileInputStream(
                        new File(noBookingEntriesDumpFileName)
                )
        )) {
            // The filter admits only ArrayList and NoBookingEntry and rejects every other class
            // with !*, so a dump holding any other type fails readObject and ends in the catch.
            nameReader.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
                    "java.util.ArrayList;" + NoBookingEntry.class.getName() + ";!*"));
            @SuppressWarnings("unchecked")
            List<NoBookingEntry> oldData = (List<NoBookingEntry>) nameReader.readObject();
            List<NoBookingEntry> newData = collectNoBookingEntries();

            ColumnValueHandler columnValue = new ColumnValueHandler();

            // removeAll compares all four fields and drops every copy of a matching entry, so dump
            // [A, B] and current [A, C, C] leave [C, C].
            newData.removeAll(oldData);

            for (NoBookingEntry newElementFound : newData) {
                addEntryColumns(columnValue, newElementFound);
            }

            SimpleTableReport onlyInCurrentDbReport = new SimpleTableReport();
            columnValue.fill(onlyInCurrentDbReport, true);

            // With no new entries the filled report has no rows, so it is replaced by a
            // placeholder table and the caller still gets a report under the key.
            if (onlyInCurrentDbReport.isEmptyRowList()) {
                onlyInCurrentDbReport = createEmptyReport();
            }

            rval.put("OnlyInCurrentDB", onlyInCurrentDbReport);
            return rval;
        } catch (Exception e) {
            throw new IllegalStateException("snh: unable to read the entries dump file " + noBookingEntriesDumpFileName);
        }
    }

    /**
     * Create a dump file for the current {@link NoBookingEntry} information.
     * <p>
     * The dump file is created or overwritten if it already exists.
     *
     * @param noBookingEntriesDumpFileName the file name for the entries dump
     *
     * @throws IllegalStateException if the entries dump can not be written
     */
    public void createNoBookingDataDump(String noBookingEntriesDumpFileName) {
        List<NoBookingEntry> noBookingEntries = collectNoBookingEntries();
        writeEntriesDump(noBookingEntries, noBookingEntriesDumpFileName);
    }

    /**
     * Builds a one-row table with Text.NIL as its left column and a single cell holding the German
     * no-results message.
     */
    private SimpleTableReport createEmptyReport() {
        SimpleTableReport report = new SimpleTableReport();
        report.addLeftColumn(Text.NIL);
        report.addRow().addValue("Keine Ergebnisse vorhanden");
        return report;
    }

    /**
     * Adds one row per entry; the order of these four columns (time level, financial area, owner
     * name, owner object ID) fixes the column order of the report.
     */
    private void addEntryColumns(ColumnValueHandler columnValue, NoBookingEntry entry) {
        List<ColumnValue> columns = new ArrayList<>();
        columns.add(new ColumnValue((byte) 1, new Data[]{Text.valueOf("Datenebene")}, "TimeLevelOID", "TimeLevelOID", false, entry.timeLevelName, Symbol.NIL, null, false));
        columns.add(new ColumnValue((byte) 1, new Data[]{Text.valueOf("Buchungskreis")}, "FinancialAreaOID", "FinancialAreaOID", false, entry.financialAreaName, Symbol.NIL, null, false));
        columns.add(new ColumnValue((byte) 1, new Data[]{Text.valueOf("Name des Besitzers")}, "OwnerName", "OwnerName", false, entry.ownerName, Symbol.NIL, null, false));
        columns.add(new ColumnValue((byte) 1, new Data[]{Text.valueOf("OID des Besitzers")}, "OwnerOID", "OwnerOID", false, entry.ownerObjectId, Symbol.NIL, null, false));
        columnValue.addColumnValues(columns.toArray(new ColumnValue[0]));
    }

    /**
     * Walks every time level from the model iterator, every journal of each level and every
     * counter booking of each journal. A booking yields one entry per NoBooking value in its data
     * map, all with identical fields, so two such values give two equal entries and a booking
     * without one gives none.
     */
    private List<NoBookingEntry> collectNoBookingEntries() {
        List<NoBookingEntry> noBookingEntries = new ArrayList<>();
        Iterator<TimeLevel> timeLevelIterator = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false);
        while (timeLevelIterator.hasNext()) {
            TimeLevel currentTimeLevel = timeLevelIterator.next();
            for (Journal journal : currentTimeLevel.getJournalList()) {
                journal.getJournalCounterBookingHandler().getAllCounterBookings()
                        .forEachRemaining(counterBooking -> {
                            List<NoBookingEntry> noBooking = counterBooking.getData().values().stream()
                                    .filter(counterBookingData -> counterBookingData instanceof CounterBookingData.NoBooking)
                                    .map(data -> new NoBookingEntry(currentTimeLevel.getNameAsString(), journal.getFinancialArea().getNameAsString(), counterBooking.getOwner().getObjectID(), counterBooking.getOwner().getNameAsString()))
                                    .collect(Collectors.toList());
                            noBookingEntries.addAll(noBooking);
                        });
            }
        }
        return noBookingEntries;
    }

    /**
     * An existing file is deleted and a missing one created empty; either way the FileOutputStream
     * below then opens the path and writes the list as one serialized object, replacing earlier
     * content.
     */
    private void writeEntriesDump(List<NoBookingEntry> noBookingEntries, String noBookingEntriesDumpFileName) {
        File file = new File(noBookingEntriesDumpFileName);
        try {
            if (!file.exists()) {
                file.createNewFile();
            } else {
                file.delete();
            }
        } catch (IOException e) {
            throw new IllegalStateException("snh");
        }

        try (ObjectOutputStream nameWriter = new ObjectOutputStream(
                new FileOutputStream(file)
                )
        ) {
            // Written as a single object to match the single readObject and the ArrayList cast on
            // reading; collectNoBookingEntries produces an ArrayList, which the read filter
            // admits.
            nameWriter.writeObject(noBookingEntries);
        } catch (Exception e) {
            throw new IllegalStateException("snh");
        }
    }

    /**
     * One no-booking marker as stored in the dump; its serialized form is what the dump holds, so
     * changing its fields affects whether earlier dumps still read back.
     */
    private static class NoBookingEntry implements Serializable {
        private final String timeLevelName;
        private final String financialAreaName;
        private final long ownerObjectId;
        private final String ownerName;

        private NoBookingEntry(String timeLevelName, String financialAreaName, long ownerObjectId, String ownerName) {
            this.timeLevelName = timeLevelName;
            this.financialAreaName = financialAreaName;
            this.ownerObjectId = ownerObjectId;
            this.ownerName = ownerName;
        }

        /**
         * Equality drives removeAll in the analysis; the three names are dereferenced directly, so
         * entries are expected to carry non-null names.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (object == null || getClass() != object.getClass()) return false;

            NoBookingEntry that = (NoBookingEntry) object;

            if (ownerObjectId != that.ownerObjectId) return false;
            if (!financialAreaName.equals(that.financialAreaName)) return false;
            if (!ownerName.equals(that.ownerName)) return false;
            return timeLevelName.equals(that.timeLevelName);
        }

        /**
         * Hashes the same four fields as equals; the long ID is folded by XOR of its high and low
         * halves, e.g. 4294967297 (2^32 + 1) gives 1 XOR 1 = 0.
         */
        @Override
        public int hashCode() {
            int result = timeLevelName.hashCode();
            result = 31 * result + financialAreaName.hashCode();
            result = 31 * result + (int) (ownerObjectId ^ (ownerObjectId >>> 32));
            result = 31 * result + ownerName.hashCode();
            return result;
        }
    }

}
