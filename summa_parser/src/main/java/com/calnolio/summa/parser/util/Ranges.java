package com.calnolio.summa.parser.util;

import java.util.List;

import ln.base_util.ArrayUtil;
import ln.base_util.LNStringTokenizer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * A list of {@link Range}s.
 */
public class Ranges
{
    /**
     * Order matters: getFunction returns the first range that contains the value.
     */
    private Range [] ranges = new Range [0];
    private RangeMode rangeMode = RangeMode.preKtoNr;

    /**
     * Constructor
     */
    public Ranges()
    {
    }

    /**
     * Constructor
     *
     * @param ranges the ranges
     */
    public Ranges(Range[] ranges)
    {
        // The array is stored as given; add and remove replace it instead of modifying it.
        this.ranges = ranges;
    }

    /**
     * Constructor
     *
     * @param el the XML representation of this class.
     */
    public Ranges(LNElement el)
    {
        // A null element gives an empty list in mode preKtoNr.
        if(el == null)
            return;

        @SuppressWarnings("unchecked")
        List<LNElement> children = el.getChildren();

        for(LNElement child : children)
        {
            add(new Range(child));
        }

        // The boolean "prefix" attribute wins over "rangeMode" and maps only to preKtoNr or
        // postKtoNr, with a default of true. getXMLElement only ever writes "rangeMode".
        if(el.getAttribute("prefix") != null)
        {
            rangeMode = XMLUtil.getBoolean(el, "prefix", true) ? RangeMode.preKtoNr : RangeMode.postKtoNr;
        }
        else if(el.getAttribute("rangeMode") != null)
        {
            setRangeMode(XMLUtil.getString(el, "rangeMode"));
        }
    }

    /**
     * Constructor
     *
     * @param string a semicolon-separated list of range strings
     */
    public Ranges(String string)
    {
        // Each token is parsed by Range(String). The mode stays preKtoNr.
        LNStringTokenizer tokenizer = new LNStringTokenizer(string, ";");

        while(tokenizer.hasMoreTokens())
        {
            add(new Range(tokenizer.nextToken()));
        }
    }

    /**
     * @return true if the range mode is {@link RangeMode#preKtoNr}, false else
     */
    public boolean isPrefix()
    {
        return rangeMode == RangeMode.preKtoNr;
    }

    /**
     * Sets the range mode from its persistent name.
     *
     * @param rangeMode the persistent name of the range mode
     * @throws IllegalArgumentException if the name is unknown
     */
    public void setRangeMode(String rangeMode)
    {
        // A null name throws NullPointerException, not IllegalArgumentException.
        if (rangeMode.equals(RangeMode.preKtoNr.getPersistentName())) {
            this.rangeMode = RangeMode.preKtoNr;
        } else if (rangeMode.equals(RangeMode.postKtoNr.getPersistentName())) {
            this.rangeMode = RangeMode.postKtoNr;
        } else if (rangeMode.equals(RangeMode.postKtoName.getPersistentName())) {
            this.rangeMode = RangeMode.postKtoName;
        } else {
            throw new IllegalArgumentException("unknown enum value: " + rangeMode);
        }
    }

    /**
     * Looks up the given value in the ranges
     *
     * @param value the value
     * @return the function of the range if one exists, null else
     */
    public String getFunction(String value)
    {
        // Guards against the array passed to Ranges(Range[]).
        if(ranges == null)
            return null;

        for(int i = 0; i < ranges.length; i++)
        {
            Range range = ranges[i];

            if(range.containsValue(value))
                return range.getFunction();
        }

        return null;
    }

    /**
     * @return true if this list is empty, false else
     */
    public boolean isEmpty()
    {
        return size() == 0;
    }

    /**
     * @return the size of this list
     */
    public int size()
    {
        return ranges.length;
    }

    /**
     * @param index the index
     * @return the element at index
     */
    public Range get(int index)
    {
        return ranges [index];
    }

    /**
     * @param index the index
     */
    public void remove(int index)
    {
        ranges = (Range []) ArrayUtil.removeFromArray(ranges, index);
    }

    /**
     * Adds the given range to this list
     *
     * @param range the range
     */
    public void add(Range range)
    {
        ranges = (Range []) ArrayUtil.addToArray(ranges, range, new Range [0]);
    }

    /**
     * @param name the element name
     * @return an XML representation of this class
     */
    public LNElement getXMLElement(String name)
    {
        LNElement element = new LNElement(name);
        element.setAttribute("rangeMode", rangeMode.getPersistentName());

        for(Range range : ranges)
        {
            element.addChild(range.toElement());
        }

        return element;
    }
}
