/*
 * Holds one valuation-level merge: a target name, the source names merged into it, and whether the
 * merge is deleted with the next import.
 */
package com.calnolio.summa.shared.container;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class ValuationLevelMergeContainer implements Serializable {

    private final boolean deletedWithNextImport;
    private final NameData targetName;
    private final List<NameData> sourceNames;

    public ValuationLevelMergeContainer(boolean deletedWithNextImport, @NotNull NameData targetName, List<NameData> sourceNames){
        this.deletedWithNextImport = deletedWithNextImport;
        this.targetName = targetName;
        // The copy keeps later caller changes to the passed list out of this container; a null
        // list throws NullPointerException.
        this.sourceNames = new ArrayList<>(sourceNames);
    }

    public boolean isDeletedWithNextImport(){
        return deletedWithNextImport;
    }

    public NameData getTargetName() {
        return targetName;
    }

    public List<NameData> getSourceNames(){
        return sourceNames;
    }

    public boolean isEmpty() {
        // Empty only when the target is NIL and there are no source names at all.
        return targetName.isNIL() && sourceNames.isEmpty();
    }
}
