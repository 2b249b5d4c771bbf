/*
 * Each constant builds a predicate that decides which journal elements a copy takes along.
 * isCopyable treats any element whose journal is outside a consolidation area as copyable. Inside
 * one, an element that can have a master is copyable only without a master, and a folder only if
 * it holds such a masterless element at any depth.
 */
package com.calnolio.summa.database.model.businessevent.report;

import com.calnolio.sarah.database.model.master_slave.SlaveCapable;
import com.calnolio.summa.database.model.businessevent.PlanningWizard;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;

import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

/**
 * Policy for copying journal elements
 */
public enum JournalElementCopyingPolicy
{
    NONE
    {
        @Override
        @NotNull
        Predicate<JournalElement> createFilter()
        {
            // Accepts every element, with no copyability check at all.
            return e -> true;
        }
    },
    ALL
    {
        @Override
        @NotNull
        Predicate<JournalElement> createFilter()
        {
            return JournalElementCopyingPolicy::isCopyable;
        }
    },
    PLANNING_WIZARDS_OR_JOURNAL_FOLDER
    {
        @Override
        @NotNull
        Predicate<JournalElement> createFilter()
        {
            // A masterless planning wizard passes; a copyable element of any other kind is
            // rejected.
            return e -> isCopyable(e) && (e instanceof PlanningWizard || e instanceof JournalFolder);
        }
    },
    ;

    @NotNull
    abstract Predicate<JournalElement> createFilter();

    private static boolean isCopyable(JournalElement journalElement)
    {
        if (!(journalElement.getJournal().getFinancialArea() instanceof ConsolidationArea))
        {
            return true;
        }

        // This check comes before the folder check, so a folder that can have a master is judged
        // by its master alone.
        if (journalElement instanceof SlaveCapable)
        {
            return isMasterless((SlaveCapable) journalElement);
        }

        if (journalElement instanceof JournalFolder)
        {
            return hasCopyableContent((JournalFolder) journalElement);
        }

        // Elements of a consolidation area that are neither slave-capable nor folders stay
        // copyable.
        return true;
    }

    private static boolean isMasterless(SlaveCapable slaveCapable)
    {
        return slaveCapable.getMaster() == null;
    }

    /**
     * Searches depth first and stops at the first masterless element. An empty folder, or one
     * holding only other kinds of element, yields false.
     */
    private static boolean hasCopyableContent(JournalFolder folder)
    {
        for (JournalElement e : folder.getChildren())
        {
            if (e instanceof JournalFolder)
            {
                if (hasCopyableContent((JournalFolder) e))
                {
                    return true;
                }
            }
            else if (e instanceof SlaveCapable)
            {
                if (isMasterless((SlaveCapable) e))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
