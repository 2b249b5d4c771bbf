/*
 * Extends a simple category member with a language tag and an icon id, exposing the icon as a
 * Symbol through getSymbol. The tag sits in a plain field assigned in the constructors, while the
 * icon id is read and written through the transaction's change manager at absolute field index 5.
 * Both values pass through the identifiable view, under user object key rfcLanguageTag and the
 * view's symbol, and through the languageTag and languageIconID XML attributes. updateBy refreshes
 * only the icon, and it fires a property change event only when the icon differs.
 */
package com.calnolio.adam.database.model.rfc;

import com.calnolio.adam.database.model.develop.SimpleCategoryMember;
import com.calnolio.adam.shared.develop.SimpleCategoryMemberIdentifiableView;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.resources.SymbolOwner;
import com.calnolio.lisa.util.xml.LisaXMLUtil;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class RFCLanguageSimpleCategoryMember extends SimpleCategoryMember implements SymbolOwner,
    DefaultObjectGraphMember {

  private int     iconID;
  /**
   * Assigned directly rather than through the change manager, and updateBy never changes it.
   */
  private String  languageTag;

  public RFCLanguageSimpleCategoryMember(LNElement xmlElement) {
    super(xmlElement);

    Transaction txn = Transaction.current();
    // The tag is read before resolveIconID because that method's fallback switches on it.
    languageTag = XMLUtil.getString(xmlElement, "languageTag");
    setIconID(resolveIconID(xmlElement), txn);
  }

  public RFCLanguageSimpleCategoryMember(SimpleCategoryMemberIdentifiableView categoryMemberView) {
    super(categoryMemberView);

    Transaction txn = Transaction.current();
    languageTag = (String) categoryMemberView.getUserObject("rfcLanguageTag");
    // The icon id is taken from the view's symbol, while the tag comes from the rfcLanguageTag
    // user object.
    setIconID(categoryMemberView.getSymbol().getIconID(), txn);
  }

  public String getLanguageTag() {
    return languageTag;
  }
  
  @Override
  @NotNull
  public Symbol getSymbol() {
    // Turns the stored icon id back into a Symbol through Symbol.valueOf.
    return Symbol.valueOf(getIconID(Transaction.current()));
  }

  private int getIconID(Transaction txn) {
    // Unboxes the stored Integer, so the field must hold a non-null value.
    return (Integer) getIconField(iconIndex, txn);
  }

  private void setIconID(int iconID, Transaction txn) {
    setIconField(iconID, iconIndex, txn);
  }

  @Override
  public void updateBy(IdentifiableView view) {
    Transaction txn = Transaction.current();

    super.updateBy(view);
    
    // The icon is written and a property change fired only when the view's icon id differs, so an
    // unchanged icon sends no event.
    if (getIconID(txn) != view.getSymbol().getIconID()) {
      setIconID(view.getSymbol().getIconID(), txn);
      IdentifiableDependencyManager.current().firePropertyChange(this, DefaultPropertyChangeEvent.createEditEvent(this, "RFCLanguageSimpleCategoryMember_iconChanged"));
    }
  }
  
  @Override
  public SimpleCategoryMemberIdentifiableView createIdentifiableView() {
    Transaction txn = Transaction.current();
    
    SimpleCategoryMemberIdentifiableView simpleCategoryMemberView = super.createIdentifiableView();
    // Adds to the superclass view under the key the view constructor reads, so the tag and the
    // icon survive a round trip through the view.
    simpleCategoryMemberView.setUserObject("rfcLanguageTag", languageTag);
    simpleCategoryMemberView.setSymbol(Symbol.valueOf(getIconID(txn)));
    
    return simpleCategoryMemberView;
  }

  @Override
  public LNElement getLNXMLElement() {
    Transaction txn = Transaction.current();
    
    LNElement languageSimpleCategoryMemberElement = super.getLNXMLElement();
    languageSimpleCategoryMemberElement.setAttribute("languageTag", XMLUtil.toString(languageTag));
    // The icon id is written under languageIconID, which resolveIconID checks first when loading.
    languageSimpleCategoryMemberElement.setAttribute("languageIconID", XMLUtil.toString(getIconID(txn)));

    return languageSimpleCategoryMemberElement;
  }

  @SuppressWarnings("deprecation")
  private int resolveIconID(LNElement languageXMLElement) {
    // An explicit languageIconID attribute takes precedence; otherwise the icon follows the tag,
    // for example de gives the LANGUAGE_DE icon and fr falls to EARTH_16, and a null tag would
    // make the String switch throw NullPointerException.
    if (XMLUtil.containsAttribute(languageXMLElement, "languageIconID")) {
      return LisaXMLUtil.getIconID(languageXMLElement, "languageIconID");
    }
    else {
      // handle default values based on language tag
      switch (languageTag) {
        case "de":
          return Symbol.LANGUAGE_DE.getIconID();
        case "en":
          return Symbol.LANGUAGE_EN.getIconID();
        default:
          return Symbol.EARTH_16.getIconID();
      }
    }
  }

  //========================================================
  // Generated code
  //========================================================

  private static int languageTagIndex = 0;
  /**
   * These are class-relative indices; the accessors add 4, so iconIndex 1 is absolute field 5, the
   * case(1) branch below.
   */
  private static int iconIndex = 1;
  private static int swapIndex = 2;

  @Override
  public Object _ln_getFieldValue(int index) {
    try {
      // Indices 4 and 5 are this class's fields; indices below 4 go to the superclass, and 6 or
      // more throws IllegalStateException, which checkState rethrows unchanged.
      if(index >= 4) {
        switch(index - 4) {
          case(0) :
            return this.languageTag;
          case(1) :
            return this.iconID;
          default :
            throw new IllegalStateException("wrong index: " + index);
        }
      } else {
        return super._ln_getFieldValue(index);
      }
    } catch(IllegalStateException ex) {
      throw checkState(ex);
    }
  }

  @Override
  public void _ln_setFieldValue(int index, Object value) {
    try {
      if(index >= 4) {
        switch(index - 4) {
          case(0) :
             this.languageTag = (String) value;
            break;
          case(1) :
            // Unboxes into the primitive iconID, so the value must be a non-null Integer.
            this.iconID = (Integer) value;
            break;
          default :
            throw new IllegalStateException("wrong index: " + index);
        }
      } else {
        super._ln_setFieldValue(index,value);
      }
    } catch(IllegalStateException ex) {
      throw checkState(ex);
    }
  }

  @Override
  public int _ln_getFieldCount() {
    // Four superclass fields plus languageTag and iconID.
    return 6;
  }

  @Override
  public String _ln_getFieldName(int index) {
    try {
      if(index >= 4) {
        switch(index - 4) {
          case(0) :
            return "languageTag";
          case(1) :
            return "iconID";
          default :
            throw new IllegalStateException("wrong index: " + index);
        }
      } else {
        return super._ln_getFieldName(index);
      }
    } catch(IllegalStateException ex) {
      throw checkState(ex);
    }
  }

  @Override
  public boolean _ln_isSwappedField(int index) {
    try {
      if(index >= 4) {
        switch(index - 4) {
          case(0) :
           // Neither of this class's fields is kept as swap data.
           return false;
          case(1) :
            return false;
          default :
            throw new IllegalStateException("wrong index: " + index);
        }
      } else {
        return super._ln_isSwappedField(index);
      }
    } catch(IllegalStateException ex) {
      throw checkState(ex);
    }
  }

  private Object getIconField(int index, Transaction txn) {
    return this._ln_getChangeManager(txn).getFieldValue(this,index + 4,txn);
  }

  private void setIconField(Object value, int index, Transaction txn) {
    this._ln_getChangeManager(txn).setFieldValue(this,index + 4,value,txn);
  }

  private Object getSwapField(int index, Transaction txn) {
    // Swap data is addressed from the superclass field count, not from the fixed offset 4 used by
    // the icon accessors.
    return txn.readSwapData(this,super._ln_getFieldCount() + index);
  }

  private void setSwapField(Object value,int index,Transaction txn) {
    txn.writeSwapData(this,super._ln_getFieldCount() + index,(Data) value);
  }

  /**
   * Both constructors hand their argument to the superclass only and set no field here.
   */
  public RFCLanguageSimpleCategoryMember(LogConstructorElement p) {
    super(p);
  }

  public RFCLanguageSimpleCategoryMember(InstanceConstructorElement p) {
    super(p);
  }

  private static IllegalStateException checkState(IllegalStateException ex) {
    return ex;
  }

}
