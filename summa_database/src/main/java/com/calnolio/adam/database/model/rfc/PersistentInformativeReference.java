/*
 * Holds one informative reference, made of a type, an optional link, an optional text and an
 * object id, as a persistent object whose link, text and oid are read and written through the
 * current Transaction's change manager. Instances are built from a shared InformativeReference,
 * from an XML element, from a bare type, or by creatCopy. getXMLElement writes the attributes that
 * the XML constructor reads back. The reference and XML constructors give the oid a real object id
 * only for ADAM_LINK references and store -1 for every other type. The generated _ln_ methods map
 * field indices 0 to 3 onto the four fields for the persistence layer.
 */
package com.calnolio.adam.database.model.rfc;

import com.calnolio.adam.shared.rfc.InformativeReference;
import com.calnolio.adam.shared.rfc.InformativeReferenceType;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public class PersistentInformativeReference extends DefaultPersistentObject implements
    DefaultObjectGraphMember {

  /**
   * Assigned directly in the constructors and read directly by getReferenceType, never written
   * through setPersistentField the way link, text and oid are.
   */
  private InformativeReferenceType  referenceType;
  private String                    link;
  private String                    text;
  private long oid;

  /**
   * Sets only the type; link, text and oid are left for the caller to set, as creatCopy does right
   * after calling it.
   */
  public PersistentInformativeReference(InformativeReferenceType referenceType) {
    super();
    this.referenceType = referenceType;
  }

  public PersistentInformativeReference(InformativeReference informativeReference) {
    super();

    // One transaction is fetched once and passed to all three setters, so every write goes through
    // the same one.
    Transaction txn = Transaction.current();

    referenceType = informativeReference.getReferenceType();

    setLink(informativeReference.getLink(), txn);
    setText(informativeReference.getText(), txn);
    // Only an ADAM_LINK reference takes the object id of its identifiable view, which must then be
    // present; a reference of any other type gets oid -1.
    setOid(referenceType == InformativeReferenceType.ADAM_LINK ? informativeReference.getIdentifiableView().getObjectID() : -1L, txn);
  }


  public PersistentInformativeReference(LNElement xmlElement) {
    super();
    // The type is set before loadFromXML because that method checks for ADAM_LINK; Enum.valueOf
    // throws IllegalArgumentException if the attribute holds no constant name.
    referenceType = InformativeReferenceType.valueOf(XMLUtil.getString(xmlElement, "referenceType"));
    loadFromXML(xmlElement);
  }

  public InformativeReferenceType getReferenceType() {
    return referenceType;
  }

  public String getLink() {
    return getLink(Transaction.current());
  }

  private String getLink(Transaction txn) {
    return (String) getPersistentField(linkIndex, txn);
  }

  public void setLink(String link) {
    setLink(link, Transaction.current());
  }

  private void setLink(String link, Transaction txn) {
    setPersistentField(link, linkIndex, txn);
  }

  public String getText() {
    return getText(Transaction.current());
  }

  private String getText(Transaction txn) {
    return (String) getPersistentField(textIndex, txn);
  }

  public void setText(String text) {
    setText(text, Transaction.current());
  }

  private void setText(String text, Transaction txn) {
    setPersistentField(text, textIndex, txn);
  }

  @Override
  public LNElement getXMLElement(String xmlTag) {
    Transaction txn = Transaction.current();

    LNElement xmlElement = new LNElement(xmlTag);
    xmlElement.setAttribute("referenceType", referenceType.name());

    // A null link or text is left out of the element, and loadFromXML restores it as null through
    // its default argument.
    if (getLink(txn) != null) {
      xmlElement.setAttribute("link", XMLUtil.toString(getLink(txn)));
    }

    if (getText(txn) != null) {
      xmlElement.setAttribute("text", XMLUtil.toString(getText(txn)));
    }

    // oid is written only for ADAM_LINK, matching loadFromXML, which ignores it for other types
    // and stores -1.
    if (referenceType == InformativeReferenceType.ADAM_LINK) {
      xmlElement.setAttribute("oid", XMLUtil.toString(getOid(txn)));
    }

    return xmlElement;
  }

  /**
   * Returns a new object of the same type holding the link, text and oid read in the current
   * transaction; the original is left unchanged.
   */
  public PersistentInformativeReference creatCopy() {
    Transaction txn = Transaction.current();

    PersistentInformativeReference copyReference = new PersistentInformativeReference(referenceType);
    copyReference.setLink(getLink(txn), txn);
    copyReference.setText(getText(txn), txn);
    copyReference.setOid(getOid(txn), txn);

    return copyReference;
  }

  private void loadFromXML(LNElement xmlElement) {
    Transaction txn = Transaction.current();
    
    setLink(XMLUtil.getString(xmlElement, "link", null), txn);
    setText(XMLUtil.getString(xmlElement, "text", null), txn);

    // An ADAM_LINK element without an oid attribute also takes the else branch and gets -1, so
    // both branches leave oid set.
    if (referenceType == InformativeReferenceType.ADAM_LINK && XMLUtil.containsAttribute(xmlElement, "oid")) {
      setOid(XMLUtil.getLong(xmlElement, "oid"), txn);
    }
    else {
      setOid(-1, txn);
    }
  }

  public long getOid() {
    return getOid(Transaction.current());
  }

  private long getOid(Transaction txn) {
    // The stored object is cast to Long and unboxed, so a null stored there would throw
    // NullPointerException.
    return (Long) getPersistentField(oidIndex, txn);
  }

  private void setOid(long oid, Transaction txn) {
    setPersistentField(oid, oidIndex, txn);
  }

  //========================================================
  // Generated code
  //========================================================

  private static int referenceTypeIndex = 0;
  /**
   * Field indices as seen by the change manager; getPersistentField adds an offset of 0, so
   * linkIndex 1 reaches the case(1) branch of _ln_getFieldValue.
   */
  private static int linkIndex = 1;
  private static int textIndex = 2;
  private static int oidIndex = 3;
  private static int fieldCountOffset = 4;

  @Override
  public Object _ln_getFieldValue(int index) {
    // Switches on the same indices 0 to 3 as the static index fields; any other index throws
    // IllegalStateException, which checkState passes on unchanged.
    try {
      switch(index) {
        case(0) :
          return this.referenceType;
        case(1) :
          return this.link;
        case(2) :
          return this.text;
        case(3) :
          return this.oid;
        default :
          throw new IllegalStateException("wrong index: " + index);
      }
    } catch(IllegalStateException ex) {
      throw checkState(ex);
    }
  }

  @Override
  public void _ln_setFieldValue(int index, Object value) {
    try {
      switch(index) {
        case(0) :
           this.referenceType = (InformativeReferenceType) value;
          break;
        case(1) :
           this.link = (String) value;
          break;
        case(2) :
           this.text = (String) value;
          break;
        case(3) :
          // Unboxes into the primitive oid field, so the value must be a non-null Long.
          this.oid = (Long) value;
          break;
        default :
          throw new IllegalStateException("wrong index: " + index);
      }
    } catch(IllegalStateException ex) {
      throw checkState(ex);
    }
  }

  @Override
  public int _ln_getFieldCount() {
    // Must match the four cases handled by the switch methods.
    return 4;
  }

  @Override
  public String _ln_getFieldName(int index) {
    try {
      switch(index) {
        case(0) :
          return "referenceType";
        case(1) :
          return "link";
        case(2) :
          return "text";
        case(3) :
          return "oid";
        default :
          throw new IllegalStateException("wrong index: " + index);
      }
    } catch(IllegalStateException ex) {
      throw checkState(ex);
    }
  }

  @Override
  public boolean _ln_isSwappedField(int index) {
    try {
      switch(index) {
        case(0) :
          // None of the four fields is kept as swap data.
          return false;
        case(1) :
          return false;
        case(2) :
          return false;
        case(3) :
          return false;
        default :
          throw new IllegalStateException("wrong index: " + index);
      }
    } catch(IllegalStateException ex) {
      throw checkState(ex);
    }
  }

  private Object getPersistentField(int index, Transaction txn) {
    return this._ln_getChangeManager(txn).getFieldValue(this,index + 0,txn);
  }

  private void setPersistentField(Object value, int index, Transaction txn) {
    this._ln_getChangeManager(txn).setFieldValue(this,index + 0,value,txn);
  }

  private Object getSwapField(int index, Transaction txn) {
    // Swap data is addressed past the superclass field count, a different base from the +0 used by
    // the persistent field helpers.
    return txn.readSwapData(this,index + super._ln_getFieldCount());
  }

  private void setSwapField(Object value,int index,Transaction txn) {
    txn.writeSwapData(this,index + super._ln_getFieldCount(),(Data) value);
  }

  /**
   * Both constructors below hand their argument straight to the superclass and set no field here.
   */
  public PersistentInformativeReference(LogConstructorElement p) {
    super(p);
  }

  public PersistentInformativeReference(InstanceConstructorElement p) {
    super(p);
  }

  /**
   * Returns the exception as is, so each catch block rethrows the same IllegalStateException.
   */
  private static IllegalStateException checkState(IllegalStateException ex) {
    return ex;
  }

}
