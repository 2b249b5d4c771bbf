/*
 * Journal folder section of the detail panel, which differs only by using
 * JournalFolderDPSectionModel as its model.
 */
package com.calnolio.summa.client.sections.journal;

import com.calnolio.sarah.client.sections.folder.RowFormatableFolderDPSection;

public class JournalFolderDPSection extends RowFormatableFolderDPSection {

    @Override
    public Class getDPSectionModelClass() {
        return JournalFolderDPSectionModel.class;
    }
}
