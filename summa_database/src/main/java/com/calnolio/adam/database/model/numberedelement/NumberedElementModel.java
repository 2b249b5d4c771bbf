/*
 * Hands out consecutive numbers for each category string, keeping the next number for each
 * category in a persistent map. consumeNextNumber reads and advances that map. exportXML and
 * importXML move the map to and from XML, and importXML also accepts an older layout that holds
 * only an RFC counter. The remaining methods expose the map to the persistence layer as field
 * index 3, after the three indices the superclass handles.
 */
package com.calnolio.adam.database.model.numberedelement;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class NumberedElementModel extends DefaultIdentifiable implements DefaultObjectGraphMember {

  /**
   * Written by exportXML and checked by importXML, which throws IllegalArgumentException on any
   * other value.
   */
  private static String versionID = "1";

  /**
   * Maps a category to the next number to hand out; a missing key means no number has been
   * consumed for that category yet.
   */
  private PersistentMap<String, Integer> nextNumbers;

  private static int defaultCount = 0;

  /**
   * First number a new category gets; its successor is stored at the same time.
   */
  private static int firstNumber = 1;

  // default instantiation
  public NumberedElementModel(long vid) {
    super(vid, (NameData) Name.valueOf("NumberedElementModel"));
    this.nextNumbers = new PersistentHashMap<String, Integer>();
  }

  /**
   * Returns the stored value and stores that value plus one. Example: the first call for "RFC"
   * finds no entry, stores 2 and returns 1; the next call finds 2, stores 3 and returns 2.
   */
  public int consumeNextNumber(String category) {
    Integer cnt = this.nextNumbers.get(category);
    if (cnt == null) {
      this.nextNumbers.put(category, NumberedElementModel.firstNumber + 1);
      return NumberedElementModel.firstNumber;
    } else {
      this.nextNumbers.put(category, cnt + 1);
      return cnt;
    }
  }

  public void exportXML(XMLFileWriter xmlWriter) {
    xmlWriter.setVersionID(versionID);
    LNElement root = xmlWriter.getLNRootElement();
    LNElement mapElement = new LNElement("NumberedElementModel");
    // Adds one Entry element per category, carrying its next number, in the map's iteration order.
    for (Map.Entry<String, Integer> entry : this.nextNumbers.entrySet()) {
      LNElement number = new LNElement("Entry");
      number.setAttribute("key", XMLUtil.toString(entry.getKey()));
      number.setAttribute("value", XMLUtil.toString(entry.getValue().intValue()));
      mapElement.addChild(number);
    }
    root.addChild(mapElement);
  }

  public void importXML(XMLFileReader xmlReader) {
    if (!NumberedElementModel.versionID.equals(xmlReader.getVersionID())) {
      throw new IllegalArgumentException("unsupported versionID = " + xmlReader.getVersionID());
    }

    // If the root has an RFCModel child, the older layout is read: its nextRFCNumber, when
    // present, becomes the counter for category "RFC".
    LNElement rfcModelElement = xmlReader.getRootLNElement().getChild("RFCModel");
    if (rfcModelElement != null) {
      // RFCModel xml-format
      if (XMLUtil.containsAttribute(rfcModelElement, "nextRFCNumber")) {
        // set value
        this.nextNumbers.put("RFC", XMLUtil.getInteger(rfcModelElement, "nextRFCNumber"));
      }
    } else {
      // NumberedElementModel xml-format
      List<LNElement> entries = xmlReader.getRootLNElement().getChild("NumberedElementModel").getChildren("Entry");
      // Entries are merged with put, so imported keys overwrite their counters while keys not in
      // the file keep their current values.
      for (LNElement entry : entries) {
        // set value
        this.nextNumbers.put(XMLUtil.getString(entry, "key"), XMLUtil.getInteger(entry, "value"));
      }
    }
  }

  /**
   * Returns the field itself, so changes made through it change the counters.
   */
  public PersistentMap<String, Integer> getNextNumbers() {
    return nextNumbers;
  }

  @NotNull
  @Override
  public Set<Permission> getWriteAccessPermissions() {
    return Collections.emptySet();
  }

  protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
    // KILL accepted -> no reject reasons
  }

  private static IllegalArgumentException unwrapError(IllegalArgumentException e) {
    return e;
  }

  /**
   * Indices 0 to 2 go to the superclass and index 3 is nextNumbers; for example, i = 3 becomes
   * case 0. Any other index throws IllegalStateException.
   */
  public Object _ln_getFieldValue(int i) {
    try {
      if (i < 3) {
        return super._ln_getFieldValue(i);
      }
    } catch (IllegalArgumentException e) {
      throw NumberedElementModel.unwrapError(e);
    }
    switch (i - 3) {
      case 0:
        return nextNumbers;
    }
    throw new IllegalStateException("wrong index: " + i);
  }

  /**
   * Uses the same index layout as _ln_getFieldValue; the value for index 3 is cast to the map
   * type.
   */
  public void _ln_setFieldValue(int i, Object o) {
    try {
      if (i < 3) {
        super._ln_setFieldValue(i, o);
        return;
      }
    } catch (IllegalArgumentException e) {
      throw NumberedElementModel.unwrapError(e);
    }
    switch (i - 3) {
      case 0:
        nextNumbers = (PersistentMap<String, Integer>) o;
        return;
    }
    throw new IllegalStateException("wrong index: " + i);
  }

  public int _ln_getFieldCount() {
    // Three superclass fields plus nextNumbers.
    return 4;
  }

  public String _ln_getFieldName(int i) {
    try {
      if (i < 3) {
        return super._ln_getFieldName(i);
      }
    } catch (IllegalArgumentException e) {
      throw NumberedElementModel.unwrapError(e);
    }
    switch (i - 3) {
      case 0:
        return "nextNumbers";
    }
    throw new IllegalStateException("wrong index: " + i);
  }

  public boolean _ln_isSwappedField(int i) {
    try {
      if (i < 3) {
        return super._ln_isSwappedField(i);
      }
    } catch (IllegalArgumentException e) {
      throw NumberedElementModel.unwrapError(e);
    }
    switch (i - 3) {
      case 0:
        // nextNumbers is kept as a regular field, not as swap data.
        return false;
    }
    throw new IllegalStateException("wrong index: " + i);
  }

  /**
   * Own field index 0 becomes absolute index 3 through the transaction's change manager.
   */
  private Object readField(int fieldIndex, Transaction tx) {
    return this._ln_getChangeManager(tx).getFieldValue(this, fieldIndex + 3, tx);
  }

  private void writeField(Object value, int fieldIndex, Transaction tx) {
    this._ln_getChangeManager(tx).setFieldValue(this, fieldIndex + 3, value, tx);
  }

  /**
   * Offsets by the superclass field count at call time rather than the fixed 3 used elsewhere.
   */
  private Object readSwapField(int fieldIndex, Transaction tx) {
    return tx.readSwapData(this, fieldIndex + super._ln_getFieldCount());
  }

  private void writeSwapField(Object value, int fieldIndex, Transaction tx) {
    tx.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
  }

  /**
   * Unlike the vid constructor, this and the next constructor do not create the map.
   */
  public NumberedElementModel(LogConstructorElement producer) {
    super(producer);
  }

  public NumberedElementModel(InstanceConstructorElement producer) {
    super(producer);
  }

}
