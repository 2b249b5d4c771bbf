/*
 * Combines Identifiable and FolderElement into one type that callers can place in folders, turn
 * into a tree node and ask whether it is public.
 */
package com.calnolio.summa.database.model.financial.viewconfig;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

public interface FinancialViewConfigFolderElement extends Identifiable, FolderElement{

    /**
     * Overrides a supertype method; implementers must return a TreeDataNode.
     */
    @Override
	public TreeDataNode createIdentifiableView();

    public boolean isPublic();

}
