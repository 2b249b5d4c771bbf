package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter;

import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAMember;

import java.util.List;

/**
 * Wrapper for aggregating measures returned by a MDX function.
 */
public class MeasureAggregateValue implements MDXResultCapable {

    /**
     * The list is kept by reference, not copied. Later changes by the caller show through
     * getAggregateList.
     */
    private final List<XMLAMember> aggregates;

    /**
     * Constructs a measure aggregate wrapping a list of measures. This
     * aggregate value can then be used to pass measures down to other element
     * or value functions.
     *
     * @param aggregates the list of measures to aggregate
     */
    public MeasureAggregateValue(List<XMLAMember> aggregates) {
        this.aggregates = aggregates;
    }

    @Override
    public MDXResultType getResultType() {
        // LogicInterpreter rejects an operand of this type as not a valid value, because only
        // number and string results are comparable.
        return MDXResultType.MDXAggregate;
    }

    /**
     * Gets the list of measures that are to be aggregated.
     *
     * @return the list of measures
     */
    public List<XMLAMember> getAggregateList() {
        return aggregates;
    }
}
