/*
 * Holds the employee and team-leader signature state of a form: two signed flags with their
 * timestamps, an optional user who signed on the team leader's behalf, and an optional
 * justification document. Each value lives in a transactional slot that is read and written
 * through the change manager of the current Transaction, and the own slots come after the two
 * inherited ones. The constructors either set defaults or restore the values from an XML element
 * of the kind getXMLElement produces. fillPanelData and updateByPanelData move the same values to
 * and from a panel map, and clear, signEmployee and isSigned work on those slots. The _ln_ methods
 * expose the slots by global index to the persistence layer.
 */
package com.calnolio.adam.database.model.employee.formdata;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.user.database.model.User;

import java.util.Map;

import ln.base_data.Data;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.UTC_MS;
import ln.base_encode.DecodingException;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.Nullable;

public class Signature extends AbstractFormData implements DefaultObjectGraphMember {
    /**
     * Only the _ln_ accessors touch these backing fields; the rest of the class goes through
     * readField4 and writeField4 so that every read and write follows the transaction.
     */
    private boolean employeeSigned;
    private long employeeTimestamp;

    private boolean teamLSigned;
    private long teamLTimestamp;

    @Nullable
    private User onBehalfOfTeamLeaderSigner;
    @Nullable
    private PersistentMediaDocument onBehalfOfTeamLeaderSigningJustification;

    /**
     * These positions count from zero among the own slots, and readField4 and writeField4 add 2 to
     * them; for example, teamLSignedIndex 2 reaches global slot 4, which _ln_getFieldValue maps
     * back to its case 2.
     */
    private static int employeeSignedIndex = 0;
    private static int employeeTimestampIndex = 1;
    private static int teamLSignedIndex = 2;
    private static int teamLTimestampIndex = 3;
    private static int onBehalfOfTeamLeaderSignerIndex = 4;
    private static int onBehalfOfTeamLeaderSigningJustificationIndex = 5;
    private static int spareFieldIndex = 6;

    // Constructor for creating a new instance
    public Signature(long ownerObjectID) {
        super("signature", ownerObjectID);

        Transaction txn = Transaction.current();

        // Only the two flags and the two on-behalf slots get explicit defaults here: not signed,
        // no signer and no justification.
        writeField4(false, employeeSignedIndex, txn);
        writeField4(false, teamLSignedIndex, txn);
        writeField4(null, onBehalfOfTeamLeaderSignerIndex, txn);
        writeField4(null, onBehalfOfTeamLeaderSigningJustificationIndex, txn);
    }


    // Constructor restoring the signature from an XML element
    public Signature(LNElement element,
                     long ownerObjectID) throws DecodingException {
        super(element, ownerObjectID);

        Transaction txn = Transaction.current();

        writeField4(XMLUtil.getLong(element,"employeeTimestamp"), employeeTimestampIndex, txn);
        writeField4(XMLUtil.getLong(element,"teamLTimestamp"), teamLTimestampIndex, txn);
        // When a signed attribute is missing, the flag defaults to false.
        writeField4(XMLUtil.getBoolean(element,"employeeSigned", false), employeeSignedIndex, txn);
        writeField4(XMLUtil.getBoolean(element,"teamLSigned", false), teamLSignedIndex, txn);

        // A signer ID of 0 means there is no on-behalf signer, so the slot is left unwritten; any
        // other ID is looked up through IdentifiableManager and cast to User.
        long userId = XMLUtil.getLong(element, "onBehalfOfTeamLeaderSigner");
        if (userId != 0) {
            writeField4((User) IdentifiableManager.current().getIdentifiableThrowRuntimeException(userId), onBehalfOfTeamLeaderSignerIndex, txn);
        }
        // The justification is read under the attribute name "onBehalfOfTeamLeaderSigner", the
        // same name getXMLElement passes to fillXMLElement, so the two sides must change together
        // for a round trip to work.
        writeField4(PersistentMediaDocument.fromXMLElement(element, "onBehalfOfTeamLeaderSigner", null, ownerObjectID), onBehalfOfTeamLeaderSigningJustificationIndex, txn);
    }

