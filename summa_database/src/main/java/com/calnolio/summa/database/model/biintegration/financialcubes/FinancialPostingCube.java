/*
 * View cube variant whose selectable dimensions are fixed to account, consolidation unit,
 * adjustment level, data level and period. The list is built once in a static initializer, and the
 * same mutable instance is shared by every posting cube. Changes made through a list returned by
 * getAvailableDimensions are therefore seen by all of them.
 */
package com.calnolio.summa.database.model.biintegration.financialcubes;

import com.calnolio.summa.shared.biintegration.CubeType;
import com.calnolio.summa.shared.biintegration.DimensionType;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.text.Name;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

public class FinancialPostingCube extends FinancialViewCube implements DefaultObjectGraphMember {

    static private int placeholderCounter;

    static private List<DimensionType> AVAILABLE_DIMENSIONS;

    static {
        // Anonymous ArrayList subclass filled by an instance initializer; the order of the adds is
        // the order callers see.
        AVAILABLE_DIMENSIONS = new ArrayList<DimensionType>() {
            {
                add(DimensionType.ACCOUNT);
                add(DimensionType.CONSOLIDATIONUNIT);
                add(DimensionType.ADJUSTMENTLEVEL);
                add(DimensionType.DATALEVEL);
                add(DimensionType.PERIOD);
            }
        };
    }

    public FinancialPostingCube(Name name) {
        super(name);
    }

    @Override
    public List<DimensionType> getAvailableDimensions() {
        // Returns the shared static list itself, not a copy.
        return AVAILABLE_DIMENSIONS;
    }

    @Override
    public CubeType getType() {
        throw new IllegalStateException("snh: reactivate for posting cube!");
    }

    @Override
    public boolean isWriteEnabled() {
        throw new IllegalStateException("snh: reactivate for posting cube!");
    }

    public FinancialPostingCube(LogConstructorElement element) {
        super(element);
    }

    public FinancialPostingCube(InstanceConstructorElement element) {
        super(element);
    }
}
