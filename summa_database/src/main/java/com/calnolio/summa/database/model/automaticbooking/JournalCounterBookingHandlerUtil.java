package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.JournalIterator;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UITextBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Static helpers around the {@link JournalCounterBookingHandler}s of the journals.
 */
public final class JournalCounterBookingHandlerUtil {

    private JournalCounterBookingHandlerUtil() {
    }

    /**
     * The value type whose rule applies to the owner: the one of its account type, or
     * SALDO_PERIODIC_UPDATE for owners without account type (folders, whose rules hold the
     * balance rule in their value holder and the delta rule in the folder part).
     */
    @NotNull
    public static CounterBookingContainerValueType getContainerValueType(@NotNull CounterBookingOwner owner) {
        CounterBookingContainerValueType type = AccountUtil.getCorrespondingCounterBookingContainerValueType(owner);
        return type != null ? type : CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE;
    }

    @NotNull
    public static JournalCounterBookingHandler getJournalCounterBookingHandler(@NotNull TimeLevel timeLevel,
            @NotNull FinancialArea financialArea) {
        return timeLevel.getJournal(financialArea).getJournalCounterBookingHandler();
    }

    /**
     * For every value type, the nearest owner (the owner itself or one of its parents) having a
     * rule with data for that type in the journal. Value types without such an owner are missing.
     */
    @NotNull
    public static Map<CounterBookingContainerValueType, CounterBookingOwner> getAssociatedOwner(
            @Nullable CounterBookingOwner owner, @NotNull FinancialArea financialArea, @NotNull TimeLevel timeLevel) {
        JournalCounterBookingHandler handler = getJournalCounterBookingHandler(timeLevel, financialArea);
        Map<CounterBookingContainerValueType, CounterBookingOwner> result = new EnumMap<>(CounterBookingContainerValueType.class);
        for (CounterBookingOwner current = owner; current != null; current = current.getParentOwner()) {
            if (!handler.containsCounterBooking(current)) {
                continue;
            }
            for (Map.Entry<CounterBookingContainerValueType, CounterBookingData> entry
                    : handler.getCounterBookingData(current).entrySet()) {
                result.putIfAbsent(entry.getKey(), current);
            }
            if (result.size() == CounterBookingContainerValueType.values().length) {
                break;
            }
        }
        return result;
    }

    /** The rule data applying to the owner for the value type in the journal, or null. */
    @Nullable
    public static CounterBookingData getAssociatedData(@Nullable CounterBookingOwner owner,
            @NotNull FinancialArea financialArea, @NotNull TimeLevel timeLevel,
            @Nullable CounterBookingContainerValueType containerValueType) {
        if (containerValueType == null) {
            return null;
        }
        CounterBookingOwner associated = getAssociatedOwner(owner, financialArea, timeLevel).get(containerValueType);
        if (associated == null) {
            return null;
        }
        return getJournalCounterBookingHandler(timeLevel, financialArea).getCounterBookingData(associated, containerValueType);
    }

    /** The names of all journals in which the owner has rules of its own. */
    @NotNull
    public static List<String> checkCounterBookingsAndGetJournalNames(@NotNull CounterBookingOwner owner) {
        List<String> names = new ArrayList<>();
        for (Iterator<Journal> it = JournalIterator.getAllJournalsIterator(true); it.hasNext();) {
            Journal journal = it.next();
            if (journal.getJournalCounterBookingHandler().containsCounterBooking(owner)) {
                names.add(journal.getTimeLevel().getNameAsString() + " | " + journal.getFinancialArea().getNameAsString());
            }
        }
        return names;
    }

    /**
     * {@link UITextBlock#NIL} if the value holder has no rules of its own in any journal, otherwise
     * the message naming the journals.
     */
    @NotNull
    public static UITextBlock isAnyCounterBookingPresent(@NotNull ValueHolder valueHolder) {
        if (!(valueHolder instanceof CounterBookingOwner)) {
            return UITextBlock.NIL;
        }
        List<String> journalNames = checkCounterBookingsAndGetJournalNames((CounterBookingOwner) valueHolder);
        if (journalNames.isEmpty()) {
            return UITextBlock.NIL;
        }
        StringBuilder journals = new StringBuilder();
        for (String name : journalNames) {
            journals.append("\n- ").append(name);
        }
        return UITextBlock.textDE("Für '%1' sind in folgenden Journalen automatische Gegenbuchungen definiert:%2")
                .param("%1", valueHolder.getNameData())
                .param("%2", ln.base_data.text.Text.valueOf(journals.toString()))
                .build();
    }

