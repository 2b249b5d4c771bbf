/*
 * Detail section for script hierarchy element nodes. It shares the script node help topic and,
 * unlike ScriptNodeDPSection, has no usages tab.
 */
package com.calnolio.summa.client.sections.script.dpsections;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;

import org.jetbrains.annotations.Nullable;

public class ScriptHierarchyElementNodeDPSection extends AbstractScriptDPSection {

    @Nullable
    @Override
    public HelpID getHelpID() {
        return HelpID.create("ScriptNode.DPSection");
    }

    @Override
    protected DPSectionTabManager createDPSectionTabManager() {
        // The licensing tab is passed apart from the array. The configuration tab comes before the
        // description tab, which is given the descriptionMediaDocument and name property names.
        return new DPSectionTabManager(new LicensingTab(),
                new DPSectionTab[]{
                        new ScriptNodeScriptTab(),
                        new DescriptionDPSectionTab("descriptionMediaDocument", "name")
                });
    }
}
