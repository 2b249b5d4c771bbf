package com.calnolio.summa.servlet.communication.imdb.servlet.misc.analyser;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.report.ColumnValue;
import com.calnolio.lisa.report.ColumnValueHandler;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.modelutil.BusinessEventManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;

/**
 * A class that is responsible for detecting data loss or data disruption
 * by analysing and comparing information from an entries dump model that contains
 * the number of Entries associated with each BusinessEvent (oid) with
 * information from the current database.
 * To create an entries dump use {@link com.calnolio.summa.servlet.communication.imdb.servlet.misc.analyser.BookingEntriesDumpAnalyser#createBookingEntriesDump(String fileName)} method.
 * To read an entries dump file and analyse it with the current database contents
 * use {@link com.calnolio.summa.servlet.communication.imdb.servlet.misc.analyser.BookingEntriesDumpAnalyser#readAnalysisOfBookingEntriesDumpCreated(String fileName)} method.
 */
public class BookingEntriesDumpAnalyser
{
    /**
     * Compares the data, in an entries dump file, with the data in the current database and
     * returns an object that contains information about the:
     * <li>records that exist only in the entries dump file
     * <li>records that exist only in the current database
     * <li>records where there is a difference in the count of their entries.
     *
     * @param fileName The file that contains the dump.
     * @return a container for the analysis. It contains three tables
     * with information about the dump and the current database:
     * <li> The first table contains all the records that the dump holds, but not the current database.
     * <li> The second table contains all the records that the current database holds,
     * but not the dump.
     * <li> The third table contains all the records that exist in both the current database and
     * the dump, plus information about the differences in the number of their entries.
     */
    public Map<String, SimpleTableReport> readAnalysisOfBookingEntriesDumpCreated(String fileName)
    {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(fileName))))
        {
            Map<Long, Integer> readEntryCountPerBusinessEvent = (Map<Long, Integer>)in.readObject();
            Map<Long, Integer> currentDbOidLoadMap = collectCurrentEntryCounts();
            return compareDumpWithDatabase(readEntryCountPerBusinessEvent, currentDbOidLoadMap);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("snh: unable to read the entries dump file " + fileName);
        }
    }

    private Map<String, SimpleTableReport> compareDumpWithDatabase(
            Map<Long, Integer> dumpEntryCountPerBusinessEvent, Map<Long, Integer> currentDbOidLoadMap)
    {
        Map<String, SimpleTableReport> resultsMap = new HashMap<>();
        ColumnValueHandler warningMessages = new ColumnValueHandler();
        ColumnValueHandler readOidsWarningMessages = new ColumnValueHandler();
        long readEntriesCount = 0L;
        for(Map.Entry<Long, Integer> readBeOidLoad : dumpEntryCountPerBusinessEvent.entrySet())
        {
            Long businessEventOid = readBeOidLoad.getKey();
            Integer beLoadCount = readBeOidLoad.getValue();
            readEntriesCount += beLoadCount;
            try
            {
                BusinessEvent businessEvent = (BusinessEvent)IdentifiableManager.current().getIdentifiable(businessEventOid);
                int currentDbEntryCount = IteratorUtil.getIterationCount(EntryManager.getEntriesIncludingNoBookings(businessEvent));
                if(currentDbEntryCount != beLoadCount)
                {
                    addCountDifferenceColumns(warningMessages, businessEventOid, currentDbEntryCount, beLoadCount);
                }
            }
            catch (IdentifiableNotFoundException e)
            {
                addDumpOnlyColumns(readOidsWarningMessages, businessEventOid, beLoadCount);
            }
            currentDbOidLoadMap.remove(businessEventOid);
        }
        System.out.println("All read entries: " + readEntriesCount);
        SimpleTableReport warningsSimpleTableReport = new SimpleTableReport();
        warningMessages.fill(warningsSimpleTableReport, true);
        SimpleTableReport readOidsWarningSimpleTableReport = new SimpleTableReport();
        readOidsWarningMessages.fill(readOidsWarningSimpleTableReport, true);

        Map<Long, Integer> currentDbOidLoadMapCopy = currentDbOidLoadMap;
        SimpleTableReport currentDbOidLoadReport = buildDumpReport(currentDbOidLoadMapCopy);

        SimpleTableReport readOnlyReport = readOidsWarningSimpleTableReport;
        if(readOnlyReport.isEmptyRowList())
        {
            readOnlyReport = createEmptyReport();
        }
        resultsMap.put("OnlyInDump", readOnlyReport);
        SimpleTableReport diffReport = warningsSimpleTableReport;
        if(diffReport.isEmptyRowList())
        {
            diffReport = createEmptyReport();
        }
        resultsMap.put("DiffReport", diffReport);
        SimpleTableReport onlyInCurrent = currentDbOidLoadReport;
        if(onlyInCurrent.isEmptyRowList())
        {
            onlyInCurrent = createEmptyReport();
        }
        resultsMap.put("OnlyInCurrentDB", onlyInCurrent);
        return resultsMap;
    }

    private SimpleTableReport buildDumpReport(Map<Long, Integer> dumpEntryCountPerBusinessEvent)
    {
        ColumnValueHandler handler = new ColumnValueHandler();
        for(Map.Entry<Long, Integer> readBeOidLoad : dumpEntryCountPerBusinessEvent.entrySet())
        {
            Long businessEventOid = readBeOidLoad.getKey();
            Integer dumpEntryCount = readBeOidLoad.getValue();
            addDumpOnlyColumns(handler, businessEventOid, dumpEntryCount);
        }

        SimpleTableReport dumpReport = new SimpleTableReport();
        handler.fill(dumpReport, true);
        return dumpReport;
    }

    /**
     * Creates an entries count Dump and stores it in the specified fileName as a file. To read a file created
     * by this method use {@link com.calnolio.summa.servlet.communication.imdb.servlet.misc.analyser.BookingEntriesDumpAnalyser#readAnalysisOfBookingEntriesDumpCreated(String fileName)}.
     *
     * @param fileName The file name to store the dump.
     */
    public void createBookingEntriesDump(String fileName)
    {
        Map<Long, Integer> entryCountPerBusinessEvent = collectCurrentEntryCounts();
        File file = new File(fileName);
        try
        {
            if(!file.exists())
            {
                file.createNewFile();
            }
            else
            {
                file.delete();
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("snh");
        }
        try (ObjectOutputStream in = new ObjectOutputStream(new FileOutputStream(file)))
        {
            in.writeObject(entryCountPerBusinessEvent);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("snh");
        }
    }

    private SimpleTableReport createEmptyReport()
    {
        SimpleTableReport report = new SimpleTableReport();
        report.addLeftColumn(Text.NIL);
        report.addRow().addValue("Keine Ergebnisse vorhanden");
        return report;
    }

    private void addCountDifferenceColumns(ColumnValueHandler warningsHandler,
            long businessEventOid, int currentDbEntryCount, int beLoadCount)
    {
        List<ColumnValue> values = new ArrayList<>();
        values.add(new ColumnValue((byte)1, new Data[]{Text.valueOf("OID des Geschäftsvorfalls")},
                "OIDColumn", "OIDColumn", false, businessEventOid, Symbol.NIL, null, false));
        values.add(new ColumnValue((byte)1, new Data[]{Text.valueOf("Anzahl der Einträge in der aktuellen Datenbank")},
                "CurrentEntryCount", "CurrentEntryCount", false, currentDbEntryCount, Symbol.NIL, null, false));
        values.add(new ColumnValue((byte)1, new Data[]{Text.valueOf("Anzahl der Einträge aus der Dump Datei")},
                "Read Entry Count", "Read Entry Count", false, beLoadCount, Symbol.NIL, null, false));
        warningsHandler.addColumnValues(values.toArray(new ColumnValue[values.size()]));
    }

    private void addDumpOnlyColumns(ColumnValueHandler warningsHandler, long businessEventOid, int beEntryCount)
    {
        List<ColumnValue> values = new ArrayList<>();
        values.add(new ColumnValue((byte)1, new Data[]{Text.valueOf("OID des Geschäftsvorfalls")},
                "OIDColumn", "OIDColumn", false, businessEventOid, Symbol.NIL, null, false));
        values.add(new ColumnValue((byte)1, new Data[]{Text.valueOf("Anzahl der Einträge aus der Dump Datei")},
                "Read Entry Count", "Read Entry Count", false, beEntryCount, Symbol.NIL, null, false));
        warningsHandler.addColumnValues(values.toArray(new ColumnValue[values.size()]));
    }

    private Map<Long, Integer> collectCurrentEntryCounts()
    {
        Map<Long, Integer> dbOidLoadMap = new HashMap<>();
        Iterator iter = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false);
        while(iter.hasNext())
        {
            TimeLevel tl = (TimeLevel)iter.next();
            for(Journal j : (List<Journal>)(List)tl.getJournalList())
            {
                Iterator businessEvents = BusinessEventManager.getBusinessEvents(
                        j.getTimeLevel(), j.getFinancialArea());
                while(businessEvents.hasNext())
                {
                    BusinessEvent be = (BusinessEvent)businessEvents.next();
                    int entryCount = IteratorUtil.getIterationCount(EntryManager.getEntriesIncludingNoBookings(be));
                    dbOidLoadMap.put(be.getObjectID(), entryCount);
                }
            }
        }
        return dbOidLoadMap;
    }
}
