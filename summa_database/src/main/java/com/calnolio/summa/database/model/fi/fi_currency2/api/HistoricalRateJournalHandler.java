/*
 * Persistent journal element that groups historical-rate business events. It can be copied into
 * another journal, refreshed from a group, exported to XML and turned into a booked-values
 * provider.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.api;

import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.report.JournalElement;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateBE;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.rql.TranslationAtHistoricalRateRQLCapable;
import com.calnolio.summa.shared.fi.fi_currency2.HistoricalRateJournalHandlerType;

import java.util.Set;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.Persistent;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Container element for historical rate business events.
 */
@Persistent
public interface HistoricalRateJournalHandler extends JournalElement, TranslationAtHistoricalRateRQLCapable {

    /**
     * The entry update handler may be null, while the journal and the folder carry no nullness
     * annotation.
     */
    HistoricalRateJournalHandler createCopy(Journal pJournal, JournalFolder pFolder, @Nullable EntryUpdateHandler pEntryUpdateHandler);

    void updateHistoricalRateBEs(boolean pIsSynchronizeWithCopy, MasterCapable pBEGroup);

    // *************************** get methods *********************************
    @NotNull Set<PersistentHistoricalRateBE> getAllHistoricalRateBEs();


    HistoricalRateBookedValuesProvider createHistoricalRateBookedValuesProvider();

    HistoricalRateJournalHandlerType getHistoricalRateJournalHandlerType();

    /**
     * The caller chooses the export element name, which must not be null, and always receives a
     * non-null element.
     */
    @NotNull LNElement getXMLElement(@NotNull String pDequalifiedExportElementName);

    /**
     * The default fixes the name data type to Name.TYPE; implementors override it to use another
     * type.
     */
    default NameData.NameDataType getNameDataType() {
        return Name.TYPE;
    }

}