    @Override
    public LNElement getXMLElement(String name) {
        Transaction txn = Transaction.current();

        LNElement signatureElem = super.getXMLElement(name);

        // This stays null when no on-behalf signer is set; otherwise it becomes the signer's
        // object ID as a string.
        String onBehalfUserId = null;
        // An IllegalStateException thrown while the slots are read, such as the wrong-index error
        // of the _ln_ accessors, is rethrown through wrapException, which returns the same
        // exception.
        try {
            signatureElem.setAttribute("employeeSigned", XMLUtil.toString(((boolean)readField4(employeeSignedIndex, txn))));
            signatureElem.setAttribute("teamLSigned", XMLUtil.toString(((boolean)readField4(teamLSignedIndex, txn))));
            signatureElem.setAttribute("employeeTimestamp", XMLUtil.toString(((long)readField4(employeeTimestampIndex, txn))));
            signatureElem.setAttribute("teamLTimestamp", XMLUtil.toString(((long)readField4(teamLTimestampIndex, txn))));

            if ((User)readField4(onBehalfOfTeamLeaderSignerIndex, txn) != null)
                onBehalfUserId = XMLUtil.toString(((User)readField4(onBehalfOfTeamLeaderSignerIndex, txn)).getObjectID());
        } catch (IllegalStateException e) {
            throw wrapException(e);
        }
        signatureElem.setAttribute("onBehalfOfTeamLeaderSigner", onBehalfUserId);
        PersistentMediaDocument.fillXMLElement(signatureElem, (PersistentMediaDocument)readField4(onBehalfOfTeamLeaderSigningJustificationIndex, txn), "onBehalfOfTeamLeaderSigner");

        return signatureElem;
    }

    @Override
    public void fillPanelData(Map<String, Object> data) {
        Transaction txn = Transaction.current();

        // The superclass entries go in first, then the own values under keys built by the
        // inherited key().
        super.fillPanelData(data);
        data.put(key("_employeeSigned"), (boolean)readField4(employeeSignedIndex, txn));
        data.put(key("_teamLSigned"), (boolean) readField4(teamLSignedIndex, txn));

        // A timestamp is only exposed when its flag is true: with teamLSigned false,
        // _teamLTimestamp is null whatever is stored, and with true the stored long goes through
        // TimeUtil.legacyLongToUTC to a local date-time.
        data.put(key("_employeeTimestamp"), ((boolean)readField4(employeeSignedIndex, txn)) ? TimeUtil.legacyLongToUTC((long) readField4(employeeTimestampIndex, txn)).toLocalDateTime() : null);
        data.put(key("_teamLTimestamp"), ((boolean)readField4(teamLSignedIndex, txn)) ? TimeUtil.legacyLongToUTC((long) readField4(teamLTimestampIndex, txn)).toLocalDateTime() : null);

        // The signer goes out as an identifiable view and the justification as a new
        // MediaDocument, and each is null when its slot is empty.
        data.put(key("_onBehalfOfTeamleaderSigner"), ((User) readField4(onBehalfOfTeamLeaderSignerIndex, txn)) != null ? ((User) readField4(onBehalfOfTeamLeaderSignerIndex, txn)).createIdentifiableView() : null);
        data.put(key("_onBehalfOfTeamleaderSigningJustification"), ((PersistentMediaDocument) readField4(onBehalfOfTeamLeaderSigningJustificationIndex, txn)) != null ? ((PersistentMediaDocument)readField4(onBehalfOfTeamLeaderSigningJustificationIndex, txn)).createMediaDocument() : null);
    }

