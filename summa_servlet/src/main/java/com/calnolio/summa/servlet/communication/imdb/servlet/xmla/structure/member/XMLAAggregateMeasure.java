package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.member;

import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.List;

/**
 * Used to store the result of an aggregate(), sum(), etc.
 * 
 */
public class XMLAAggregateMeasure extends XMLAMeasure {

    /**
     * Stores the caller's list by reference. Copies made by createWithMember share this same list.
     */
    private List<XMLAMember> aggregateMembers;

    /**
     * Constructor.
     * 
     * @param hierarchy
     *            the hierarchy
     * @param name
     *            the name
     * @param aggregateMembers
     *            the aggregated members
     */
    public XMLAAggregateMeasure(XMLAHierarchy hierarchy, String name, List<XMLAMember> aggregateMembers) {
        super(hierarchy, name);
        this.aggregateMembers = aggregateMembers;
    }

    /**
     * Get the aggregate list.
     * 
     * @return the list
     */
    public List<XMLAMember> getAggregateList() {
        return aggregateMembers;
    }

    @Override
    protected XMLAMeasure createWithMember(String name) {
        // Only the name changes. The copy shares the aggregated member list.
        return new XMLAAggregateMeasure(getHierarchy(), name, aggregateMembers);
    }
}

// Local Variables:
// mode: java
// c-basic-offset: 4
// tab-width: 4
// End:
