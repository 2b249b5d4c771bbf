/*
 * Carries one account's balance-switch settings as messages: an enabled flag, a debit/credit link,
 * a position link, a per-partner flag and four posting transaction type links. Read writes one
 * response row and Update reads one request row, over the same eight column names in the same
 * order. Read writes the two Bool columns itself and delegates each link column to a small
 * container; all six containers share Read's ResponseWriter and write URIPath.NIL for a null link.
 * Read's constructor creates the containers and then registers all columns, so setColumns always
 * comes before any setter. Update checks its eight fields against the reader in its constructor,
 * takes a caller default in each field getter, and loads link paths through
 * ResourceUtil.loadResource.
 */
package com.calnolio.summa.database.model.financial.rql.account._message;

import com.calnolio.summa.database.model.DebitCredit;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.financial.rql.position.PositionRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.other.Bool;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _AccountSaldoSwitchInformationRQLCapable {

    /**
     * All six containers hold the same ResponseWriter as Read, so values set through Read's
     * delegating setters land in the same row as the two Bool columns it writes directly.
     */
    public static class Read implements Response {
        private final ResponseWriter writer;

        private static final DataField<Bool> enabledField;
        private final DebitCreditContainer debitCreditContainer;
        private final BalanceSwitchItemContainer balanceSwitchItemContainer;
        private static final DataField<Bool> balanceSwitchPerPartnerField;

        private final DebitAccountTransactionTypeForDebitPostingsContainer debitAccountForDebitContainer;
        private final DebitAccountTransactionTypeForCreditPostingsContainer debitAccountForCreditContainer;
        private final CreditAccountTransactionTypeForDebitPostingsContainer creditAccountForDebitContainer;
        private final CreditAccountTransactionTypeForCreditPostingsContainer creditAccountForCreditContainer;

        /**
         * Container constructors only store the writer and write nothing, so creating them before
         * setColumns is harmless; what matters is that setColumns runs before any setter, which
         * finishing the constructor ensures.
         */
        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.debitCreditContainer                   = new DebitCreditContainer(this.writer);
            this.balanceSwitchItemContainer             = new BalanceSwitchItemContainer(this.writer);
            this.debitAccountForDebitContainer          = new DebitAccountTransactionTypeForDebitPostingsContainer(this.writer);
            this.debitAccountForCreditContainer         = new DebitAccountTransactionTypeForCreditPostingsContainer(this.writer);
            this.creditAccountForDebitContainer         = new CreditAccountTransactionTypeForDebitPostingsContainer(this.writer);
            this.creditAccountForCreditContainer        = new CreditAccountTransactionTypeForCreditPostingsContainer(this.writer);

            // Resulting column order: enabled, debitCredit, balanceSwitchItem,
            // balanceSwitchPerPartner, then the four transaction type columns as debit/debit,
            // debit/credit, credit/debit, credit/credit.
            List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            writer.setColumns(fields.toArray(new Field[fields.size()]));
        }

        public void setEnabled(Bool enabled) {
            writer.setData(enabledField, (Data)enabled);
        }

        /**
         * Overload for a primitive: wraps it with Bool.valueOf and writes the same column as the
         * Bool version.
         */
        public void setEnabled(boolean enabled) {
            writer.setData(enabledField, Bool.valueOf(enabled));
        }

        /**
         * This and the other container-backed setters are final, so a subclass cannot override
         * them to write these columns some other way.
         */
        public final void setDebitCredit( DebitCredit debitCredit ) {
            debitCreditContainer.setDebitCredit(debitCredit);
        }

        public final void setBalanceSwitchItem( PositionRQLCapable positionRQLCapable ) {
            balanceSwitchItemContainer.setPositionRQLCapable(positionRQLCapable);
        }

        /**
         * The Bool goes to the writer as given, with no null handling here, unlike the link
         * setters.
         */
        public void setBalanceSwitchPerPartner(Bool balanceSwitchPerPartner) {
            writer.setData(balanceSwitchPerPartnerField, (Data)balanceSwitchPerPartner);
        }

        public void setBalanceSwitchPerPartner(boolean balanceSwitchPerPartner) {
            writer.setData(balanceSwitchPerPartnerField, Bool.valueOf(balanceSwitchPerPartner));
        }

        /**
         * Each of these four setters forwards to its own container, which writes URIPath.NIL for
         * null and the item's path otherwise.
         */
        public final void setDebitAccountTransactionTypeForDebitPostings(PostingTransactionTypeRQLCapable item) {
            debitAccountForDebitContainer.setPostingTransactionTypeRQLCapable(item);
        }

        public final void setDebitAccountTransactionTypeForCreditPostings(PostingTransactionTypeRQLCapable item) {
            debitAccountForCreditContainer.setPostingTransactionTypeRQLCapable(item);
        }

        public final void setCreditAccountTransactionTypeForDebitPostings(PostingTransactionTypeRQLCapable item) {
            creditAccountForDebitContainer.setPostingTransactionTypeRQLCapable(item);
        }

        public final void setCreditAccountTransactionTypeForCreditPostings(PostingTransactionTypeRQLCapable item) {
            creditAccountForCreditContainer.setPostingTransactionTypeRQLCapable(item);
        }



        // hook
        public void fillRowData( ) throws ResourceException {
        }

        /**
         * Each container's private addFields is reachable here because nested classes share
         * private access within the top-level class; each one adds exactly one field.
         */
        private static void addFields(List<Field> fieldList) {
            fieldList.add(enabledField);
            DebitCreditContainer.addFields(fieldList);
            BalanceSwitchItemContainer.addFields(fieldList);
            fieldList.add(balanceSwitchPerPartnerField);
            DebitAccountTransactionTypeForDebitPostingsContainer.addFields(fieldList);
            DebitAccountTransactionTypeForCreditPostingsContainer.addFields(fieldList);
            CreditAccountTransactionTypeForDebitPostingsContainer.addFields(fieldList);
            CreditAccountTransactionTypeForCreditPostingsContainer.addFields(fieldList);
        }

        /**
         * Owns the debitCredit column; its private constructor means only code inside the
         * enclosing top-level class can create it.
         */
        public static class DebitCreditContainer implements Response {
            private final ResponseWriter writer;
            private static final DataField<URIPath> debitCreditField;

            private DebitCreditContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setDebitCredit( @Nullable DebitCredit debitCredit ) {
                // A null DebitCredit is written as URIPath.NIL; otherwise its getPath() value is
                // written.
                writer.setData(debitCreditField, ((debitCredit == null)) ? (URIPath.NIL) : (debitCredit.getPath()));
            }

            // hook
            public void fillRowData( ) {
            }

            private static void addFields(List<Field> fieldList) {
                fieldList.add(debitCreditField);
            }

            static {
                // True as the third argument, as for every field Read creates; Update's field with
                // the same name uses false.
                debitCreditField = DataField.valueOf("debitCredit", URIPath.TYPE, true);
            }
        }

        /**
         * Owns the balanceSwitchItem column, written from a PositionRQLCapable's path.
         */
        public static class BalanceSwitchItemContainer implements Response {
            private final ResponseWriter writer;
            private static final DataField<URIPath> balanceSwitchItemField;

            private BalanceSwitchItemContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setPositionRQLCapable( @Nullable PositionRQLCapable positionRQLCapable ) {
                // Null becomes URIPath.NIL, the same rule every container here follows.
                writer.setData(balanceSwitchItemField, ((positionRQLCapable == null)) ? (URIPath.NIL) : (positionRQLCapable.getPath()));
            }

            // hook
            public void fillRowData( ) {
            }

            private static void addFields(List<Field> fieldList) {
                fieldList.add(balanceSwitchItemField);
            }

            static {
                balanceSwitchItemField = DataField.valueOf("balanceSwitchItem", URIPath.TYPE, true);
            }
        }

        /**
         * The four transaction type containers differ only in the column they own; each writes a
         * PostingTransactionTypeRQLCapable path, or URIPath.NIL for null.
         */
        public static class DebitAccountTransactionTypeForDebitPostingsContainer implements Response {
            private final ResponseWriter writer;
            private static final DataField<URIPath> debitAccountForDebitField;

            private DebitAccountTransactionTypeForDebitPostingsContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setPostingTransactionTypeRQLCapable( @Nullable PostingTransactionTypeRQLCapable transactionType ) {
                writer.setData(debitAccountForDebitField, ((transactionType == null)) ? (URIPath.NIL) : (transactionType.getPath()));
            }

            // hook
            public void fillRowData( ) {
            }

            private static void addFields(List<Field> fieldList) {
                fieldList.add(debitAccountForDebitField);
            }

            static {
                // These four column names match, string for string, the ones Update creates in its
                // static block.
                debitAccountForDebitField = DataField.valueOf("debitAccountTransactionTypeForDebitPostings", URIPath.TYPE, true);
            }
        }


        /**
         * Owns debitAccountTransactionTypeForCreditPostings, with the same structure as the
         * container above.
         */
        public static class DebitAccountTransactionTypeForCreditPostingsContainer implements Response {
            private final ResponseWriter writer;
            private static final DataField<URIPath> debitAccountForCreditField;

            private DebitAccountTransactionTypeForCreditPostingsContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setPostingTransactionTypeRQLCapable( @Nullable PostingTransactionTypeRQLCapable transactionType ) {
                writer.setData(debitAccountForCreditField, ((transactionType == null)) ? (URIPath.NIL) : (transactionType.getPath()));
            }

            // hook
            public void fillRowData( ) {
            }

            private static void addFields(List<Field> fieldList) {
                fieldList.add(debitAccountForCreditField);
            }

            static {
                debitAccountForCreditField = DataField.valueOf("debitAccountTransactionTypeForCreditPostings", URIPath.TYPE, true);
            }
        }


        /**
         * Owns creditAccountTransactionTypeForDebitPostings, with the same structure as the
         * containers above.
         */
        public static class CreditAccountTransactionTypeForDebitPostingsContainer implements Response {
            private final ResponseWriter writer;
            private static final DataField<URIPath> creditAccountForDebitField;

            private CreditAccountTransactionTypeForDebitPostingsContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setPostingTransactionTypeRQLCapable( @Nullable PostingTransactionTypeRQLCapable transactionType ) {
                writer.setData(creditAccountForDebitField, ((transactionType == null)) ? (URIPath.NIL) : (transactionType.getPath()));
            }

            // hook
            public void fillRowData( ) {
            }

            private static void addFields(List<Field> fieldList) {
                fieldList.add(creditAccountForDebitField);
            }

            static {
                creditAccountForDebitField = DataField.valueOf("creditAccountTransactionTypeForDebitPostings", URIPath.TYPE, true);
            }
        }


        /**
         * Owns creditAccountTransactionTypeForCreditPostings, the last of the four transaction
         * type columns in Read's order.
         */
        public static class CreditAccountTransactionTypeForCreditPostingsContainer implements Response {
            private final ResponseWriter writer;
            private static final DataField<URIPath> creditAccountForCreditField;

            private CreditAccountTransactionTypeForCreditPostingsContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setPostingTransactionTypeRQLCapable( @Nullable PostingTransactionTypeRQLCapable transactionType ) {
                writer.setData(creditAccountForCreditField, ((transactionType == null)) ? (URIPath.NIL) : (transactionType.getPath()));
            }

            // hook
            public void fillRowData( ) {
            }

            private static void addFields(List<Field> fieldList) {
                fieldList.add(creditAccountForCreditField);
            }

            static {
                creditAccountForCreditField = DataField.valueOf("creditAccountTransactionTypeForCreditPostings", URIPath.TYPE, true);
            }
        }



        static {
            // Only the two Bool fields are created here; each container creates its own field in
            // its own static block when that nested class is initialized.
            enabledField = DataField.valueOf("enabled", Bool.TYPE, true);
            balanceSwitchPerPartnerField = DataField.valueOf("balanceSwitchPerPartner", Bool.TYPE, true);
        }
    }


    /**
     * Reads one request row with the same eight column names as Read; every field is created with
     * false as the third argument, and every field getter takes a caller default.
     */
    public static class Update implements Request {
        private final RequestReader reader;

        private static final DataField<Bool> enabledField;
        private static final DataField<URIPath> debitCreditField;
        private static final DataField<URIPath> balanceSwitchItemField;
        private static final DataField<Bool> balanceSwitchPerPartnerField;

        private static final DataField<URIPath> debitAccountForDebitField;
        private static final DataField<URIPath> debitAccountForCreditField;
        private static final DataField<URIPath> creditAccountForDebitField;
        private static final DataField<URIPath> creditAccountForCreditField;

        /**
         * As in Create, the column check and then the single-row check run inside the constructor,
         * so a throw from either leaves no Update instance.
         */
        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;
            List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
            this.reader.checkSingleRow();
        }

        /**
         * The Bool default is passed to the reader as its fallback; no null check happens here.
         */
        public Bool getEnabled(Bool defaultValue) throws ResourceException {
            return (Bool)reader.getData(enabledField, (Data)defaultValue);
        }

        /**
         * Wraps the primitive default, reads and unwraps; for example, isEnabled(false) passes
         * Bool.valueOf(false) as the fallback and returns booleanValue() of the Bool the reader
         * gives back.
         */
        public boolean isEnabled(boolean defaultValue) throws ResourceException {
            return ((Bool)reader.getData(enabledField, Bool.valueOf(defaultValue))).booleanValue();
        }

        /**
         * A null path returns defaultValue without loading; any other path is loaded as a
         * DebitCredit and the default is ignored, so passing the current value as the default
         * gives it back when no path is read.
         */
        public DebitCredit getDebitCredit(DebitCredit defaultValue) throws ResourceException {
            try {
                URIPath debitCreditPath =(URIPath)reader.getData(debitCreditField, (URIPath)null);
                // The null check comes before loadResource, so the loader is never called with a
                // null path here.
                return (debitCreditPath == null) ? (defaultValue) : (ResourceUtil.loadResource(DebitCredit.class, debitCreditPath));
            }
            catch(ResourceException e) {
                throw asResourceException(e);
            }
        }

        /**
         * Same rule for the position link, with the path loaded as a PositionRQLCapable.
         */
        public PositionRQLCapable getBalanceSwitchItem(PositionRQLCapable defaultValue) throws ResourceException {
            try {
                URIPath balanceSwitchItemPath = (URIPath)reader.getData(balanceSwitchItemField, (URIPath)null);
                return (balanceSwitchItemPath == null) ? (defaultValue) : ResourceUtil.loadResource(PositionRQLCapable.class, balanceSwitchItemPath);
            }
            catch(ResourceException e) {
                throw asResourceException(e);
            }
        }

        /**
         * Same fallback-through-the-reader behaviour as getEnabled, applied to the per-partner
         * flag.
         */
        public Bool getBalanceSwitchPerPartner(Bool defaultValue) throws ResourceException {
            return (Bool)reader.getData(balanceSwitchPerPartnerField, (Data)defaultValue);
        }

        public boolean isBalanceSwitchPerPartner(boolean defaultValue) throws ResourceException {
            return ((Bool)reader.getData(balanceSwitchPerPartnerField, Bool.valueOf(defaultValue))).booleanValue();
        }

        /**
         * All four transaction type getters follow one pattern: a null path gives the default, any
         * other path is loaded as a PostingTransactionTypeRQLCapable, and a ResourceException from
         * either step leaves through asResourceException.
         */
        public PostingTransactionTypeRQLCapable getDebitAccountTransactionTypeForDebitPostings(PostingTransactionTypeRQLCapable defaultValue) throws ResourceException {
            try {
                URIPath debitAccountForDebitPath = (URIPath)reader.getData(debitAccountForDebitField, (URIPath)null);
                return (debitAccountForDebitPath == null) ? (defaultValue) : (ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, debitAccountForDebitPath));
            }
            catch(ResourceException e) {
                throw asResourceException(e);
            }
        }

        public PostingTransactionTypeRQLCapable getDebitAccountTransactionTypeForCreditPostings(PostingTransactionTypeRQLCapable defaultValue) throws ResourceException {
            try {
                URIPath debitAccountForCreditPath = (URIPath)reader.getData(debitAccountForCreditField, (URIPath)null);
                return (debitAccountForCreditPath == null) ? (defaultValue) : (ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, debitAccountForCreditPath));
            }
            catch(ResourceException e) {
                throw asResourceException(e);
            }
        }

        public PostingTransactionTypeRQLCapable getCreditAccountTransactionTypeForDebitPostings(PostingTransactionTypeRQLCapable defaultValue) throws ResourceException {
            try {
                URIPath creditAccountForDebitPath = (URIPath)reader.getData(creditAccountForDebitField, (URIPath)null);
                return (creditAccountForDebitPath == null) ? (defaultValue) : (ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, creditAccountForDebitPath));
            }
            catch(ResourceException e) {
                throw asResourceException(e);
            }
        }

        public PostingTransactionTypeRQLCapable getCreditAccountTransactionTypeForCreditPostings(PostingTransactionTypeRQLCapable defaultValue) throws ResourceException {
            try {
                URIPath creditAccountForCreditPath = (URIPath)reader.getData(creditAccountForCreditField, (URIPath)null);
                return (creditAccountForCreditPath == null) ? (defaultValue) : (ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, creditAccountForCreditPath));
            }
            catch(ResourceException e) {
                throw asResourceException(e);
            }
        }

        /**
         * Delegates to the reader; the field getters do not consult it.
         */
        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        /**
         * Same column order as Read's addFields, with single fields in place of Read's containers;
         * this is the list given to checkColumns.
         */
        private static void addFields(List<Field> fieldList) {
            fieldList.add(enabledField);
            fieldList.add(debitCreditField);
            fieldList.add(balanceSwitchItemField);
            fieldList.add(balanceSwitchPerPartnerField);
            fieldList.add(debitAccountForDebitField);
            fieldList.add(debitAccountForCreditField);
            fieldList.add(creditAccountForDebitField);
            fieldList.add(creditAccountForCreditField);
        }

        // hook
        private static ResourceException asResourceException(ResourceException e) {
            // Returns its argument unchanged, so every catch block in Update rethrows the
            // exception it caught.
            return e;
        }

        static {
            // All eight fields use false as the third argument, while Read's fields of the same
            // names use true.
            enabledField = DataField.valueOf("enabled", Bool.TYPE, false);
            debitCreditField = DataField.valueOf("debitCredit", URIPath.TYPE, false);
            balanceSwitchItemField = DataField.valueOf("balanceSwitchItem", URIPath.TYPE, false);
            balanceSwitchPerPartnerField = DataField.valueOf("balanceSwitchPerPartner", Bool.TYPE, false);
            debitAccountForDebitField = DataField.valueOf("debitAccountTransactionTypeForDebitPostings", URIPath.TYPE, false);
            debitAccountForCreditField = DataField.valueOf("debitAccountTransactionTypeForCreditPostings", URIPath.TYPE, false);
            creditAccountForDebitField = DataField.valueOf("creditAccountTransactionTypeForDebitPostings", URIPath.TYPE, false);
            creditAccountForCreditField = DataField.valueOf("creditAccountTransactionTypeForCreditPostings", URIPath.TYPE, false);
        }
    }
}
