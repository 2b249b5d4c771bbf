/*
 * Detail section for script nodes, with a licensing tab plus configuration, usages and description
 * tabs, under the script node help topic.
 */
package com.calnolio.summa.client.sections.script.dpsections;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.misc.UsagesTab;

import org.jetbrains.annotations.Nullable;

public class ScriptNodeDPSection extends AbstractScriptDPSection {

    @Nullable
    @Override
    public HelpID getHelpID() {
        return HelpID.create("ScriptNode.DPSection");
    }

    @Override
    protected DPSectionTabManager createDPSectionTabManager() {
        // This is the same tab set as ScriptHierarchyElementNodeDPSection with UsagesTab inserted
        // between the configuration and description tabs. The licensing tab is passed separately.
        return new DPSectionTabManager(new LicensingTab(),
                new DPSectionTab[]{
                        new ScriptNodeScriptTab(),
                        new UsagesTab(),
                        new DescriptionDPSectionTab("descriptionMediaDocument", "name")
                });
    }
}
