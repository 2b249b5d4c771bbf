/*
 * Represents a calculated member from an MDX WITH clause as a measure in the given hierarchy, and
 * keeps its parsed expression. Before the superclass constructor runs, the given name is reduced
 * to a bare measure name. createWithMember makes copies that share the same hierarchy and
 * expression.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter;

import com.calnolio.lisa.olap.xmla.XMLAUtil;
import com.calnolio.lisa.web.xmla.mdx.node.ParseTreeNode;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.member.XMLAMeasure;

/**
 * Class {@link WithMember} represents a calculated member as used in the MDX with clause
 */
public class WithMember extends XMLAMeasure {
    private final ParseTreeNode expression;

    public WithMember(XMLAHierarchy hierarchy, String name, ParseTreeNode expression) {
        super(hierarchy, toMeasureName(hierarchy, name));
        this.expression = expression;
    }

    /**
     * Static because it is called inside the super(...) argument. For hierarchy [Measures], the
     * name [Measures].[Profit] loses its prefix to give [Profit], which then goes through
     * XMLAUtil.unquote. A name with neither the prefix nor a leading '[' is returned unchanged.
     */
    private static String toMeasureName(XMLAHierarchy hierarchy, String name) {
        final String fullPrefix = hierarchy.getUniqueName() + ".";
        String result = name.startsWith(fullPrefix) ? name.substring(fullPrefix.length()) : name;
        result = result.startsWith("[") ? XMLAUtil.unquote(result) : result;
        return result;
    }

    public ParseTreeNode getExpression() {
        return expression;
    }

    @Override
    protected XMLAMeasure createWithMember(String uniqueName) {
        // The new unique name goes through toMeasureName again in the constructor.
        return new WithMember(getHierarchy(), uniqueName, expression);
    }
}
