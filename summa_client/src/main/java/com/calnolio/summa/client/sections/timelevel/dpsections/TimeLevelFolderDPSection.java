package com.calnolio.summa.client.sections.timelevel.dpsections;

import com.calnolio.sarah.client.sections.folder.RowFormatableFolderDPSection;

/**
 * Folder-Section which hides the attribute tab for folders with disabled attributes.
 */
public final class TimeLevelFolderDPSection extends RowFormatableFolderDPSection {

    @Override
    public void activate() {
        super.activate();
        // Runs after super.activate, so it can only hide a tab the superclass shows, never show
        // one.
        getAttributableTab().setShow(getAttributableTab().isShow()
                && !(boolean) model.get("isFolderWithDisableAttributes"));
    }
}
