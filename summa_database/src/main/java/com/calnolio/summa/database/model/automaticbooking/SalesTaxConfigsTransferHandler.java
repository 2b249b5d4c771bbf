/*
 * Copies a chosen set of sales taxes from one source journal into each journal formed by pairing
 * every target time level with every target financial area. One factory wraps a single tax and one
 * target journal. The other resolves object IDs from a container, checks that each is positive or
 * non-empty and of the right type, and rejects a target that is exactly the source journal.
 * transfer() walks all time level × financial area pairs and reports progress to the session as it
 * goes. In each target journal it creates a copy of each tax or updates the one with the same
 * name, and it returns those taxes as an unmodifiable set.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.base.sugar.Checks;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.sarah.server.session.CalnoLioDatabaseUserSession;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTax;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTaxFacade;
import com.calnolio.summa.shared.container.SalesTaxConfigsContainer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Handles the transfer of sales tax configurations, i.e., it takes a set of sales tax objects to be copied into a set
 * of journals, where equally named sales taxes are either created as copies or updated.
 */
public final class SalesTaxConfigsTransferHandler
{
    /**
     * Shared key for every status message this handler sends, so the start, progress and end
     * updates all refer to the same entry.
     */
    private static final String statusKey = "KEY_SalesTaxConfigsTransfer";


    /**
     * Source journal; transfer() also uses it to recognise and skip the source among the target
     * combinations.
     */
    private final Journal journal;
    private final Set<SalesTax> salesTaxes;
    private final Set<TimeLevel> timeLevels;
    private final Set<FinancialArea> financialAreas;
    private final CalnoLioDatabaseUserSession session;


    /**
     * Creates a new instance for transferring just one sales tax from the source journal to the journal given by the
     * time level and financial area of the target journal.
     */
    @NotNull
    public static SalesTaxConfigsTransferHandler ofSingleTransfer(@NotNull SalesTax salesTax,
                                                                  @NotNull Journal sourceJournal,
                                                                  @NotNull Journal targetJournal,
                                                                  @NotNull CalnoLioDatabaseUserSession session)
    {
        // The target journal is split into its time level and financial area, so the single-tax
        // case goes through the same cross-product loop as the multi-tax case. If the target
        // equals the source, the loop skips it and transfer() returns an empty set.
        Set<SalesTax> salesTaxes = new HashSet<>(1);
        salesTaxes.add(salesTax);

        Set<TimeLevel> timeLevels = new HashSet<>(1);
        timeLevels.add(targetJournal.getTimeLevel());

        Set<FinancialArea> financialAreas = new HashSet<>(1);
        financialAreas.add(targetJournal.getFinancialArea());

        return new SalesTaxConfigsTransferHandler(sourceJournal, salesTaxes, timeLevels, financialAreas, session);
    }

    /**
     * Creates a new instance for transferring a range of sales tax objects to another range of journals/configurations.
     */
    @NotNull
    public static SalesTaxConfigsTransferHandler ofMultipleTransfer(@NotNull SalesTaxConfigsContainer container,
                                                                    @NotNull CalnoLioDatabaseUserSession session)
    {
        long sourceTimeLevelObjectID = container.getSourceTimeLevelObjectID();
        // Source IDs must be positive before they are resolved; a zero or negative ID fails here
        // with a message.
        Checks.checkArgument(sourceTimeLevelObjectID > 0L,
                "The source time level object ID must be greater than zero!");
        TimeLevel sourceTimeLevel = resolveTimeLevel(sourceTimeLevelObjectID);

        long sourceFinancialAreaObjectID = container.getSourceFinancialAreaObjectID();
        Checks.checkArgument(sourceFinancialAreaObjectID > 0L,
                "The source financial area object ID must be greater than zero!");
        FinancialArea sourceFinancialArea = resolveFinancialArea(sourceFinancialAreaObjectID);

        Set<Long> selectedSalesTaxObjectIDs = container.getSelectedSalesTaxObjectIDs();
        Checks.checkArgument(!selectedSalesTaxObjectIDs.isEmpty(), "Please choose at least one sales tax!");
        // Each ID is resolved and type-checked, so one wrong-type ID aborts the whole factory
        // before any copying starts.
        Set<SalesTax> selectedSalesTaxes = selectedSalesTaxObjectIDs.stream()
                .map(SalesTaxConfigsTransferHandler::resolveSalesTax)
                .collect(Collectors.toSet());

        Set<Long> selectedTimeLevelObjectIDs = container.getSelectedTimeLevelObjectIDs();
        Checks.checkArgument(!selectedTimeLevelObjectIDs.isEmpty(), "Please choose at least one target time level!");
        Set<TimeLevel> selectedTimeLevels = selectedTimeLevelObjectIDs.stream()
                .map(SalesTaxConfigsTransferHandler::resolveTimeLevel)
                .collect(Collectors.toSet());

        Set<Long> selectedFinancialAreaObjectIDs = container.getSelectedFinancialAreaObjectIDs();
        Checks.checkArgument(!selectedFinancialAreaObjectIDs.isEmpty(),
                "Please choose at least one target financial area!");
        Set<FinancialArea> selectedFinancialAreas = selectedFinancialAreaObjectIDs.stream()
                .map(SalesTaxConfigsTransferHandler::resolveFinancialArea)
                .collect(Collectors.toSet());

        // Rejects only the case where the single target time level and the single target financial
        // area both equal the source. For example, with source time level 5 and financial area 7,
        // targets {5} and {7} fail here. Targets {5, 6} and {7} pass, and the loop later skips
        // journal (5, 7).
        boolean sameTimeLevel = containsOnly(sourceTimeLevelObjectID, selectedTimeLevelObjectIDs);
        boolean sameFinancialArea = containsOnly(sourceFinancialAreaObjectID, selectedFinancialAreaObjectIDs);
        Checks.checkArgument(!sameTimeLevel || !sameFinancialArea,
                "The Selected source journal is the same as the target journal!");

        // The source journal is looked up from its time level and financial area; the handler
        // never stores those two source values.
        Journal journal = sourceTimeLevel.getJournal(sourceFinancialArea);
        return new SalesTaxConfigsTransferHandler(journal, selectedSalesTaxes, selectedTimeLevels,
                selectedFinancialAreas, session);
    }

