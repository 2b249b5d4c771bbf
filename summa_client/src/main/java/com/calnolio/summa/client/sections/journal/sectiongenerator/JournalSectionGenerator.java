/*
 * Builds the journal section for a section class, but only after an implicit access check that
 * throws InsufficientSectionAccessException when it fails. The section receives a help ID and name
 * support tied to the class's workspace element OID, copies the class's key and symbol, and has
 * journalChanged called on it before it is returned.
 */
package com.calnolio.summa.client.sections.journal.sectiongenerator;

import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.applicationframe.section.ModelLocaleSectionClass;
import com.calnolio.lisa.applicationframe.section.Section;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.applicationframe.section.SectionGenerator;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.client.sections.attribute.ModelLocaleNameSupport;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.misc.SectionGenerators;
import com.calnolio.summa.client.sections.journal.JournalSection;

public final class JournalSectionGenerator implements SectionGenerator {

    @Override
    public Section generate(SectionGeneratorConfig conf, SectionClass sc)
            throws InsufficientSectionAccessException {
        // Requires an activated time level across the time-level and financial-area dimensions; it
        // throws before any section object exists.
        SectionGenerators.checkImplicitSectionAccessPermissions(sc.getName(), new SectionGenerators.PermissionChecker(SectionGenerators.PermissionChecker.PermissionsToCheck.HAS_ACTIVATED_TIME_LEVEL), TreeDimension.TIME_LEVEL, TreeDimension.FINANCIAL_AREA);

        // The cast requires sc to be a ModelLocaleSectionClass; any other section class raises
        // ClassCastException here.
        JournalSection section = new JournalSection(conf, HelpID.create("JournalSection"), new ModelLocaleNameSupport(
                ((ModelLocaleSectionClass) sc).getWorkspaceElementOID()));
        section.setKey(sc.getKey());
        section.setSymbol(sc.getSymbol());
        section.journalChanged();
        return section;
    }
}
