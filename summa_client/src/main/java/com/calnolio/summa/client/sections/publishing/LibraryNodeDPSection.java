/*
 * Library-node variant of AbstractPublishingNodeDPSection that only supplies, through overrides, a
 * fixed help ID, its tab set and a LibraryPublishingGeneralPanel.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.sarah.client.misc.UsagesTab;

import org.jetbrains.annotations.Nullable;

public class LibraryNodeDPSection extends AbstractPublishingNodeDPSection {
    public @Nullable HelpID getHelpID() {
        // Builds a new HelpID from the fixed key "LibraryNode.DPSection" on each call.
        return HelpID.create("LibraryNode.DPSection");
    }

    @Override
    protected DPSectionTabManager createDPSectionTabManager() {
        // The script tab is passed first, followed by usages and description tabs. The description
        // tab uses the same keys as the image node section.
        return new DPSectionTabManager(new PublishingNodeScriptTab(), 
                new DPSectionTab[] {
                    new UsagesTab(), 
                    new DescriptionDPSectionTab(
                            "descriptionMediaDocument", 
                            "name")
                });
    }
    
    @Override
    protected PublishingGeneralPanel createGeneralPanel() {
        // Returns a new panel on every call.
        return new LibraryPublishingGeneralPanel();
    }
}
