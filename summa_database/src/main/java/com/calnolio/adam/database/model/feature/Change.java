/*
 * Records one changed file of a commit as a modifier and a file path, persisted as two object
 * fields with indices 0 and 1. It converts to and from an XML element with modifier and filePath
 * attributes. The nested enum maps one-letter codes to modifiers and back.
 */
package com.calnolio.adam.database.model.feature;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;

import ln.base_data.Data;
import ln.base_data.text.VarChar;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

@Persistent
public class Change extends DefaultPersistentObject implements DefaultObjectGraphMember {

    private Modifier modifier;

    private String filePath;

    private static int modifierIndex = 0;
    private static int filePathIndex = 1;
    // Number of persistent fields declared by this class
    private static int ownFieldCount = 2;

    /**
     * Sets both fields directly from the values given; no transaction is used.
     */
    Change(@NotNull Modifier modifier, @NotNull String filePath) {
        this.modifier = modifier;
        this.filePath = filePath;
    }

    public Change(@NotNull LNElement xml) {
        // Uses valueOf, so the attribute must hold the constant name such as MODIFIED, which toXml
        // writes, not the one-letter code; any other value throws IllegalArgumentException.
        modifier = Modifier.valueOf(xml.getAttribute("modifier"));
        filePath = xml.getAttribute("filePath");
    }

    @NotNull Modifier getModifier() {
        return modifier;
    }

    @NotNull String getFilePath() {
        return filePath;
    }

    @NotNull LNElement toXml(String elementName) {
        LNElement xml = new LNElement(elementName);
        // Writes name() rather than getText(), so the XML constructor can read it back with
        // valueOf.
        xml.setAttribute("modifier", modifier.name());
        xml.setAttribute("filePath", filePath);
        return xml;
    }

    /**
     * Index 0 is modifier and 1 is filePath; any other index throws.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return modifier;
            case 1:
                return filePath;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0:
                modifier = (Modifier) value;
                return;
            case 1:
                filePath = (String) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Matches ownFieldCount; the field tables cover indices 0 and 1.
     */
    @Override
    public int _ln_getFieldCount() {
        return 2;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "modifier";
            case 1:
                return "filePath";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Neither field is kept as swap data.
     */
    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    private Object getField(int index, Transaction transaction) {
        // The offset is 0, so the class-local index is already the object's field index.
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
     * These only hand the persistence element to the superclass and set no field here.
     */
    public Change(LogConstructorElement element) {
        super(element);
    }

    public Change(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Each constant carries a one-letter code: fromText maps a code to its constant and getText
     * maps back, e.g. fromText("R") gives RENAMED and RENAMED.getText() gives "R".
     */
    public enum Modifier {
        MODIFIED("M"), ADDED("A"), DELETED("D"), RENAMED("R"), COPIED("C"), UPDATED_BUT_UNMERGED("U");

        private final String code;

        public static Modifier fromText(@NotNull String text) {
            return switch (text) {
                case "M" -> MODIFIED;
                case "A" -> ADDED;
                case "D" -> DELETED;
                case "R" -> RENAMED;
                case "C" -> COPIED;
                case "U" -> UPDATED_BUT_UNMERGED;
                // Any other text, including a lowercase code such as "m", raises
                // IllegalUserActionException with the text in its message.
                default -> throw new IllegalUserActionException((Data) VarChar.valueOf(String.format("Unknown modifier '%s'!", text)));
            };
        }

        Modifier(@NotNull String code) {
            this.code = code;
        }

        public @NotNull String getText() {
            return this.code;
        }
    }

}
