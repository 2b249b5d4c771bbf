/*
 * Navigation point of type "journal" that names an account, by name and object ID, within a
 * financial area and time level, optionally with a tree path. The IdentifiableView constructors
 * take the name and ID from the view and delegate, so every path ends in
 * AbstractJournalNavigationPoint.
 */
package com.calnolio.summa.shared;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class JournalNavigationPoint extends AbstractJournalNavigationPoint {

    public JournalNavigationPoint(long financialAreaOID, long timeLevelOID, IdentifiableView identifiableView) {
        this(financialAreaOID, timeLevelOID, identifiableView.getNameData(), identifiableView.getObjectID());
    }

    public JournalNavigationPoint(long financialAreaOID, long timeLevelOID, @NotNull NameData accountNameData, long accountOID) {
        // Without a tree path, null is passed on.
        super("journal", financialAreaOID, timeLevelOID, null, accountNameData, accountOID);
    }

    public JournalNavigationPoint(long financialAreaOID, long timeLevelOID, TreeDataNode[] treePath, IdentifiableView identifiableView) {
        this(financialAreaOID, timeLevelOID, treePath, identifiableView.getNameData(), identifiableView.getObjectID());
    }

    public JournalNavigationPoint(long financialAreaOID, long timeLevelOID, TreeDataNode[] treePath, @NotNull NameData accountNameData, long accountOID) {
        super("journal", financialAreaOID, timeLevelOID, treePath, accountNameData, accountOID);
    }
}
