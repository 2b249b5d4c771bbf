/*
 * Persists a category member that adds an icon ID, an overlay icon ID and a bookable flag to what
 * SimpleCategoryMember stores. The three values live in persistent fields reached through the
 * current transaction's change manager, at field indices 4 to 6, right after the parent's four
 * fields. They come in from a name and two symbols, from an XML element, or from an identifiable
 * view. They go out through getSymbol, createIdentifiableView and getLNXMLElement, using the same
 * XML attributes and view user object that the matching constructor and updateBy read back. The
 * _ln_ methods expose the three fields to the persistence layer by those same indices.
 */
package com.calnolio.adam.database.model.develop;

import com.calnolio.adam.shared.develop.StateSimpleCategoryMemberIdentifiableView;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.resources.SymbolOwner;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class StateSimpleCategoryMember extends SimpleCategoryMember implements SymbolOwner, DefaultObjectGraphMember {
    /**
     * These are slot numbers, not field indices: getSlotValue and setSlotValue add 4, so ICON_SLOT
     * 0 is field 4 (iconID), OVERLAY_SLOT 1 is field 5 and BOOKABLE_SLOT 2 is field 6.
     */
    private static int ICON_SLOT = 0;
    private static int OVERLAY_SLOT = 1;
    private static int BOOKABLE_SLOT = 2;
    private static int RESERVED_SLOT = 3;


    /**
     * Class constructor
     */
    public StateSimpleCategoryMember(NameData name, @NotNull Symbol symbol, @NotNull Symbol overlaySymbol, boolean bookable) {
        super(name);
        Transaction txn = Transaction.current();
        // Every slot first gets a default (0, 0, true) and is then overwritten; for each slot the
        // last write in this constructor is the value that stays.
        setSlotValue(0, ICON_SLOT, txn);
        setSlotValue(0, OVERLAY_SLOT, txn);
        setSlotValue(true, BOOKABLE_SLOT, txn);
        setSlotValue(bookable, BOOKABLE_SLOT, txn);
        // Only the symbols' icon IDs are stored, not the Symbol objects; getSymbol rebuilds a
        // Symbol from these numbers.
        setSlotValue(symbol.getIconID(), ICON_SLOT, txn);
        setSlotValue(overlaySymbol.getIconID(), OVERLAY_SLOT, txn);
    }


    /**
     * Constructor with LNElement-Pattern
     */
    public StateSimpleCategoryMember(LNElement element) {
        super(element);
        Transaction txn = Transaction.current();
        setSlotValue(0, ICON_SLOT, txn);
        setSlotValue(0, OVERLAY_SLOT, txn);
        setSlotValue(true, BOOKABLE_SLOT, txn);
        // The attributes "icon", "overlayIcon" and "bookable" are the ones getLNXMLElement writes;
        // a missing "bookable" attribute yields true.
        setSlotValue(XMLUtil.getInteger(element, "icon"), ICON_SLOT, txn);
        setSlotValue(XMLUtil.getInteger(element, "overlayIcon"), OVERLAY_SLOT, txn);
        setSlotValue(XMLUtil.getBoolean(element, "bookable", true), BOOKABLE_SLOT, txn);
    }

    /**
     * Constructor to create StateSimpleCategoryMember from StateSimpleCategoryMemberIdentifiableView
     */
    public StateSimpleCategoryMember(StateSimpleCategoryMemberIdentifiableView view) {
        // The bookable flag travels in the view's "defaultUserObject"; when it is absent the
        // member is bookable, and a non-null value is cast to Boolean, so any other type throws
        // ClassCastException.
        this(view.getNameData(), view.getSymbol(), view.getOverlaySymbol(), view.getUserObject("defaultUserObject") == null ? true : (Boolean)view.getUserObject("defaultUserObject"));
    }

    public boolean isBookable(){
        Transaction txn = Transaction.current();
        return (Boolean) getSlotValue(BOOKABLE_SLOT, txn);
    }

    public void setBookable(boolean bookable){
        Transaction txn = Transaction.current();
        setSlotValue(bookable, BOOKABLE_SLOT, txn);
    }

    /**
     * Implementation of SymbolOwner-Interface.
     *
     * @return combined symbol
     */
    @Override
    @NotNull
    public Symbol getSymbol() {
        Transaction txn = Transaction.current();
        // An overlay ID of 0 means no overlay. Example: icon 12 with overlay 0 returns
        // Symbol.valueOf(12); icon 0 with overlay 5 returns a cascading symbol built from
        // Symbol.EMPTY_16 and Symbol.valueOf(5), so the empty symbol replaces a missing base icon
        // only when an overlay exists.
        if ((Integer) getSlotValue(OVERLAY_SLOT, txn) != 0) {
            return Symbol.createCascadingSymbol(
                    ((Integer) getSlotValue(ICON_SLOT, txn) == 0) ? Symbol.EMPTY_16 : Symbol.valueOf(
                            (Integer) getSlotValue(ICON_SLOT, txn)),
                    Symbol.valueOf((Integer) getSlotValue(OVERLAY_SLOT, txn)));
        }
        return Symbol.valueOf((Integer) getSlotValue(ICON_SLOT, txn));
    }

    /**
     * Methode that permit to set the symbol.
     *
     * @param symbol
     */
    public void setSymbol(Symbol symbol) {
        Transaction txn = Transaction.current();
        // Stores only the icon ID; the overlay slot is left as it was, so an earlier overlay still
        // shows in getSymbol.
        setSlotValue(symbol.getIconID(), ICON_SLOT, txn);
    }

    /**
     * Methode that permit to set the overlay symbol
     *
     * @param overlaySymbol
     */
    public void setOverlaySymbol(Symbol overlaySymbol) {
        Transaction txn = Transaction.current();
        setSlotValue(overlaySymbol.getIconID(), OVERLAY_SLOT, txn);
    }


    @Override
    public StateSimpleCategoryMemberIdentifiableView createIdentifiableView() {
        Transaction txn = Transaction.current();

        // The view gets the raw overlay icon ID as an int, while setSymbol below gives it the
        // combined symbol from getSymbol, which already includes that overlay.
        StateSimpleCategoryMemberIdentifiableView view =
                new StateSimpleCategoryMemberIdentifiableView(
                        getObjectID(),
                        getNameData(),
                        this.getClass()
                                             .getName(),
                        (int) getSlotValue(OVERLAY_SLOT, txn),
                        isArchived(),
                        IdentifiableUtil.getURIPath(this));
        // This is the same user-object key that the view constructor and updateBy read the
        // bookable flag from.
        view.setUserObject("defaultUserObject", (boolean) getSlotValue(BOOKABLE_SLOT, txn));
        view.setSymbol(getSymbol());
        return view;
    }

    @Override
    public void updateBy(IdentifiableView identifiableView) {
        // Only the state view type is accepted; any other view, including null, raises
        // IllegalStateException before anything changes.
        if ((identifiableView instanceof StateSimpleCategoryMemberIdentifiableView)) {
            // The parent's fields are updated first, then bookable, icon and overlay in that
            // order; each setter fetches Transaction.current() itself.
            super.updateBy(identifiableView);
            StateSimpleCategoryMemberIdentifiableView stateIdentifiableView = ((StateSimpleCategoryMemberIdentifiableView) identifiableView);
            setBookable(stateIdentifiableView.getUserObject("defaultUserObject") == null ? true : (Boolean) stateIdentifiableView.getUserObject("defaultUserObject"));
            setSymbol(stateIdentifiableView.getSymbol());
            setOverlaySymbol(stateIdentifiableView.getOverlaySymbol());
        } else {
            throw new IllegalStateException("snh: Tried to update StateSimpleCategoryMember by Object of wrong type.");
        }
    }

    @Override
    public LNElement getLNXMLElement() {
        Transaction txn = Transaction.current();
        LNElement lnxmlElement = super.getLNXMLElement();
        // Adds the three slots as attributes beside whatever the parent element carries, in the
        // form the LNElement constructor reads back.
        lnxmlElement.setAttribute("icon", XMLUtil.toString((Integer) getSlotValue(ICON_SLOT, txn)));
        lnxmlElement.setAttribute("overlayIcon",
                XMLUtil.toString((Integer) getSlotValue(OVERLAY_SLOT, txn)));
		lnxmlElement.setAttribute("bookable", XMLUtil.toString((Boolean) getSlotValue(BOOKABLE_SLOT, txn)));

		return lnxmlElement;
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indices 0 to 3 are the parent's fields, and 4 to 6 map to iconID, overlayIconID and
        // bookable, matching the +4 in getSlotValue. Example: index 5 gives case 1, overlayIconID.
        // Any index of 7 or more throws.
        int offset = 4;
        if (index < offset) {
            return super._ln_getFieldValue(index);
        } else {
            switch (index - offset) {
                case 0:
                    return iconID;
                case 1:
                    return overlayIconID;
                case 2:
                    return bookable;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        // Uses the same index layout as _ln_getFieldValue; the value is cast to Integer or
        // Boolean, so a value of another type throws ClassCastException.
        int offset = 4;
        if (index < offset) {
            super._ln_setFieldValue(index, value);
        } else {
            switch (index - offset) {
                case 0:
                    iconID = (Integer) value;
                    break;
                case 1:
                    overlayIconID = (Integer) value;
                    break;
                case 2:
                    bookable = (Boolean) value;
                    break;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Four parent fields plus the three declared in this class.
        return 7;
    }

    @Override
    public String _ln_getFieldName(int index) {
        int offset = 4;
        if (index < offset) {
            return super._ln_getFieldName(index);
        } else {
            switch (index - offset) {
                case 0:
                    return "iconID";
                case 1:
                    return "overlayIconID";
                case 2:
                    return "bookable";
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // None of the three fields of this class is marked as swapped.
        int offset = 4;
        if (index < offset) {
            return super._ln_isSwappedField(index);
        } else {
            switch (index - offset) {
                case 0:
                    return false;
                case 1:
                    return false;
                case 2:
                    return false;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    private int iconID;
    private int overlayIconID;
    private boolean bookable;

    // Reads a persistent field through the transaction's change manager
    private Object getSlotValue(int slotIdx, Transaction txn) {
        // Adding 4 to the slot gives the field index, so this reaches the same fields that
        // _ln_getFieldValue reads.
        return _ln_getChangeManager(txn).getFieldValue(this, slotIdx + 4, txn);
    }

    // Writes a persistent field through the transaction's change manager
    private void setSlotValue(Object value, int slotIdx, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, slotIdx + 4, value, txn);
    }

    private Object readSwapValue(int slotIdx, Transaction txn) {
        return txn.readSwapData(this, slotIdx + super._ln_getFieldCount());
    }

    private void writeSwapValue(Object value, int slotIdx, Transaction txn) {
        txn.writeSwapData(this, slotIdx + super._ln_getFieldCount(),
                (Data) value);
    }


    /**
     * Only delegates to the parent; unlike the other constructors it writes no slot defaults.
     */
    public StateSimpleCategoryMember(LogConstructorElement elem) {
        super(elem);
    }

    public StateSimpleCategoryMember(InstanceConstructorElement elem) {
        super(elem);
    }

}
