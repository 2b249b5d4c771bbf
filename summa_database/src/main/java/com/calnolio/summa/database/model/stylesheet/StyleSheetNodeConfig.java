package com.calnolio.summa.database.model.stylesheet;

import com.calnolio.common.dom.base.node.AbstractDOMRootNode;
import com.calnolio.common.dom.base.section.DOMSectionConfig;
import com.calnolio.common.dom.stylesheet.StyleSheetSectionConfig;
import com.calnolio.sarah.database.model.AbstractDOMNodeConfig;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

/**
 * Supplies the style sheet section config for a style sheet node's DOM. The root node needs no
 * update and no license check is made. It is created either new, under the "stylesheet" name, or
 * from XML, and in both cases is keyed by the owning node's object ID.
 */
public class StyleSheetNodeConfig extends AbstractDOMNodeConfig implements DefaultObjectGraphMember
{
    private static int unusedCounter = 0;

    public StyleSheetNodeConfig(long oid)
    {
        super(oid, "stylesheet");
    }


    /**
     * Builds the config from the same XML element its owning node is loaded from.
     */
    public StyleSheetNodeConfig(LNElement node, long oid)
    {
        super(node, oid);
    }


    @Override
    protected DOMSectionConfig createDOMSectionConfig()
    {
        return new StyleSheetSectionConfig();
    }


    /**
     * Left empty because style sheet root nodes need no extra setup.
     */
    protected void doUpdateRootNode(AbstractDOMRootNode rootNode)
    {
        // nothing to do
    }

    protected void checkLicense()
    {
        // no license check for style sheets
    }

    public StyleSheetNodeConfig(LogConstructorElement element)
    {
        super(element);
    }


    public StyleSheetNodeConfig(InstanceConstructorElement element)
    {
        super(element);
    }
}
