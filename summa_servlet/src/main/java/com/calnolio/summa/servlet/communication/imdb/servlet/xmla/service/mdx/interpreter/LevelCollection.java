package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.mdx.interpreter;

import com.calnolio.lisa.web.xmla.mdx.MDXResultCapable;
import com.calnolio.lisa.web.xmla.mdx.MDXResultType;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;

import java.util.Collection;

/**
 * Wrapper for a collection of levels returned by a MDX function.
 */
public class LevelCollection implements MDXResultCapable {

    /**
     * The collection is kept as passed, not copied, and getLevelList returns this same reference.
     */
    private final Collection<? extends XMLALevel> levels;

    /**
     * Constructs a level collection wrapping the set of levels generated from
     * an MDX function.
     *
     * @param levels the collection of levels generated from an MDX function
     */
    public LevelCollection(Collection<? extends XMLALevel> levels) {
        this.levels = levels;
    }

    @Override
    public MDXResultType getResultType() {
        // This tag is what marks the wrapper as a collection of levels, not a member, set or
        // value.
        return MDXResultType.LevelCollection;
    }

    /**
     * Gets the level collection.
     *
     * @return the levels
     */
    public Collection<? extends XMLALevel> getLevelList() {
        return levels;
    }
}
