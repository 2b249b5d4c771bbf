/*
 * Folder node of the state tree that passes ID, name and state type to the superclass and names a
 * fixed detail section class, which subclasses such as the scheduled tasks folder inherit.
 */
package com.calnolio.summa.shared.container.state;

import com.calnolio.sarah.shared.state.StateFolderTreeDataNode;
import com.calnolio.sarah.shared.state.StateTypeInterface;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class SummaStateFolderTreeDataNode extends StateFolderTreeDataNode {

    public SummaStateFolderTreeDataNode(final long id, @NotNull final NameData name, final StateTypeInterface stateType) {
        super(id, name, stateType);
    }

    @Override
    public String getDPSectionClassName() {
        return "com.calnolio.summa.client.sections.state.StateFolderDPSection";
    }

}
