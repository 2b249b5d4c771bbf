/*
 * Builds counter bookings from legacy journal XML during an import and collects the ones that fail
 * validation, so the import can be stopped with one message that names them all. importBooking
 * turns each element into a booking through createBooking. When a booking is not valid, it adds it
 * to a single collector instance stored in the XMLRestoreContext under the counter-booking handler
 * key. run must come after those calls: it looks the collector up under the same key and, if one
 * is present, hands SummaRoot an IllegalUserActionException whose German text lists the owner of
 * each invalid booking.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.model.xml.ComplexIllegalIdentifiableImportContextKey;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.NoBookingRulesDataContainer;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.HashSet;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class LegacyJournalCounterBookingImportHandler {

    /**
     * Bookings that failed isValid during this import. Because this is a set, a booking equal to
     * one already held is listed only once.
     */
    private final Set<CounterBooking> invalidBookings = new HashSet<>();

    public static void run() {
        // The collector is looked up rather than created, so run reads the same instance that
        // importBooking filled and never registers one itself.
        final LegacyJournalCounterBookingImportHandler handler = (LegacyJournalCounterBookingImportHandler) XMLRestoreContext.getImportHandlerFor(
                ComplexIllegalIdentifiableImportContextKey.COUNTER_BOOKING_IMPORT_HANDLER);

        // In the shown code the collector is registered only when a booking turns out invalid, so
        // null means there is nothing to report and the import goes on.
        if (handler != null) {
            final UITextBlockGlobalBuilder text = UITextBlockGlobalBuilder.create();
            text.append(UIText.DE("Ihre Datenbank konnte nicht in den Example.Analytics Server importiert werden! "
                    + "Es gibt Unstimmigkeiten in den Konfigurationen von Buchungsregeln. "
                    + "Bitte kontaktieren Sie den Example.Support!"));
            // The message is followed by an empty line, and each owner below it starts after one
            // more line break.
            text.appendLine();
            handler.invalidBookings.forEach(b -> {
                text.appendLine();
                appendOwnerText(text, b);
            });
            // The exception is handed to SummaRoot instead of being thrown here, and only after
            // every owner has been appended.
            SummaRoot.throwDelayedDuringImport(new IllegalUserActionException(text.toUITextBlock()));
        }
    }

    /**
     * Returns the booking whether it is valid or not, so the caller keeps building the journal;
     * invalid bookings are only remembered for run. The collector is fetched, and created if
     * needed, only at that point.
     */
    static CounterBooking importBooking(LNElement legacyJournalCounterBooking, JournalCounterBookingHandler journalCBHandler) {
        final CounterBooking ret = createBooking(legacyJournalCounterBooking, journalCBHandler);
        if (!ret.isValid()) {
            getImportHandler().invalidBookings.add(ret);
        }
        return ret;
    }

    /**
     * Picks the booking shape from the position model type of the owner OID read from the element.
     * A general ledger owner gets a value holder wrapped in a folder handler whose data is a
     * NoBooking with a null container. A sub ledger owner gets a folder that receives the value
     * holder's periodic-balance data, while the value holder itself is set to NoBooking. Any other
     * owner gets a bare value holder built with both flags true.
     */
    private static CounterBooking createBooking(LNElement legacyJournalCounterBooking, JournalCounterBookingHandler journalCounterBookingHandler) {
        final CounterBooking result;
        final long counterBookingCBOOwnerOID = XMLUtil.getLong(legacyJournalCounterBooking, "ownerOID");
        final PositionModelType countbookingCBOOwnerPmt = JournalCounterBookingHandlerUtil.getPositionModelType(counterBookingCBOOwnerOID);

        if (countbookingCBOOwnerPmt == PositionModelType.General_Ledger) {
            final CounterBooking valueHolder = new ValueHolderCounterBookingConfigurationHandler(legacyJournalCounterBooking,
                    journalCounterBookingHandler.getJournal().getFinancialArea(),
                    journalCounterBookingHandler.getJournal().getTimeLevel(),
                    false,
                    false);
            result = new FolderCounterBookingConfigurationHandler(
                    valueHolder, new CounterBookingData.NoBooking((NoBookingRulesDataContainer) null));

        } else if (countbookingCBOOwnerPmt == PositionModelType.Sub_Ledger) {
            final ValueHolderCounterBookingConfigurationHandler valueHolder = new ValueHolderCounterBookingConfigurationHandler(legacyJournalCounterBooking,
                    journalCounterBookingHandler.getJournal().getFinancialArea(),
                    journalCounterBookingHandler.getJournal().getTimeLevel(),
                    false,
                    false);
            // This data is read before setDataWithoutRebook changes the value holder, so the
            // folder is given the data as it was loaded from the element.
            final CounterBookingData data = valueHolder.getData(CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE);
            valueHolder.setDataWithoutRebook(new CounterBookingData.NoBooking(new NoBookingRulesDataContainer(null)), valueHolder, true);

            result = new FolderCounterBookingConfigurationHandler(valueHolder, data);

        } else {
            result = new ValueHolderCounterBookingConfigurationHandler(legacyJournalCounterBooking,
                    journalCounterBookingHandler.getJournal().getFinancialArea(),
                    journalCounterBookingHandler.getJournal().getTimeLevel(),
                    true,
                    true);
        }
        return result;
    }

    /**
     * Gets or creates the collector in the restore context, so every invalid booking of one import
     * lands in the same set.
     */
    private static LegacyJournalCounterBookingImportHandler getImportHandler() {
        LegacyJournalCounterBookingImportHandler ret = (LegacyJournalCounterBookingImportHandler) XMLRestoreContext.getImportHandlerFor(
                ComplexIllegalIdentifiableImportContextKey.COUNTER_BOOKING_IMPORT_HANDLER);
        if (ret == null) {
            ret = new LegacyJournalCounterBookingImportHandler();
            XMLRestoreContext.putImportHandler(
                    ComplexIllegalIdentifiableImportContextKey.COUNTER_BOOKING_IMPORT_HANDLER, ret);
        }
        return ret;
    }

    // region text
    private static void appendAccountText(final @NotNull UITextBlockGlobalBuilder text,
                                   final CounterBooking counterBooking) {
        text.append(
                UIText.textDE("Konto '%1' (OID: '%2') im Journal '%3'-'%4'")
                        .param("%1", counterBooking.getOwner().getNameData())
                        .param("%2", counterBooking.getOwner().getObjectID())
                        .param("%3", counterBooking.getTimeLevel().getNameData())
                        .param("%4", counterBooking.getFinancialArea().getNameData())
                        .build());
    }

    private static void appendPositionText(@NotNull final UITextBlockGlobalBuilder text,
                                   final CounterBooking counterBooking) {

        text.append(
                UIText.textDE("Position '%1' (OID: '%2') im Journal '%3'-'%4'")
                        .param("%1", counterBooking.getOwner().getNameData())
                        .param("%2", counterBooking.getOwner().getObjectID())
                        .param("%3", counterBooking.getTimeLevel().getNameData())
                        .param("%4", counterBooking.getFinancialArea().getNameData())
                        .build());

    }

    /**
     * Account owners get the account wording and every other owner gets the position wording. Both
     * fill %1 to %4 with the owner name, owner object ID, time level name and financial area name.
     */
    private static void appendOwnerText(final UITextBlockGlobalBuilder text, final CounterBooking counterBooking) {
        if (counterBooking.getOwner() instanceof Account) {

            appendAccountText(text, counterBooking);
            return;
        }
        appendPositionText(text, counterBooking);
    }
    // endregion
}
