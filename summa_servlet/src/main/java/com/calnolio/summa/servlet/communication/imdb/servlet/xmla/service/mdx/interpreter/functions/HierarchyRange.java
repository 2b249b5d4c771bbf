/*
 * Eight constants naming member ranges: self, before, after, their pairings, and leaves.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter.functions;

/*package*/ enum HierarchyRange {

    SELF,
    AFTER,
    BEFORE,
    BEFORE_AND_AFTER,
    SELF_AND_AFTER,
    SELF_AND_BEFORE,
    SELF_BEFORE_AFTER,
    LEAVES;

}