    private SalesTaxConfigsTransferHandler(Journal journal,
                                           Set<SalesTax> salesTaxes,
                                           Set<TimeLevel> timeLevels,
                                           Set<FinancialArea> financialAreas,
                                           CalnoLioDatabaseUserSession session)
    {
        this.session = session;
        this.salesTaxes = salesTaxes;
        this.timeLevels = timeLevels;
        this.financialAreas = financialAreas;
        this.journal = journal;
    }

    @NotNull
    public Set<SalesTax> transfer()
    {
        // Opening status message for the whole run; the closing one at the end uses a different
        // status byte.
        session.statusChanged(new Status(statusKey, (Data) UIText.DE("Starte Kopieren der Umsatz-/Vorsteuerkonfigurationen..."), (byte) 3));

        SalesTaxFacade salesTaxFacade = SummaRoot.current().getSalesTaxFacade();

        Set<SalesTax> copiedSalesTaxes = new HashSet<>();

        // Counts every pair, including the source journal that gets skipped. For example, 2 time
        // levels and 3 areas give 6, and progress still runs from 1 to 6.
        int totalCount = financialAreas.size() * timeLevels.size();
        int count = 0;
        for (TimeLevel currentTimeLevel : timeLevels)
        {
            for (FinancialArea currentFinancialArea : financialAreas)
            {
                Journal currentJournal = currentTimeLevel.getJournal(currentFinancialArea);

                // The counter is raised and reported before the source check, so a skipped journal
                // still advances the progress and the numbers stay without gaps.
                count++;
                reportProgress(count, totalCount);

                if (journal.equals(currentJournal))
                {
                    // Nothing is transferred from the source journal to itself.

                    continue;
                }

                for (SalesTax sourceSalesTax : salesTaxes)
                {
                    // First, check if there is already a sales tax in the current journal which is equal to the current
                    // one (both have the same name) and get it, if yes, otherwise null is returned:

                    SalesTax salesTax = salesTaxFacade.getEqualSalesTaxByName(sourceSalesTax, currentJournal);
                    if (salesTax == null)
                    {
                        // There is no sales tax in the current journal: just create one by copying the current sales tax:
                        salesTax = sourceSalesTax.createCopy(currentJournal);
                    }
                    else
                    {
                        // There is a sales tax already: just update it with values from the current one:
                        salesTax.updateBy(sourceSalesTax);
                    }
                    // Collected in a HashSet, so membership follows SalesTax equality.
                    copiedSalesTaxes.add(salesTax);
                }
            }
        }

        session.statusChanged(new Status(statusKey, (Data) UIText.DE("Kopieren der Umsatz-/Vorsteuerkonfigurationen abgeschlossen"), (byte) 2));

        // Callers get a read-only view of the created or updated taxes.
        return Collections.unmodifiableSet(copiedSalesTaxes);
    }

    private void reportProgress(int currentNumber, int totalNumber)
    {
        // %1 and %2 are replaced with the current journal number and the total from transfer().
        session.statusChanged(new Status(statusKey,
                UIText.textDE("Die Umsatz-/Vorsteuerkonfigurationen werden in alle Ziel-Journale kopiert "
                + "(Journal %1 von %2)...")
                .param("%1", currentNumber)
                .param("%2", totalNumber).build(), (byte) 3));
    }

    /**
     * True only when the set holds exactly the given ID. Both an empty set and a set with two or
     * more IDs give false.
     */
    private static boolean containsOnly(long objectID, Set<Long> objectIDs)
    {
        if (objectIDs.size() > 1)
        {
            // Cannot be only one ID, since the set contains more elements:

            return false;
        }

        // The set holds at most one element here: check whether it is the given objectID:
        for (Long currentID : objectIDs)
        {
            // The Long is unboxed, so this compares values, not references; the loop returns on
            // its first and only element.
            return currentID == objectID;
        }
        return false;
    }

    /**
     * An ID of the wrong type fails the argument check, and the message names the object ID. The
     * sibling resolvers follow the same pattern.
     */
    private static TimeLevel resolveTimeLevel(long objectID)
    {
        Identifiable identifiable = IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
        Checks.checkArgument(identifiable instanceof TimeLevel,
                "Only time level objectID's allowed [current OID = " + objectID + "]!");
        return (TimeLevel) identifiable;
    }

    private static FinancialArea resolveFinancialArea(long objectID)
    {
        Identifiable identifiable = IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
        Checks.checkArgument(identifiable instanceof FinancialArea,
                "Only financial area objectID's allowed [current OID = " + objectID + "]!");
        return (FinancialArea) identifiable;
    }

    private static SalesTax resolveSalesTax(long objectID)
    {
        Identifiable identifiable = IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectID);
        Checks.checkArgument(identifiable instanceof SalesTax,
                "Only sales tax objectID's allowed [current OID = " + objectID + "]!");
        return (SalesTax) identifiable;
    }
}
