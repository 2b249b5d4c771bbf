/*
 * Models the cube's measures as an attribute-less XMLA dimension with a fixed name. Its unique
 * name is that name passed through XMLAUtil.addQuotes, and its description is the plain name. Its
 * member count is read from the cube's measure list on each call rather than stored.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.lisa.olap.xmla.XMLAUtil;

import ln.modeling.cube.Cube;
import ln.modeling.cube.DimensionAttribute;

class MeasuresDimension extends XMLADimension {

    /**
     * Kept only so getMemberCount can ask the cube for its current measures.
     */
    private final Cube cube;

    /**
     * Constructor.
     * 
     * @param cube
     *            the cube whose measures this dimension holds
     */
    MeasuresDimension(Cube cube) {
        super(null);

        this.cube = cube;
    }

    @Override
    public String getUniqueName() {
        // Built from getName, so changing the fixed name also changes the unique name.
        return XMLAUtil.addQuotes(getName());
    }

    @Override
    public String getDescription() {
        return getName();
    }

    @Override
    public RList<? extends DimensionAttribute> getAttributes() {
        // Measures carry no attributes, so this is always an empty list.
        return IList.of();
    }

    @Override
    public String getName() {
        return "Measures";
    }

    @Override
    public byte getDimensionType() {
        return 2;
    }

    @Override
    public int getMemberCount() {
        // Not cached, so measures added to or removed from the cube show up on the next call.
        return cube.getMeasures().size();
    }

}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
