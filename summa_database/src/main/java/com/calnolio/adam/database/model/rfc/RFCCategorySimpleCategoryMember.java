/*
 * Extends a simple category member with a persistent English category label, kept at field index 4
 * after the four superclass fields. The label travels with the member in three ways: through the
 * identifiable view under the user object key rfcCategoryEnglish, through updateBy from such a
 * view, and through the englishCategory XML attribute. When the XML lacks that attribute,
 * loadFromXML derives the label from the member's name. Every generated _ln_ method hands field
 * indices below 4 to the superclass.
 */
package com.calnolio.adam.database.model.rfc;

import com.calnolio.adam.database.model.develop.SimpleCategoryMember;
import com.calnolio.adam.shared.develop.RFCCategorySimpleCategoryMemberIdentifiableView;
import com.calnolio.adam.shared.develop.SimpleCategoryMemberIdentifiableView;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class RFCCategorySimpleCategoryMember extends SimpleCategoryMember implements DefaultObjectGraphMember {

  /**
   * Accessed through the change manager by getEnglishCategoryField and setEnglishCategoryField, at
   * absolute field index 4.
   */
  private String englishCategory;
  
  @Override
  public void updateBy(IdentifiableView view) {
    Transaction txn = Transaction.current();
    
    // The superclass update runs first, then the label is taken from the view's rfcCategoryEnglish
    // user object.
    super.updateBy(view);
    
    setEnglishCategory((String) view.getUserObject("rfcCategoryEnglish"), txn);
  }

  @Override
  public SimpleCategoryMemberIdentifiableView createIdentifiableView() {
    Transaction txn = Transaction.current();
    
    // Builds the RFC-specific view here instead of calling super.createIdentifiableView(), filling
    // in object id, name data, class name, archived flag and URI path.
    RFCCategorySimpleCategoryMemberIdentifiableView categoryMemberView = new RFCCategorySimpleCategoryMemberIdentifiableView(getObjectID(), getNameData(), getClass().getName(), isArchived(), IdentifiableUtil.getURIPath(this));

    // Uses the same key that updateBy and the view constructor read, so a view made here carries
    // the label back.
    categoryMemberView.setUserObject("rfcCategoryEnglish", getEnglishCategory(txn));

    return categoryMemberView;
  }

  public RFCCategorySimpleCategoryMember(RFCCategorySimpleCategoryMemberIdentifiableView categoryView) {
    super(categoryView);
    
    Transaction txn = Transaction.current();
    setEnglishCategory((String) categoryView.getUserObject("rfcCategoryEnglish"), txn);
  }

  public String getEnglishCategory() {
    return getEnglishCategory(Transaction.current());
  }

  private String getEnglishCategory(Transaction txn) {
    return (String) getEnglishCategoryField(englishCategoryIndex, txn);
  }

  private void setEnglishCategory(String englishCategory, Transaction txn) {
    setEnglishCategoryField(englishCategory, englishCategoryIndex, txn);
  }

  @Override
  public LNElement getLNXMLElement() {
    Transaction txn = Transaction.current();
    
    LNElement xmlElement = super.getLNXMLElement();
    // Written on every export; loadFromXML falls back to the name only when this attribute is
    // absent.
    xmlElement.setAttribute("englishCategory", XMLUtil.toString(getEnglishCategory(txn)));
    
    return xmlElement;
  }
  
  public RFCCategorySimpleCategoryMember(LNElement xmlElement) {
    super(xmlElement);
   
    // Runs after super(xmlElement) because its fallback reads the name through getNameAsString().
    loadFromXML(xmlElement);
  }

  @SuppressWarnings("deprecation")
  private void loadFromXML(LNElement xmlElement) {
    Transaction txn = Transaction.current();
    
    // An englishCategory attribute takes precedence over the name-based default below.
    if (XMLUtil.containsAttribute(xmlElement, "englishCategory")) {
      setEnglishCategory(XMLUtil.getString(xmlElement, "englishCategory"), txn);
    }
    else {
      // handle default values
      switch (getNameAsString()) {
        // The three listed names get fixed English labels, for example Anleitung yields
        // Instruction; the default branch copies any other name unchanged, and a null name would
        // make this String switch throw NullPointerException.
        case "Richtlinie":
          setEnglishCategory("Guideline", txn);
          break;
        case "Anleitung":
          setEnglishCategory("Instruction", txn);
          break;
        case "Design und Spezifikation":
          setEnglishCategory("Design and specification", txn);
          break;
        default:
          setEnglishCategory(getNameAsString(), txn);
      }
    }
  }

  //========================================================
  // Generated code
  //========================================================

  private static int englishCategoryIndex = 0;

  private static int nameIndex = 1;

  @Override
  public Object _ln_getFieldValue(int index) {
    try {
      // Index 4 is this class's only own field; indices 0 to 3 go to the superclass, and 5 or more
      // throws IllegalStateException, which checkState returns unchanged for rethrowing.
      if(index >= 4) {
        switch(index - 4) {
          case(0) :
            return this.englishCategory;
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
             this.englishCategory = (String) value;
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
    // Four superclass fields plus englishCategory; this must agree with the index >= 4 dispatch in
    // the methods here.
    return 5;
  }

  @Override
  public String _ln_getFieldName(int index) {
    try {
      if(index >= 4) {
        switch(index - 4) {
          case(0) :
            return "englishCategory";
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
            // englishCategory is not kept as swap data.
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

  private Object getEnglishCategoryField(int index, Transaction txn) {
    // Adds 4 to the class-relative index, so englishCategoryIndex 0 addresses absolute field 4.
    return this._ln_getChangeManager(txn).getFieldValue(this,index + 4,txn);
  }

  private void setEnglishCategoryField(Object value, int index, Transaction txn) {
    this._ln_getChangeManager(txn).setFieldValue(this,index + 4,value,txn);
  }

  private Object getSwapField(int index, Transaction txn) {
    // Swap data is addressed from the superclass field count rather than from the fixed offset 4.
    return txn.readSwapData(this,super._ln_getFieldCount() + index);
  }

  private void setSwapField(Object value,int index,Transaction txn) {
    txn.writeSwapData(this,super._ln_getFieldCount() + index,(Data) value);
  }

  /**
   * Both constructors pass their argument to the superclass only and set no field here.
   */
  public RFCCategorySimpleCategoryMember(LogConstructorElement p) {
    super(p);
  }

  public RFCCategorySimpleCategoryMember(InstanceConstructorElement p) {
    super(p);
  }

  private static IllegalStateException checkState(IllegalStateException ex) {
    return ex;
  }

}
