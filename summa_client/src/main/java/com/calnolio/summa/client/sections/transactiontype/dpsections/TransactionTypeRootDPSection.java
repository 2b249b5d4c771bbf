/*
 * On activation, hides the inherited attribute tab whenever the model's
 * isFolderWithDisableAttributes flag is true, and otherwise keeps the tab's visibility.
 */
package com.calnolio.summa.client.sections.transactiontype.dpsections;

import com.calnolio.sarah.client.sections.folder.RowFormatableFolderDPSection;

public class TransactionTypeRootDPSection extends RowFormatableFolderDPSection {

    public void activate() {

        super.activate();
        this.getAttributableTab().setShow(this.getAttributableTab().isShow() && !(Boolean) this.model.get("isFolderWithDisableAttributes"));
    }
}