    /** The position model type of the owner with the given object ID. */
    @Nullable
    public static PositionModelType getPositionModelType(long ownerOID) {
        Identifiable identifiable = IdentifiableManager.current().getIdentifiableThrowRuntimeException(ownerOID);
        FinancialPositionModel positionModel;
        if (identifiable instanceof FinancialPositionModel) {
            positionModel = (FinancialPositionModel) identifiable;
        } else if (identifiable instanceof ValueHolder) {
            positionModel = ((ValueHolder) identifiable).getPositionModel();
        } else {
            return null;
        }
        return positionModel == null ? null : positionModel.getPositionModelType();
    }

    /**
     * Copies the rules of the source owner in the source journal (the clipboard's, which the rule servlet hands
     * in last) to the target owner in the target journal (the one pasted on). Without source rules the target
     * rules are deleted.
     */
    public static void copyAndPasteCounterBooking(@NotNull FinancialArea targetArea, @NotNull TimeLevel targetTimeLevel,
            @NotNull CounterBookingOwner targetOwner, @NotNull FinancialArea sourceArea, @NotNull TimeLevel sourceTimeLevel,
            @NotNull CounterBookingOwner sourceOwner) {
        JournalCounterBookingHandler source = getJournalCounterBookingHandler(sourceTimeLevel, sourceArea);
        JournalCounterBookingHandler target = getJournalCounterBookingHandler(targetTimeLevel, targetArea);
        Map<CounterBookingContainerValueType, CounterBookingData> sourceData = source.getCounterBookingData(sourceOwner);
        if (sourceData.isEmpty()) {
            target.deleteCounterBooking(targetOwner);
            return;
        }
        Map<CounterBookingContainerValueType, CounterBookingData> copies = new EnumMap<>(CounterBookingContainerValueType.class);
        for (Map.Entry<CounterBookingContainerValueType, CounterBookingData> entry : sourceData.entrySet()) {
            copies.put(entry.getKey(), entry.getValue().createCopy(targetArea, targetTimeLevel, entry.getKey()));
        }
        target.setCounterBooking(targetOwner, copies);
    }

    /**
     * Copies the rules of the owners given by the views from the journal of the area and time level to the
     * journals of the target areas and time levels (parents are copied before their children).
     */
    public static void createCounterBookingCopy(@Nullable String statusName,
            @NotNull Set<com.calnolio.identifiable.shared.datamodel.IdentifiableView> ownerViews,
            @NotNull FinancialArea financialArea, @NotNull TimeLevel timeLevel,
            @NotNull Set<com.calnolio.identifiable.shared.datamodel.IdentifiableView> targetAreaViews,
            @NotNull Set<com.calnolio.identifiable.shared.datamodel.IdentifiableView> targetTimeLevelViews,
            boolean fillEmptyOnly) {
        List<CounterBookingOwner> owners = resolve(ownerViews, CounterBookingOwner.class);
        owners.sort(java.util.Comparator.comparingInt(JournalCounterBookingHandlerUtil::depth));
        getJournalCounterBookingHandler(timeLevel, financialArea).createCopy(statusName, owners,
                new java.util.LinkedHashSet<>(resolve(targetAreaViews, FinancialArea.class)),
                new java.util.LinkedHashSet<>(resolve(targetTimeLevelViews, TimeLevel.class)), fillEmptyOnly);
    }

    private static <T> List<T> resolve(@NotNull Set<com.calnolio.identifiable.shared.datamodel.IdentifiableView> views,
            @NotNull Class<T> type) {
        List<T> result = new ArrayList<>();
        for (com.calnolio.identifiable.shared.datamodel.IdentifiableView view : views) {
            Identifiable identifiable = IdentifiableManager.current().getIdentifiableThrowRuntimeException(view.getObjectID());
            if (type.isInstance(identifiable)) {
                result.add(type.cast(identifiable));
            }
        }
        return result;
    }

    private static int depth(@NotNull CounterBookingOwner owner) {
        int depth = 0;
        for (CounterBookingOwner parent = owner.getParentOwner(); parent != null; parent = parent.getParentOwner()) {
            depth++;
        }
        return depth;
    }

    /** Deletes the rules of the owners given by the tree nodes from the journal. */
    public static void deleteCounterBookings(@NotNull FinancialArea financialArea, @NotNull TimeLevel timeLevel,
            @NotNull Set<TreeDataNode> ownerNodes, @Nullable String statusText) {
        JournalCounterBookingHandler handler = getJournalCounterBookingHandler(timeLevel, financialArea);
        for (TreeDataNode node : ownerNodes) {
            Identifiable identifiable = IdentifiableManager.current().getIdentifiableThrowRuntimeException(node.getObjectID());
            if (identifiable instanceof CounterBookingOwner) {
                handler.deleteCounterBooking((CounterBookingOwner) identifiable);
            }
        }
    }
}