    @Override
    public void updateByPanelData(Map<String, Object> data) {
        Transaction txn = Transaction.current();

        super.updateByPanelData(data);
        // The flags are written before the timestamps because the next lines read them back in the
        // same transaction to decide whether the panel date counts. The map must hold Boolean
        // values here, since a null fails when it is unboxed.
        writeField4((boolean)data.get(key("_employeeSigned")), employeeSignedIndex, txn);
        writeField4((boolean)data.get(key("_teamLSigned")), teamLSignedIndex, txn);
        // When signed, the panel DateTime goes through toUTC and legacyUTCToLong; when unsigned, 0
        // is stored and the panel date is ignored, so unticking a box clears an earlier timestamp.
        writeField4(((boolean)readField4(employeeSignedIndex, txn)) ? TimeUtil.legacyUTCToLong(((DateTime) data.get(key("_employeeTimestamp"))).toUTC()) : 0, employeeTimestampIndex, txn);
        writeField4(((boolean)readField4(teamLSignedIndex, txn)) ? TimeUtil.legacyUTCToLong(((DateTime) data.get(key("_teamLTimestamp"))).toUTC()) : 0, teamLTimestampIndex, txn);
        // A null in the panel removes the on-behalf signer.
        writeField4((User)data.get(key("_onBehalfOfTeamleaderSigner")), onBehalfOfTeamLeaderSignerIndex, txn);

        MediaDocument newDoc = (MediaDocument)data.get(key("_onBehalfOfTeamleaderSigningJustification"));
        // With no document in the panel, the stored justification is passed to
        // PersistentMediaDocument.delete, and whatever delete returns becomes the new slot value.
        if (newDoc == null) {
            writeField4(PersistentMediaDocument.delete((PersistentMediaDocument)readField4(onBehalfOfTeamLeaderSigningJustificationIndex, txn)), onBehalfOfTeamLeaderSigningJustificationIndex, txn);
        } else {
            if ((PersistentMediaDocument)readField4(onBehalfOfTeamLeaderSigningJustificationIndex, txn) == null) {
                // A new PersistentMediaDocument is stored first and then read back from the slot
                // to be filled, so the object that gets filled is the one the transaction holds;
                // an existing document is updated in place instead.
                writeField4(new PersistentMediaDocument(), onBehalfOfTeamLeaderSigningJustificationIndex, txn);
                ((PersistentMediaDocument)readField4(onBehalfOfTeamLeaderSigningJustificationIndex, txn)).fillWithMediaDocument(newDoc, getOwnerObjectID());
            } else
                ((PersistentMediaDocument)readField4(onBehalfOfTeamLeaderSigningJustificationIndex, txn)).updateBy(newDoc, getOwnerObjectID());
        }
    }


    public void clear() {
        Transaction txn = Transaction.current();

        // Every slot is reset to the unsigned state: both flags false, both timestamps 0, no
        // signer, and the justification passed to delete as in updateByPanelData.
        writeField4(false, employeeSignedIndex, txn);
        writeField4(0L, employeeTimestampIndex, txn);
        writeField4(false, teamLSignedIndex, txn);
        writeField4(0L, teamLTimestampIndex, txn);
        writeField4(null, onBehalfOfTeamLeaderSignerIndex, txn);
        writeField4(PersistentMediaDocument.delete((PersistentMediaDocument)readField4(onBehalfOfTeamLeaderSigningJustificationIndex, txn)), onBehalfOfTeamLeaderSigningJustificationIndex, txn);
    }

    /**
     * The on-behalf signer, if one is set, is added to the given set; with no signer the set is
     * left unchanged.
     */
    public void addOnBehalfOfTeamLeaderSignerTo(KillingVetoableSet result) {
        Transaction txn = Transaction.current();
        if ((User)readField4(onBehalfOfTeamLeaderSignerIndex, txn) != null) {
            result.add((User)readField4(onBehalfOfTeamLeaderSignerIndex, txn));
        }
    }

    /**
     * This returns true only when both the employee flag and the team-leader flag are set; if
     * either is false, the result is false.
     */
    public boolean isSigned() {
        Transaction txn = Transaction.current();

        if (!(boolean)readField4(employeeSignedIndex, txn))
            return false;
        if (!(boolean)readField4(teamLSignedIndex, txn))
            return false;
        return true;
    }

