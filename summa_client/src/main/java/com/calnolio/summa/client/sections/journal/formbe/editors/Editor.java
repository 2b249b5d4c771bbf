package com.calnolio.summa.client.sections.journal.formbe.editors;

import com.calnolio.lisa.selection.AbstractSelectionModel;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.widgets.table.LNTableCellType;

/**
 * Editors represent the types of objects that are displayed in cells.
 */
public interface Editor {
    /**
     * Very basic handler for editors.
     */
    public static interface Handler extends SelectionModel {
        /**
         * Causes a reload of the editor.
         */
        public void refresh();
    }

    /**
     * Convenience class for implementing the interface.
     *
     * @see Editor.Handler
     */
    public static abstract class AbstractHandler extends AbstractSelectionModel implements Handler {
        /** {@inheritDoc} */
        @Override
        public void refresh() {
            // Re-announces the current selection to the listeners of this selection model, so they
            // reload. The selection itself does not change.
            fireSelectionModelEvent(this, null, getSelection());
        }
    }

    /**
     * Returns the table cell type associated with this editor.
     *
     * @return the cell type (non-null)
     */
    LNTableCellType getCellType();

    /**
     * Generic display and editor chooser.
     */
    public static final Editor TRANSACTIONTYPE_EDITOR = new Editor.Default(
            Editor.Default.TRANSACTION_TYPE);

    /**
     * Display and editor chooser for columns that accept or display legal entity objects.
     */
    public static final Editor LEGALENTITYPARTNER_ONLY_EDITOR = new Editor.Default(
            Editor.Default.LEGALENTITYPARTNER_ONLY);

    /**
     * Display and editor chooser for columns that accept and display both legal entity objects AND
     * groups of partners.
     */
    public static final Editor LEGALENTITYPARTNER_OR_GROUP_EDITOR = new Editor.Default(
            Editor.Default.LEGALENTITYPARTNER_OR_GROUP);

    /**
     * Display and editor chooser for String-ish columns.
     */
    public static final Editor STRING_EDITOR = new Editor.Default(Editor.Default.STRING);

    /**
     * Default editor that only has a type.
     */
    public static class Default implements Editor {
        /**
         * The type codes are not checked by the constructor, so any byte is accepted.
         */
        public static final byte TRANSACTION_TYPE = 1;
        public static final byte STRING = 2;
        public static final byte LEGALENTITYPARTNER_ONLY = 3;
        public static final byte LEGALENTITYPARTNER_OR_GROUP = 4;

        private byte type;

        public Default(byte type) {
            this.type = type;
        }

        public byte getType() {
            return type;
        }

        /**
         * Returns a cell type named after the type of this editor.
         */
        @Override
        public LNTableCellType getCellType() {
            // The name is the decimal code, e.g. STRING gives "2" and LEGALENTITYPARTNER_OR_GROUP
            // gives "4".
            return new LNTableCellType(String.valueOf(type));
        }

        /** {@inheritDoc} */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Uses instanceof, so a subclass of Default with the same type compares equal.
            if (!(o instanceof Default)) return false;

            Default aDefault = (Default) o;

            if (type != aDefault.type) return false;

            return true;
        }

        /** {@inheritDoc} */
        @Override
        public int hashCode() {
            // Equal editors have equal types, so the type byte alone is a consistent hash.
            return type;
        }
    } // class Default
} // interface Editor
