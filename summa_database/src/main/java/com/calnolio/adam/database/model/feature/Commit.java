/*
 * Records one commit as author, date, message, commit ID and its list of changed files, persisted
 * as five object fields with indices 0 to 4. The value constructor and the XML constructor each
 * create a fresh persistent list and fill it with Change objects. toXml writes the attributes and
 * one Change child per change in the form the XML constructor reads back. The date goes through
 * DateTime's encode and TYPE.decode, and the message through its plain string and VarChar.valueOf.
 */
package com.calnolio.adam.database.model.feature;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.VarChar;
import ln.base_data.time.point.DateTime;
import ln.base_encode.DecodingException;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

@Persistent
public class Commit extends DefaultPersistentObject implements DefaultObjectGraphMember {

    private String author;
    private DateTime date;
    private VarChar message;
    private String commitId;
    /**
     * Ordered file changes of the commit, each a Change with its own persistent fields.
     */
    private PersistentList<Change> changes;

    private static int authorIndex = 0;
    private static int dateIndex = 1;
    private static int messageIndex = 2;
    private static int commitIdIndex = 3;
    private static int changesIndex = 4;
    // Number of persistent fields declared by this class
    private static int ownFieldCount = 5;

    Commit(@NotNull String author, @NotNull DateTime date, @NotNull VarChar message, @NotNull String commitId, @NotNull List<Change> changes) {
        // Created first so addAll below has a list to fill; only the elements of the caller's list
        // are added, not the list itself.
        this.changes = new PersistentArrayList<>();
        this.author = author;
        this.date = date;
        this.message = message;
        this.commitId = commitId;
        this.changes.addAll(changes);
    }

    Commit(@NotNull LNElement xml) {
        // Assigned before the try so the changes::add reference below binds to this list; a method
        // reference on a null target throws NullPointerException at once.
        changes = new PersistentArrayList<>();
        try {
            this.author = xml.getAttribute("author");
            // The attribute must be in the form DateTime.encode produces, as toXml writes it;
            // otherwise DecodingException is raised.
            this.date = (DateTime) DateTime.TYPE.decode(xml.getAttribute("date"));
            this.message = VarChar.valueOf(xml.getAttribute("message"));
            this.commitId = xml.getAttribute("commitId");
            // Each Change child goes through Change's XML constructor and is kept in document
            // order.
            xml.getChildren("Change").stream().map(Change::new).forEach(changes::add);
        } catch (DecodingException e) {
            // DecodingException is checked, so it is rethrown unchecked with the original as its
            // cause.
            throw new IllegalStateException("snh: Can't decode: " + e.getMessage(), e);
        }
    }

    @NotNull String getAuthor() {
        return this.author;
    }
    @NotNull DateTime getDate() {
        return this.date;
    }
    @NotNull VarChar getMessage() {
        return this.message;
    }
    @NotNull String getCommitId() {
        return this.commitId;
    }
    /**
     * Returns the live persistent list, so callers in the package change the commit's changes
     * through it.
     */
    @NotNull PersistentList<Change> getChanges() {
        return this.changes;
    }


    @NotNull LNElement toXml(String elementName) {
        LNElement xml = new LNElement(elementName);
        xml.setAttribute("author", author);
        // Encoded with DateTime's own encoding so the XML constructor can decode it back.
        xml.setAttribute("date", date.encode());
        // Written as the plain string and rebuilt with VarChar.valueOf when read.
        xml.setAttribute("message", message.stringValue());
        xml.setAttribute("commitId", commitId);
        changes.stream().map(ch -> ch.toXml("Change")).forEach(xml::addChild);
        return xml;
    }

    /**
     * Indices 0 to 4 follow the static index fields: author, date, message, commitId, changes; any
     * other index throws.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return author;
            case 1:
                return date;
            case 2:
                return message;
            case 3:
                return commitId;
            case 4:
                return changes;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                author = (String) value;
                return;
            case 1:
                date = (DateTime) value;
                return;
            case 2:
                message = (VarChar) value;
                return;
            case 3:
                commitId = (String) value;
                return;
            case 4:
                changes = (PersistentList) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Five own fields and no offset, matching ownFieldCount and the index tables.
     */
    @Override
    public int _ln_getFieldCount() {
        return 5;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "author";
            case 1:
                return "date";
            case 2:
                return "message";
            case 3:
                return "commitId";
            case 4:
                return "changes";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * No field is kept as swap data, the change list included.
     */
    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            case 4:
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    private Object getField(int index, Transaction transaction) {
        // The offset is 0, so the class-local index equals the object's field index.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
    }

    private void setField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
    }

    private Object readSwapField(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * These only hand the persistence element to the superclass and, unlike the other
     * constructors, create no change list.
     */
    public Commit(LogConstructorElement element) {
        super(element);
    }

    public Commit(InstanceConstructorElement element) {
        super(element);
    }
}
