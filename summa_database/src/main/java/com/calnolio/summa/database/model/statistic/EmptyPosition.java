package com.calnolio.summa.database.model.statistic;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePositionManager;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Model item for a separator line between other positions.
 */
public class EmptyPosition
    extends Position
    implements Attributable, DefaultObjectGraphMember
{
    /**
     * Backing slot for the mode. Normal access goes through readField and writeField under the
     * current transaction. Only the _ln_ accessors read or assign this field directly.
     */
    private byte mode;
    // index of the mode field among the own fields
    private static int MODE_INDEX = 0;
    // number of own fields
    private static int FIELD_COUNT = 1;

    /**
     * Creates empty position model.
     */
    public EmptyPosition()
    {
        super();
        Transaction tran = Transaction.current();
        // The mode starts at 1, which createTreeDataNode maps to FORMAT_EMPTY_WHOLELINE. It is
        // written through the change manager so the current transaction records it.
        writeField(Byte.valueOf((byte) 1), MODE_INDEX, tran);
    }

    /**
     * Creates empty position model from an XML element.
     * @param element element
     */
    public EmptyPosition(LNElement element)
    {
        super(element);
        Transaction tran = Transaction.current();
        // The default of 1 is written first; initByXMLElement then overwrites it with the
        // emptyPositionMode attribute.
        writeField(Byte.valueOf((byte) 1), MODE_INDEX, tran);
        initByXMLElement(element);
    }

    /**
     * @return the emptyPositionMode
     */
    public byte getEmptyPositionMode()
    {
        Transaction tran = Transaction.current();
        // The stored value is a boxed Byte at absolute field index 9.
        return ((Byte)readField(MODE_INDEX, tran)).byteValue();
    }
    /**
     * @return workspace oid
     */
    @Override
    public long getWorkspaceOID()
    {
        // An empty position has no workspace of its own. It reports the OID of its parent's
        // position model, so it needs a parent.
        return getPositionModel().getObjectID();
    }

    /**
     * @return the dimension represented by the attributable (used for automatic attribute type resolving).
     */
    @Override
    public AttributableDimensionType getAttributableDimensionType()
    {
        return AttributableDimensionType.VALUEHOLDER;
    }

    /**
     * @param emptyPositionMode the emptyPositionMode to set
     */
    public void setEmptyPositionMode(byte emptyPositionMode)
    {
        Transaction tran = Transaction.current();
        // Writing the current mode again is a no-op, so an edit event is scheduled only for an
        // actual change.
        if (emptyPositionMode == ((Byte)readField(MODE_INDEX, tran)).byteValue())
        {
            return;
        }
        writeField(Byte.valueOf(emptyPositionMode), MODE_INDEX, tran);
        scheduleModelEditEvent();
    }

    @Override
    public Position createCopy(boolean keepWorkspace, Position newParent)
    {
        Transaction tran = Transaction.current();
        // The copy starts with mode 1 from the constructor. The parent is set first, with a forced
        // namespace change, before the other properties are copied.
        EmptyPosition copy = new EmptyPosition();
        copy.setParent(newParent, true);
        copy.setSymbol(getSymbol());
        copy.setRowFormatID(getRowFormatID());
        // An edit event fires on the copy only when the source mode differs from 1.
        copy.setEmptyPositionMode(((Byte)readField(MODE_INDEX, tran)).byteValue());
        return copy;
    }

    /**
     * @see Attributable#getAttributableTypeDescription()
     * @return type description for labeling
     */
    @Override
    public UIText getPositionType()
    {
        return UIText.DE("Trennzeile");
    }

    /**
     * @see com.calnolio.sarah.database.model.attribute.Attributable#getAttributableTypeDescription()
     */
    @Override
    @NotNull
    public Data getAttributableTypeDescription()
    {
        // Relies on the UIText from getPositionType also being a Data.
        return (Data)getPositionType();
    }

    /**
     * @see Position#createTreeDataNode(Symbol, int)
     * @param defaultSymbol default symbol for the position if no special symbol is needed
     * @param defaultFormatID fallback format ID
     * @return tree data node
     */
    @Override
    public PositionTreeDataNode createTreeDataNode(@NotNull Symbol defaultSymbol, int defaultFormatID)
    {
        Transaction tran = Transaction.current();
        PositionTreeDataNode node = new PositionTreeDataNode(getObjectID(), getNameData(), this.getClass().getName(),
            null, CreatableWorkspaceElement.SEPARATOR_LINE, getPositionModel().getObjectID(), false,
            IdentifiableUtil.getURIPath(this));

        // The symbol is always EMPTY_16; defaultSymbol is not used.
        node.setSymbol(Symbol.EMPTY_16);
        // the row format depends on the empty position mode
        switch((Byte)readField(MODE_INDEX, tran))
        {
            // Only modes 1 to 4 yield a node. Any other stored mode ends in
            // UnsupportedOperationException, so defaultFormatID never reaches a caller.
            case 1:
                node.setRowFormatID(Resources.FORMAT_EMPTY_WHOLELINE);
                break;
            case 2:
                node.setRowFormatID(Resources.FORMAT_EMPTY_HALF_LINEHEIGHT_TRAVERSABLE);
                break;
            case 3:
                node.setRowFormatID(Resources.FORMAT_EMPTY_SEVERALLINE);
                break;
            case 4:
                node.setRowFormatID(Resources.FORMAT_EMPTY_DOUBLELINE);
                break;
            default:
                node.setRowFormatID(defaultFormatID);
                throw new UnsupportedOperationException();
        }

        node.setSortChildren(isSortAlphabetically());
        node.setShowChangeEventProtocolEnabled();
        return node;
    }

    /**
     * @return the position model of the parent of this EmptyPosition
     */
    @Override
    public FinancialPositionModel getPositionModel()
    {
        // Delegates to the parent, so this is usable only once a parent is set.
        return getParent().getPositionModel();
    }

    /**
     * @param instance new parent position
     * @param arg parent change properties
     */
    @Override
    public void setParentPosition(Position instance, ParentPositionChangeProperties arg)
    {
        setParent(instance, arg.isForceNamespaceChange());
    }

    /**
     * Sets the parent data node and register reference cross reference on change for registered references.
     * @param newParent new parent data node
     * @param forceNamespaceChange true to force change of namespace
     */
    @Override
    public void setParent(Position newParent, boolean forceNamespaceChange)
    {
        Position oldParent = getParent();
        // The old parent is captured before the call, since getParent() returns the new parent
        // afterwards.
        super.setParent(newParent, forceNamespaceChange);
        // References are moved only when the old parent was a ValueHolder and the parent actually
        // changed. A null old parent returns here, because instanceof is false for null.
        if (!(oldParent instanceof ValueHolder))
        {
            return;
        }
        if (Util.equals(oldParent, getParent()))
        {
            return;
        }
        ReferencePositionManager.movedReferencesTo((ValueHolder)oldParent, this);
    }
    
    /**
     * Removes all references to this position and then this position itself.
     * @param scheduledChangeHints persistent scheduled change hints to link explicitly generated hints to
     */
    @Override
    protected void doKill(Set<OptionalStructureChangeHint> scheduledChangeHints)
    {
        // Runs before super.doKill, so references to this position are removed while it still
        // exists.
        ReferencePositionManager.removeReferencesTo(this);
        super.doKill(scheduledChangeHints);
    }

    /**
     * @param childToTest a Position
     * @return always <i>false</i>
     */
    @Override
    protected boolean checkChildConstraints(Position childToTest)
    {
        // empty positions can never be parent
        return false;
    }

    /**
     * Gets the XMLElement for this EmptyPosition
     * @param atname attribute name
     * @return LNElement
     */
    @Override
    public LNElement getXMLElement(String atname)
    {
        Transaction tran = Transaction.current();
        LNElement rvel = super.getXMLElement(atname);
        // Written under the same attribute name that initByXMLElement reads back.
        rvel.setAttribute("emptyPositionMode", XMLUtil.toString(((Byte)readField(MODE_INDEX, tran)).byteValue()));
        return rvel;
    }

    /**
     * Reads the empty position mode from an LNElement
     * @param element element to get the data from
     */
    public void initByXMLElement(LNElement element)
    {
        Transaction tran = Transaction.current();
        // Overwrites the mode without scheduling an edit event, unlike setEmptyPositionMode.
        writeField(Byte.valueOf(XMLUtil.getByte(element, "emptyPositionMode")), MODE_INDEX, tran);
    }

    /**
     * full accessor for fields<br/>
     * 0..8: super class<br/>
     * 9 - $: own fields<br/>
     * @param index field index<br/>
     * @return the field value<br/>
     */
    @Override
    public Object _ln_getFieldValue(int index)
    {
        // Layout: indexes 0 to 8 belong to the superclass and 9 is the mode, giving 10 fields. The
        // offset 9 must match in every _ln_ method and in readField and writeField.
        if (index < 9)
        {
            return super._ln_getFieldValue(index);
        }
        switch(index - 9)
        {
            case 0: return Byte.valueOf(mode);
        }
        throw new IllegalStateException("wrong index: "+index);
    }

    /**
     * full accessor for fields<br/>
     * 0..8: super class<br/>
     * 9 - $: own fields<br/>
     * @param index field index<br/>
     * @param value the new value for the field<br/>
     */
    @Override
    public void _ln_setFieldValue(int index, Object value)
    {
        if (index < 9)
        {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch(index - 9)
        {
            case 0: mode = ((Byte)value).byteValue(); return;
        }
        throw new IllegalStateException("wrong index: "+index);
    }

    /**
     * @return the total number of fields, including inherited ones.<br/>
     */
    @Override
    public int _ln_getFieldCount()
    {
        // 9 inherited fields plus FIELD_COUNT own fields; must agree with the switch cases below.
        return 9 + 1;
    }

    /**
     * @param index field index<br/>
     * @return the name of the nth field (total count).<br/>
     */
    @Override
    public String _ln_getFieldName(int index)
    {
        if (index < 9)
        {
            return super._ln_getFieldName(index);
        }
        switch(index - 9)
        {
            case 0: return "emptyPositionMode";
        }
        throw new IllegalStateException("wrong index: "+index);
    }

    /**
     * @param index index of the field to access<br/>
     * @return true, if the data of the field is swapped in the case the field type is swappable. False otherwise <br/>
     */
    @Override
    public boolean _ln_isSwappedField(int index)
    {
        if (index < 9)
        {
            return super._ln_isSwappedField(index);
        }
        switch(index - 9)
        {
            // The mode is a plain byte, never swapped.
            case 0: return false;
        }
        throw new IllegalStateException("wrong index: "+index);
    }

    /**
     * Field read access
     * @param index index of the field<br/>
     * @param tran active transaction<br/>
     * @return the field value<br/>
     */
    private Object readField(int index, Transaction tran)
    {
        // Own index to absolute index: MODE_INDEX 0 plus 9 gives field 9, named
        // "emptyPositionMode".
        return _ln_getChangeManager(tran).getFieldValue(this, index + 9, tran);
    }

    /**
     * Field write access
     * @param value new field value<br/>
     * @param index index of the field<br/>
     * @param tran active transaction<br/>
     */
    private void writeField(Object value, int index, Transaction tran)
    {
        _ln_getChangeManager(tran).setFieldValue(this, index + 9, value, tran);
    }

    /**
     * Read access to the object's swappable data
     * @param index index of the field<br/>
     * @param tran active transaction<br/>
     * @return the field value<br/>
     */
    private Object readSwapField(int index, Transaction tran)
    {
        return tran.readSwapData(this, index + super._ln_getFieldCount());
    }

    /**
     * Write access to the object's swappable data
     * @param value field new value<br/>
     * @param index index of the field<br/>
     * @param tran active transaction<br/>
     */
    private void writeSwapField(Object value, int index, Transaction tran)
    {
        tran.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
    }

    /**
     * For use by IMDB only
     * @param arg log constructor element
     */
    public EmptyPosition(LogConstructorElement arg)
    {
        // Unlike the public constructors, this one writes no default mode; the field value comes
        // from the database.
        super(arg);
    }

    /**
     * For use by IMDB only
     * @param arg instance constructor element
     */
    public EmptyPosition(InstanceConstructorElement arg)
    {
        super(arg);
    }
}
