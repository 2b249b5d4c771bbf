/*
 * A persistent voting choice that holds a name, a description and a vote count in three
 * transaction-managed fields with no superclass offset. The public constructors funnel into the
 * three-argument one, which rejects a negative count. Every getter and update reads and writes
 * through the current transaction's change manager. Options convert to VotingOptionContainer and
 * to XML attributes and back, and options built from a container or as a copy start at a count of
 * zero.
 */
package com.calnolio.adam.database.model.voting;

import com.calnolio.adam.shared.VotingOptionContainer;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * One choice in a voting with its name, description and vote count. All three are read and
 * written through the transaction.
 */
@SuppressWarnings("unused")
@Persistent
public class VotingOption extends DefaultPersistentObject implements  DefaultObjectGraphMember {

      /**
       * Backing slots for indices 0 to 2; only the _ln_ accessors touch them directly.
       */
      private String _ln_name;

      private String _ln_description;

      private int _ln_count;

    // indices of the persistent fields
    private static int NAME_INDEX = 0;
    private static int DESCRIPTION_INDEX = 1;
    private static int COUNT_INDEX = 2;
    /**
     * FIELD_COUNT matches the literal 3 returned by _ln_getFieldCount.
     */
    private static int FIELD_COUNT = 3;

    /**
     * A negative start count throws before any field is written. Name and description are stored
     * without checks.
     */
    public VotingOption(String initOptionName, String initDescription, int startCount) {
        super();
        Transaction transaction = Transaction.current();
        if (startCount < 0) {
            throw new IllegalArgumentException("The start count should be higher or equals 0.");
        }
        // Name, description and count are all written through writeField.
        writeField(initOptionName, NAME_INDEX, transaction);
        writeField(initDescription, DESCRIPTION_INDEX, transaction);
        writeField(Integer.valueOf(startCount), COUNT_INDEX, transaction);
    }

    /**
     * Takes only the container's name and description; the count starts at 0.
     */
    public VotingOption(VotingOptionContainer container) {
        this(container.getVotingOptionName(), container.getVotingOptionDescription(), 0);
    }

    /**
     * Reads the same attributes that fillXMLElement writes, so the element passed must be the
     * XmlVotingOption child itself, not its parent. The counter still goes through the
     * negative-count check.
     */
    public VotingOption(LNElement element){
        this(XMLUtil.getString(element, "xmlVotingOptionName"),
        XMLUtil.getString(element, "xmlVotingOptionDescription"),
        XMLUtil.getInteger(element, "xmlVotingOptionCounter"));
    }

    public VotingOptionContainer createVotingOptionContainer(){
        return new VotingOptionContainer(getName(), getDescription(), getCount());
    }

    /**
     * Same name and description, with the count reset to 0.
     */
    public VotingOption createVotingOptionCopy(){
        return new VotingOption(getName(), getDescription(), 0);
    }



     public String getName() {
        Transaction transaction = Transaction.current();
        return (String) readField(NAME_INDEX, transaction);
    }

     public String getDescription() {
        Transaction transaction = Transaction.current();
        return (String) readField(DESCRIPTION_INDEX, transaction);
    }

    /**
     * Unboxes the Integer stored by the constructor or by incrementBy.
     */
    public int getCount() {
        Transaction transaction = Transaction.current();
        return (Integer) readField(COUNT_INDEX, transaction);
    }

    /**
     * Adds one per loop pass and reads the field again each time. For a count of 4 and incrementBy
     * 3, the writes are 5, 6 and 7. Zero or negative steps throw before anything is read.
     */
    public void incrementBy(int incrementBy){
        Transaction transaction = Transaction.current();
        if (incrementBy <= 0) {
            throw new IllegalArgumentException("The increment by count has to be at a positiver equals greater 1.");
        }
        for (int i = 0; i < incrementBy; i++) {
            writeField(Integer.valueOf(((Integer) readField(COUNT_INDEX, transaction)).intValue() + 1), COUNT_INDEX, transaction);
        }
    }

 /**
  * Appends one XmlVotingOption child whose three attributes the LNElement constructor reads back.
  * The count is written as it stands, so a round trip keeps it.
  */
 public void fillXMLElement(LNElement root){
    LNElement child = new LNElement("XmlVotingOption");
     child.setAttribute("xmlVotingOptionName", XMLUtil.toString(getName()));
     child.setAttribute("xmlVotingOptionDescription", XMLUtil.toString(getDescription()));
     child.setAttribute("xmlVotingOptionCounter", XMLUtil.toString(getCount()));
     root.addChild(child);
 }

    /**
     * Indices are absolute and start at 0, because readField and writeField add no offset.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return _ln_name;
            case 1:
                return _ln_description;
            case 2:
                return _ln_count;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                _ln_name = (String) value;
                return;
            case 1:
                _ln_description = (String) value;
                return;
            case 2:
                _ln_count = (Integer) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 3;
    }

    /**
     * The count field is persisted under the name optionCount.
     */
    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "name";
            case 1:
                return "description";
            case 2:
                return "optionCount";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * No field is swapped, so all three go through readField and writeField.
     */
    public boolean _ln_isSwappedField(int index) {
        switch (index) {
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

    // field access goes through the transaction's change manager
    private Object readField(int index, Transaction transaction) {
        // The offset is 0, so local and absolute indices are the same; for example, COUNT_INDEX 2
        // is slot 2.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
    }

    private Object readSwappedField(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * These two constructors bypass the checking constructor and write no fields.
     */
    public VotingOption(LogConstructorElement element) {
        super(element);
    }

    public VotingOption(InstanceConstructorElement element) {
        super(element);
    }
}
