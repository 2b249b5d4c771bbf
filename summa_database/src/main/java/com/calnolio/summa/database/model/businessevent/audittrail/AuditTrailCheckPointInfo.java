/*
 * Stores a persistent audit checkpoint: a creation timestamp, the OID of a user and that user's
 * name. Every read and write goes through the change manager of the current transaction, using
 * indices 0 to 2, and these must match the cases of the _ln_ switch methods. The no-argument
 * constructor captures the current time and user; the element constructor restores the values that
 * toElement serialized. getUser and getUserName resolve the user live, and getUserName falls back
 * to the stored name when the lookup fails.
 */
package com.calnolio.summa.database.model.businessevent.audittrail;

import com.calnolio.changeevent.database.model.ChangeEventManager;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.locale.legacy.GermanStringToDataLegacy;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointInfoContainer;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.base_data.time.point.UTC;
import ln.base_encode.Encodings;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
public class AuditTrailCheckPointInfo extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * XML attribute names: toElement writes timeStamp, userOID and userNameData, while userName is
     * only read on load, as an older name format.
     */
    private static String infoIdAttribute = "infoID";
    private static String timeStampAttribute = "timeStamp";
    private static String userOidAttribute = "userOID";
    private static String userNameDataAttribute = "userNameData";
    private static String userNameAttribute = "userName";

    /**
     * Backing fields are touched only by _ln_getFieldValue and _ln_setFieldValue; other members go
     * through readField and writeField.
     */
    private long timeStamp;
    private long userOid;
    private NameData userName;

    // Indices of the persistent fields
    private static int timeStampIndex = 0;
    /**
     * Each index must equal the matching case number in the _ln_ switch methods, or values land in
     * the wrong field.
     */
    private static int userOidIndex = 1;
    private static int userNameIndex = 2;
    private static int fieldCount = 3;

    /**
     * Rebuilds a checkpoint from an element in the shape toElement produces, writing into the
     * transaction from Transaction.current().
     */
    AuditTrailCheckPointInfo(LNElement element) {
        loadFromElement(element);
    }

    /**
     * Stamps the instance with the current UTC epoch millis and the acting user, written into the
     * transaction from Transaction.current().
     */
    AuditTrailCheckPointInfo() {
        super();
        Transaction transaction = Transaction.current();

        writeField(UTC.now().toEpochMillis(), timeStampIndex, transaction);
        User user = UserModel.currentUser();
        // The real user is stored only if the model is initialized and a current user exists;
        // otherwise OID -2 and its name from ChangeEventManager are stored, so isSystemUser then
        // returns true.
        if (ModelRoot.isModelInitialized() && user != null) {
            writeField(user.getObjectID(), userOidIndex, transaction);
            writeField(user.getNameData(), userNameIndex, transaction);
        } else {
            // Use the system user OID
            writeField(-2L, userOidIndex, transaction);
            writeField(ChangeEventManager.current().getNameForUserOID(-2L), userNameIndex, transaction);
        }
    }

    /**
     * @return This {@link AuditTrailCheckPointInfo}'s time stamp.
     */
    public final long getTimeStamp() {
        Transaction transaction = Transaction.current();
        // The value is stored as a boxed Long by writeField, hence the cast before unboxing.
        return (Long) readField(timeStampIndex, transaction);
    }

    /**
     * @return This {@link AuditTrailCheckPointInfo}'s {@link User}.
     *
     *         Note: Returns null if the user cannot be found.
     */
    public final User getUser() {
        Transaction transaction = Transaction.current();
        try {
            // Looks the user up by the stored OID; an IdentifiableNotFoundException becomes a null
            // return instead of propagating.
            return (User) IdentifiableManager.current().getIdentifiable(((Long) readField(userOidIndex, transaction)).longValue());
        } catch (IdentifiableNotFoundException e) {
            return null;
        }
    }

    /**
     * @return True if this {@link AuditTrailCheckPointInfo}'s user is the system user.
     */
    public boolean isSystemUser() {
        Transaction transaction = Transaction.current();
        return ((Long) readField(userOidIndex, transaction)).longValue() == -2L;
    }

    /**
     * @return This {@link AuditTrailCheckPointInfo}'s {@link NameData} of the {@link User}; the stored name if the user cannot be found.
     */
    @NotNull
    public final NameData getUserName() {
        Transaction transaction = Transaction.current();
        User user = getUser();
        // A resolved user's current name data wins over the name stored at creation; the stored
        // name is used only when getUser returns null.
        return user == null ? (NameData) readField(userNameIndex, transaction) : user.getNameData();
    }

    /**
     * @return Creates a container which contains all attributes of this {@link AuditTrailCheckPointInfo}
     */
    public AuditTrailCheckPointInfoContainer createContainer() {
        Transaction transaction = Transaction.current();
        // Unlike getUserName, the container receives the stored name, not a live lookup.
        return new AuditTrailCheckPointInfoContainer((NameData) readField(userNameIndex, transaction), (Long) readField(userOidIndex, transaction),
                (Long) readField(timeStampIndex, transaction));
    }

    LNElement toElement(String elementName) {
        Transaction transaction = Transaction.current();
        LNElement result = new LNElement(elementName);
        // Timestamp and OID are written as strings, and the name is written through Encodings
        // under userNameData, never under the older userName attribute.
        result.setAttribute(timeStampAttribute, XMLUtil.toString(((Long) readField(timeStampIndex, transaction)).longValue()));
        result.setAttribute(userNameDataAttribute, Encodings.encodeToXML((NameData) readField(userNameIndex, transaction)));
        result.setAttribute(userOidAttribute, XMLUtil.toString(((Long) readField(userOidIndex, transaction)).longValue()));
        return result;
    }

    private void loadFromElement(LNElement element) {
        Transaction transaction = Transaction.current();
        writeField(XMLUtil.getLong(element, timeStampAttribute), timeStampIndex, transaction);
        writeField(XMLUtil.getLong(element, userOidAttribute), userOidIndex, transaction);
        // An element carrying userName takes the older import path even if it also has
        // userNameData; only elements without userName decode userNameData.
        if (XMLUtil.containsAttribute(element, userNameAttribute)) {
            writeField(GermanStringToDataLegacy.getNameByImport(element, userNameAttribute), userNameIndex, transaction);
        } else {
            writeField((NameData) Encodings.decodeFromXML(XMLUtil.getString(element, userNameDataAttribute)), userNameIndex, transaction);
        }
    }

    /**
     * Maps an index to its backing field: 0 is timeStamp, 1 is userOid, 2 is userName; any other
     * index throws IllegalStateException.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return timeStamp;
            case 1:
                return userOid;
            case 2:
                return userName;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                // Casting to Long and unboxing into a long field means a null value throws
                // NullPointerException.
                timeStamp = (Long) value;
                return;
            case 1:
                userOid = (Long) value;
                return;
            case 2:
                userName = (NameData) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must stay equal to the number of cases handled by the index switches.
        return 3;
    }

    /**
     * The returned names use "userOID" rather than the Java field name userOid.
     */
    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "timeStamp";
            case 1:
                return "userOID";
            case 2:
                return "userName";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Every valid index reports false; an index outside 0 to 2 throws.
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

    /**
     * Reads ask the transaction's change manager for the value instead of reading the backing
     * field directly.
     */
    private Object readField(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
    }

    /**
     * Swap slots are offset by the superclass field count, so index 0 here follows all of the
     * parent's fields.
     */
    private Object readSwapField(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Only delegates to the superclass and, unlike the other constructors, writes no field itself.
     */
    public AuditTrailCheckPointInfo(LogConstructorElement element) {
        super(element);
    }

    public AuditTrailCheckPointInfo(InstanceConstructorElement element) {
        super(element);
    }
}