    /**
     * The employee's signature is recorded with the current time in epoch milliseconds, and the
     * team-leader slots are left untouched.
     */
    public void signEmployee() {
        Transaction txn = Transaction.current();

        writeField4(true, employeeSignedIndex, txn);
        writeField4(UTC_MS.now().toEpochMillis(), employeeTimestampIndex, txn);
    }


    /**
     * Indexes 0 and 1 belong to the superclass; from index 2 on, the index minus 2 picks the own
     * field in the order of the static indices. For example, index 7 returns the justification,
     * and index 8 or higher throws.
     */
    @Override
    public Object _ln_getFieldValue(int index) {
        if (index < 2) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 2) {
            case 0:
                return this.employeeSigned;
            case 1:
                return this.employeeTimestamp;
            case 2:
                return this.teamLSigned;
            case 3:
                return this.teamLTimestamp;
            case 4:
                return this.onBehalfOfTeamLeaderSigner;
            case 5:
                return this.onBehalfOfTeamLeaderSigningJustification;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * The persistence layer calls this to store a slot value, and the casts follow the field
     * types: indexes 2 and 4 need a Boolean, and indexes 3 and 5 need a Long.
     */
    @Override
    public void _ln_setFieldValue(int index, Object val) {
        if (index < 2) {
            super._ln_setFieldValue(index, val);
            return;
        }
        switch (index - 2) {
            case 0:
                this.employeeSigned = (Boolean)val;
                return;
            case 1:
                this.employeeTimestamp = (Long)val;
                return;
            case 2:
                this.teamLSigned = (Boolean)val;
                return;
            case 3:
                this.teamLTimestamp = (Long)val;
                return;
            case 4:
                this.onBehalfOfTeamLeaderSigner = (User)val;
                return;
            case 5:
                this.onBehalfOfTeamLeaderSigningJustification = (PersistentMediaDocument)val;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * This is the two inherited slots plus the six own slots that _ln_getFieldValue reaches.
     */
    @Override
    public int _ln_getFieldCount() {
        return 8;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 2) {
            return super._ln_getFieldName(index);
        }
        // Each own slot is named after its Java field.
        switch (index - 2) {
            case 0:
                return "employeeSigned";
            case 1:
                return "employeeTimestamp";
            case 2:
                return "teamLSigned";
            case 3:
                return "teamLTimestamp";
            case 4:
                return "onBehalfOfTeamLeaderSigner";
            case 5:
                return "onBehalfOfTeamLeaderSigningJustification";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 2) {
            return super._ln_isSwappedField(index);
        }
        // None of the own slots is reported as swapped.
        switch (index - 2) {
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
            case 5:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    // Own fields follow the two fields of the super class
    private Object readField4(int index, Transaction txn) {
        return this._ln_getChangeManager(txn).getFieldValue(this, index + 2, txn);
    }

    /**
     * This uses the same offset of 2 as readField4, so both address the slot numbering that
     * _ln_getFieldValue uses.
     */
    private void writeField4(Object newVal, int index, Transaction txn) {
        this._ln_getChangeManager(txn).setFieldValue(this, index + 2, newVal, txn);
    }

    /**
     * Swap data is addressed after all inherited slots, with the superclass's field count as the
     * offset.
     */
    private Object readSwappedField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object newVal, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data)newVal);
    }

    /**
     * This rebuilds the object from a log entry through the superclass constructor alone, and no
     * own slot is written here.
     */
    public Signature(LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }

    /**
     * This rebuilds the object from a snapshot instance through the superclass constructor alone.
     */
    public Signature(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }

    /**
     * The argument is returned unchanged, so throw wrapException(e) rethrows the original
     * exception.
     */
    private static <T extends Exception> T wrapException(T exception) {
        return exception;
    }
}
