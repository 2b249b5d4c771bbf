/*
 * Defines the two message shapes of a posting resource, one for writing responses and one for
 * reading update requests. Read fixes its full column layout once in its constructor. Single
 * values go straight to the shared ResponseWriter through setters. fillRowData then walks an
 * iterator of Blocks, and each block walks its posting periods, comments and PostingLines in lock
 * step, closing one table row per step. Update checks the incoming columns and a single top-level
 * row up front. It then hands out getters that fall back to caller defaults and turn URI path
 * references into loaded resources, plus cursors over the nested Blocks and PostingLines tables.
 */
package com.calnolio.summa.database.model.businessevent.rql._message;

import com.calnolio.sarah.database.model.master_slave.rql.RQLMaster;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.businessevent.rql.PostingDirectoryRQLWrapper;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLAccountOrPosition;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.num.Int64;
import ln.base_data.other.Binary;
import ln.base_data.other.Bool;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.text.VarChar;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only the nested Read and Update classes and declares no members of its own, so it serves
 * purely as an enclosing scope.
 */
public abstract class _DefaultPostingRQLCapable {

    /**
     * Builds the response for one posting: top-level values, then a table of blocks, each with
     * nested posting line rows. The setters and the nested containers all write to the writer
     * passed to the constructor.
     */
    public static class Read implements Response {

        /**
         * Every Read field passes true as the third argument to DataField.valueOf, where every
         * Update field passes false.
         */
        private static final DataField<Name> nameField       = DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<AnyName> anyNameField     = DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<Int32> levelField         = DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField          = DataField.valueOf("icon", Symbol.TYPE, true);
        private static final DataField<RowFormat> rowFormatField   = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);
        private static final DataField<PostingPeriod> periodFromField = DataField.valueOf("periodFrom", PostingPeriod.TYPE, true);
        private static final DataField<PostingPeriod> periodToField = DataField.valueOf("periodTo", PostingPeriod.TYPE, true);
        /**
         * Top-level writer shared with every reference container; each setter writes its value
         * here at once.
         */
        private final ResponseWriter writer;
        /**
         * Obtained from writer.getTableWriter() in the constructor; fillRowData uses it only to
         * close each block row.
         */
        private final ResponseWriter tableWriter;
        private final ParentContainer parentContainer;
        private final PostingDirectoryContainer postingDirectoryContainer;
        private final MasterContainer masterContainer;
        private final TransactionCurrencyContainer transactionCurrencyContainer;
        private final AdjustmentLevelContainer adjustmentLevelContainer;
        /**
         * Null until setBlocksIterator is called, and fillRowData refuses to run while it is still
         * null.
         */
        private Iterator<? extends Blocks> blocksIterator;
        /**
         * The one Blocks object made against the top-level writer in the constructor; getBlocks
         * always returns this same instance.
         */
        private final Blocks blocks;

        /**
         * The containers and blocks are built before setColumns, but only the static field lists
         * feed the column set, so the column layout does not depend on them.
         */
        public Read(final ResponseWriter writer) {

            this.writer = writer;
            this.tableWriter = this.writer.getTableWriter();
            this.parentContainer = new ParentContainer(this.writer);
            this.postingDirectoryContainer = new PostingDirectoryContainer(this.writer);
            this.masterContainer = new MasterContainer(this.writer);
            this.transactionCurrencyContainer = new TransactionCurrencyContainer(this.writer);
            this.adjustmentLevelContainer = new AdjustmentLevelContainer(this.writer);
            this.blocks = new Blocks(this.writer);

            // Collects the columns in the order addFields appends them; toArray with an exact-size
            // array passes that order unchanged to setColumns.
            final List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            this.writer.setColumns(fields.toArray(new Field[fields.size()]));
        }

        public void setName(final Name value) {
            writer.setData(nameField, value);
        }

        public void setAnyName(final AnyName value) {
            writer.setData(anyNameField, value);
        }

        /**
         * Delegates to ParentContainer, which writes URIPath.NIL when value is null instead of
         * calling getPath on it.
         */
        public final void setParent(final RQLHierarchyElement value) {
            parentContainer.setRQLHierarchyElement(value);
        }

        public void setLevel(final Int32 value) {
            writer.setData(levelField, value);
        }

        /**
         * Convenience overload that boxes the primitive with Int32.valueOf and writes to the same
         * level column as the Int32 overload.
         */
        public void setLevel(final int value) {
            writer.setData(levelField, Int32.valueOf(value));
        }

        public void setIcon(final Symbol value) {
            writer.setData(iconField, value);
        }

        public void setRowFormat(final RowFormat value) {
            writer.setData(rowFormatField, value);
        }

        public void setDescription(final Binary value) {
            writer.setData(descriptionField, value);
        }

        /**
         * Writes through PostingDirectoryContainer, which turns a null argument into URIPath.NIL.
         */
        public final void setPostingDirectory(final PostingDirectoryRQLWrapper value) {
            postingDirectoryContainer.setPostingDirectoryRQLWrapper(value);
        }

        /**
         * Writes through MasterContainer; a null master becomes URIPath.NIL.
         */
        public final void setMaster(final RQLMaster value) {
            masterContainer.setRQLMaster(value);
        }

        public void setPeriodFrom(final PostingPeriod value) {
            writer.setData(periodFromField, value);
        }

        public void setPeriodTo(final PostingPeriod value) {
            writer.setData(periodToField, value);
        }

        /**
         * Writes through TransactionCurrencyContainer, with the same null-to-NIL rule.
         */
        public final void setTransactionCurrency(final TransactionCurrencyRQLCapable value) {
            transactionCurrencyContainer.setTransactionCurrencyRQLCapable(value);
        }

        /**
         * Writes through AdjustmentLevelContainer; the value becomes its path, or URIPath.NIL for
         * null.
         */
        public final void setAdjustmentLevel(final RQLValuationLevelDelta value) {
            adjustmentLevelContainer.setRQLValuationLevelDelta(value);
        }

        /**
         * Must be called before fillRowData; each element the iterator yields is filled as one
         * block row, in iteration order.
         */
        public void setBlocksIterator(final Iterator<? extends Blocks> iterator) {

            this.blocksIterator = iterator;
        }

        /**
         * Returns the shared instance, so repeated calls configure one and the same Blocks object
         * rather than new ones.
         */
        public Blocks getBlocks() {

            return this.blocks;
        }

        /**
         * Throws ContractViolationException naming Blocks when no iterator was set. Otherwise it
         * fills each block in turn and tells the table writer after each one whether another block
         * follows.
         */
        public void fillRowData() throws ResourceException {

            try {

                // The try and catch around this check rethrow the same exception unchanged, since
                // rethrow returns its argument.
                if (this.blocksIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing("Blocks");
                }

            } catch (final ResourceException exc) {
                throw rethrow(exc);
            }

            // Recomputed on every pass; it is true only when the iterator still has a block after
            // the one just filled.
            boolean nextRowExists;

            do {
                nextRowExists = false;

                if (this.blocksIterator.hasNext()) {
                    // This local shadows the blocks field, so the block filled here is whatever
                    // the iterator yields, which need not be the shared instance.
                    final Blocks blocks = this.blocksIterator.next();
                    // Writes the block's own index, lists and nested posting lines before this row
                    // is closed below.
                    blocks.fillRowData();

                    if (this.blocksIterator.hasNext()) {
                        nextRowExists = true;

                    } else {
                        // Only the last block has its counter cleared, so if that object is filled
                        // again its blocks.Index values start from 0 again. Earlier blocks keep
                        // their counters.
                        blocks.rowCounter = 0;
                    }
                }

                // Closes the current row with a flag saying whether more follow. Two blocks give
                // write(true) then write(false). An empty iterator fills no block and still calls
                // write(false) once, ending the loop.
                this.tableWriter.write(nextRowExists);

            } while (nextRowExists);
        }

        /**
         * The order of appends is the column order given to setColumns, with each container's and
         * Blocks' columns placed at their slot among the plain fields.
         */
        private static void addFields(final List<Field> fields) {
            fields.add(nameField);
            fields.add(anyNameField);
            ParentContainer.addFields(fields);
            fields.add(levelField);
            fields.add(iconField);
            fields.add(rowFormatField);
            fields.add(descriptionField);
            PostingDirectoryContainer.addFields(fields);
            MasterContainer.addFields(fields);
            fields.add(periodFromField);
            fields.add(periodToField);
            TransactionCurrencyContainer.addFields(fields);
            AdjustmentLevelContainer.addFields(fields);
            Blocks.addFields(fields);
        }

        /**
         * Returns the exception it is given without wrapping, so throw rethrow(exc) throws the
         * original exception with its own stack trace.
         */
        private static ResourceException rethrow(final ResourceException exc) {

            return exc;
        }

        /**
         * Writes the parent reference as a URI path column. Its constructor is private, so only
         * Read creates it, sharing Read's writer.
         */
        public static class ParentContainer implements Response {

            private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
            private final ResponseWriter writer;

            private ParentContainer(final ResponseWriter writer) {

                this.writer = writer;
            }

            /**
             * A null element becomes URIPath.NIL; otherwise its getPath() result is written, so
             * the column always receives a non-null path object.
             */
            public void setRQLHierarchyElement(@Nullable final RQLHierarchyElement value) {
                writer.setData(parentField, value == null ? URIPath.NIL : value.getPath());
            }

            /**
             * Nothing to do per row, since the setter writes its value as soon as it is called.
             */
            @Override
            public void fillRowData() {

            }

            /**
             * Adds just the parent column; Read.addFields places it right after anyName.
             */
            private static void addFields(final List<Field> fields) {
                fields.add(parentField);
            }
        }

        /**
         * Same reference pattern for the posting directory: one URI path column, written directly
         * by its setter.
         */
        public static class PostingDirectoryContainer implements Response {

            private static final DataField<URIPath> postingDirectoryField = DataField.valueOf("postingDirectory", URIPath.TYPE, true);
            private final ResponseWriter writer;

            private PostingDirectoryContainer(final ResponseWriter writer) {

                this.writer = writer;
            }

            /**
             * Null maps to URIPath.NIL; otherwise the wrapper's getPath() is written.
             */
            public void setPostingDirectoryRQLWrapper(@Nullable final PostingDirectoryRQLWrapper value) {
                writer.setData(postingDirectoryField, value == null ? URIPath.NIL : value.getPath());
            }

            @Override
            public void fillRowData() {

            }

            private static void addFields(final List<Field> fields) {
                fields.add(postingDirectoryField);
            }
        }

        /**
         * Same reference pattern for the master, using a single master column.
         */
        public static class MasterContainer implements Response {

            private static final DataField<URIPath> masterField = DataField.valueOf("master", URIPath.TYPE, true);
            private final ResponseWriter writer;

            private MasterContainer(final ResponseWriter writer) {

                this.writer = writer;
            }

            /**
             * Writes URIPath.NIL for null, else the master's path.
             */
            public void setRQLMaster(@Nullable final RQLMaster value) {
                writer.setData(masterField, value == null ? URIPath.NIL : value.getPath());
            }

            @Override
            public void fillRowData() {

            }

            private static void addFields(final List<Field> fields) {
                fields.add(masterField);
            }
        }

        /**
         * Same reference pattern for the transaction currency column.
         */
        public static class TransactionCurrencyContainer implements Response {

            private static final DataField<URIPath> transactionCurrencyField = DataField.valueOf("transactionCurrency", URIPath.TYPE, true);
            private final ResponseWriter writer;

            private TransactionCurrencyContainer(final ResponseWriter writer) {

                this.writer = writer;
            }

            /**
             * Null becomes URIPath.NIL; a non-null currency is written as its getPath().
             */
            public void setTransactionCurrencyRQLCapable(@Nullable final TransactionCurrencyRQLCapable value) {
                writer.setData(transactionCurrencyField, value == null ? URIPath.NIL : value.getPath());
            }

            @Override
            public void fillRowData() {

            }

            private static void addFields(final List<Field> fields) {
                fields.add(transactionCurrencyField);
            }
        }

        /**
         * Same reference pattern for the adjustment level, which is stored as a path to an
         * RQLValuationLevelDelta.
         */
        public static class AdjustmentLevelContainer implements Response {

            private static final DataField<URIPath> adjustmentLevelField = DataField.valueOf("adjustmentLevel", URIPath.TYPE, true);
            private final ResponseWriter writer;

            private AdjustmentLevelContainer(final ResponseWriter writer) {

                this.writer = writer;
            }

            /**
             * Null maps to URIPath.NIL; otherwise the delta's getPath() is written.
             */
            public void setRQLValuationLevelDelta(@Nullable final RQLValuationLevelDelta value) {
                writer.setData(adjustmentLevelField, value == null ? URIPath.NIL : value.getPath());
            }

            @Override
            public void fillRowData() {

            }

            private static void addFields(final List<Field> fields) {
                fields.add(adjustmentLevelField);
            }
        }

        /**
         * Writes one block row and its nested lists: posting periods, period comments and posting
         * lines, each with its own index column. Column names carry the blocks. prefix.
         */
        public static class Blocks implements Response {

            /**
             * Each list column has a companion IndexField holding the element's position within
             * its list for the current block.
             */
            private static final IndexField indexField = new IndexField("blocks.Index");
            private static final DataField<Name> nameField = DataField.valueOf("blocks.name", Name.TYPE, true);
            private static final IndexField postingPeriodsIndexField = new IndexField("blocks.postingPeriodsIndex");
            private static final DataField<PostingPeriod> postingPeriodsField = DataField.valueOf("blocks.postingPeriods", PostingPeriod.TYPE, true);
            private static final IndexField postingPeriodCommentsIndexField = new IndexField("blocks.postingPeriodCommentsIndex");
            private static final DataField<Text> postingPeriodCommentsField = DataField.valueOf("blocks.postingPeriodComments", Text.TYPE, true);
            /**
             * Obtained from writer.getTableWriter() on the writer passed in; all setData calls of
             * this block go here.
             */
            private final ResponseWriter writer;
            /**
             * Written as blocks.Index and incremented on each fillRowData call, so successive
             * blocks on one object get 0, 1, 2 and so on until Read.fillRowData clears it.
             */
            private int rowCounter = 0;
            /**
             * Fetched by a second getTableWriter call on the same passed-in writer; it is used
             * only to close rows in the fill loop.
             */
            private final ResponseWriter rowWriter;
            private Iterator<PostingPeriod> periodIterator;
            private Iterator<Text> commentIterator;
            private Iterator<PostingLines> postingLinesIterator;
            /**
             * Built on this block's table writer, so its own getTableWriter call goes one table
             * level deeper.
             */
            private final PostingLines postingLines;

            /**
             * Private, so blocks come from Read (the shared instance) or from the surrounding
             * class alone.
             */
            private Blocks(final ResponseWriter writer) {

                this.writer = writer.getTableWriter();
                this.rowWriter = writer.getTableWriter();
                this.postingLines = new PostingLines(this.writer);
            }

            /**
             * Writes the block name immediately; it is not part of the per-row loop in
             * fillRowData.
             */
            public void setName(final Name value) {
                writer.setData(nameField, value);
            }

            /**
             * Mandatory before fillRowData; each period becomes one blocks.postingPeriods value
             * paired with its position.
             */
            public void setPostingPeriodsIterator(final Iterator<PostingPeriod> iterator) {

                this.periodIterator = iterator;
            }

            /**
             * Mandatory before fillRowData; comments are emitted in step with periods, but nothing
             * ties a comment to a period beyond their shared loop pass.
             */
            public void setPostingPeriodCommentsIterator(final Iterator<Text> iterator) {

                this.commentIterator = iterator;
            }

            /**
             * Mandatory before fillRowData; each PostingLines element is filled during one pass of
             * the loop.
             */
            public void setPostingLinesIterator(final Iterator<PostingLines> iterator) {

                this.postingLinesIterator = iterator;
            }

            /**
             * Returns the instance built in the constructor, so callers always configure that same
             * object.
             */
            public PostingLines getPostingLines() {

                return this.postingLines;
            }

            /**
             * Writes the block index, checks that all three iterators are set, then steps through
             * them together. Each pass takes at most one element from each iterator and closes one
             * row.
             */
            public void fillRowData() throws ResourceException {

                try {
                    // Post-increment writes the current count and then advances it, so the first
                    // fill writes 0.
                    writer.setData(indexField, Int32.valueOf(this.rowCounter++));

                    // A missing period iterator is reported by its field; the index was already
                    // written and rowCounter advanced before this check.
                    if (this.periodIterator == null) {
                        throw ContractViolationException.mandatoryDataMissing(postingPeriodsField);
                    }

                } catch (final ResourceException exc) {
                    throw rethrow(exc);
                }

                try {

                    if (this.commentIterator == null) {
                        throw ContractViolationException.mandatoryDataMissing(postingPeriodCommentsField);
                    }

                } catch (final ResourceException exc) {
                    throw rethrow(exc);
                }

                try {

                    if (this.postingLinesIterator == null) {
                        // Posting lines are reported by the plain name PostingLines rather than a
                        // field object.
                        throw ContractViolationException.mandatoryDataMissing("PostingLines");
                    }

                } catch (final ResourceException exc) {
                    throw rethrow(exc);
                }

                // index1 counts periods and index2 counts comments; both restart at 0 on every
                // call, so list positions are per block.
                int index1 = 0;
                int index2 = 0;

                // Resets the counter of this block's own PostingLines instance, so if the iterator
                // hands back that instance its Index restarts at 0 for each block.
                this.postingLines.rowCounter = 0;

                // Becomes true if any of the three iterators still has an element after this pass,
                // so the loop runs as many times as the longest list.
                boolean nextRowExists;

                do {
                    nextRowExists = false;

                    if (this.periodIterator.hasNext()) {
                        final PostingPeriod value = this.periodIterator.next();
                        writer.setData(postingPeriodsIndexField, Int32.valueOf(index1++));
                        writer.setData(postingPeriodsField, value);

                        // Checking hasNext after next lets the last element's row be closed with
                        // false rather than emitting an extra empty row.
                        if (this.periodIterator.hasNext()) {
                            nextRowExists = true;
                        }
                    }

                    // Once comments run out, later passes write nothing for the comment columns of
                    // their row.
                    if (this.commentIterator.hasNext()) {
                        final Text value = this.commentIterator.next();
                        writer.setData(postingPeriodCommentsIndexField, Int32.valueOf(index2++));
                        writer.setData(postingPeriodCommentsField, value);

                        if (this.commentIterator.hasNext()) {
                            nextRowExists = true;
                        }
                    }

                    if (this.postingLinesIterator.hasNext()) {
                        final PostingLines postingLines = this.postingLinesIterator.next();
                        // Fills the posting line's own index, value and comments columns, which
                        // close their own rows inside this block row.
                        postingLines.fillRowData();

                        if (this.postingLinesIterator.hasNext()) {
                            nextRowExists = true;
                        }
                    }

                    // Closes the row with the look-ahead flag. With all three iterators empty, one
                    // row still goes out holding only the index and name.
                    this.rowWriter.write(nextRowExists);

                } while (nextRowExists);
            }

            /**
             * Fills all rows of this block, then ends it with writer.write(true) on the block's
             * own table writer.
             */
            public void write() throws ResourceException {

                fillRowData();
                writer.write(true);
            }

            /**
             * Block columns in order: index, name, the two period columns, the two comment
             * columns, then every PostingLines column after them.
             */
            private static void addFields(final List<Field> fields) {
                fields.add(indexField);
                fields.add(nameField);
                fields.add(postingPeriodsIndexField);
                fields.add(postingPeriodsField);
                fields.add(postingPeriodCommentsIndexField);
                fields.add(postingPeriodCommentsField);
                PostingLines.addFields(fields);
            }

            /**
             * Returns its argument unchanged so throw rethrow(exc) rethrows the original
             * exception.
             */
            private static ResourceException rethrow(final ResourceException exc) {

                return exc;
            }

            /**
             * Writes one posting line: an index, four reference containers, a description, and two
             * parallel lists of values and comments. Each list has an index column, and names
             * carry the blocks.postingLines. prefix.
             */
            public static class PostingLines implements Response {

                private static final IndexField indexField = new IndexField("blocks.postingLines.Index");
                private static final DataField<VarChar> descriptionField = DataField.valueOf("blocks.postingLines.description", VarChar.TYPE, true);
                private static final IndexField valueIndexField = new IndexField("blocks.postingLines.valueIndex");
                private static final DataField<Int64> valueField = DataField.valueOf("blocks.postingLines.value", Int64.TYPE, true);
                private static final IndexField commentsIndexField = new IndexField("blocks.postingLines.commentsIndex");
                private static final DataField<TextBlock> commentsField = DataField.valueOf("blocks.postingLines.comments", TextBlock.TYPE, true);
                /**
                 * This line's own table writer, shared with its four reference containers, so
                 * setter values and list values land in the same table.
                 */
                private final ResponseWriter writer;
                /**
                 * Written as blocks.postingLines.Index and incremented per fillRowData; the owning
                 * Blocks.fillRowData resets it on its own instance before each block.
                 */
                private int rowCounter = 0;
                /**
                 * A second getTableWriter result used only to close rows in the fill loop.
                 */
                private final ResponseWriter rowWriter;
                private final AccountContainer accountContainer;
                private final CostCentreContainer costCentreContainer;
                private final TransactionTypeContainer transactionTypeContainer;
                private final PartnerContainer partnerContainer;
                private Iterator<Int64> valueIterator;
                private Iterator<TextBlock> commentsIterator;

                /**
                 * Private; the only instance made here belongs to a Blocks object, built on that
                 * block's table writer.
                 */
                private PostingLines(final ResponseWriter writer) {

                    this.writer = writer.getTableWriter();
                    this.rowWriter = writer.getTableWriter();
                    this.accountContainer = new AccountContainer(this.writer);
                    this.costCentreContainer = new CostCentreContainer(this.writer);
                    this.transactionTypeContainer = new TransactionTypeContainer(this.writer);
                    this.partnerContainer = new PartnerContainer(this.writer);
                }

                /**
                 * Writes the account reference through AccountContainer, with URIPath.NIL for
                 * null.
                 */
                public final void setAccount(final RQLAccountOrPosition value) {
                    accountContainer.setRQLAccountOrPosition(value);
                }

                /**
                 * Writes the cost centre through CostCentreContainer; the column is fed a
                 * ProfitCenter path.
                 */
                public final void setCostCentre(final ProfitCenter value) {
                    costCentreContainer.setProfitCenter(value);
                }

                /**
                 * Writes the transaction type path, or URIPath.NIL for null.
                 */
                public final void setTransactionType(final PostingTransactionTypeRQLCapable value) {
                    transactionTypeContainer.setPostingTransactionTypeRQLCapable(value);
                }

                /**
                 * Writes the partner path, or URIPath.NIL for null.
                 */
                public final void setPartner(final LegalEntityPartnerRQLCapable value) {
                    partnerContainer.setLegalEntityPartnerRQLCapable(value);
                }

                public void setDescription(final VarChar value) {
                    writer.setData(descriptionField, value);
                }

                /**
                 * Mandatory before fillRowData; each Int64 becomes one value entry with its
                 * position.
                 */
                public void setValueIterator(final Iterator<Int64> iterator) {

                    this.valueIterator = iterator;
                }

                /**
                 * Mandatory before fillRowData; comments run in step with values in the same loop.
                 */
                public void setCommentsIterator(final Iterator<TextBlock> iterator) {

                    this.commentsIterator = iterator;
                }

                /**
                 * Writes the line index, requires both iterators, then steps through values and
                 * comments together, one element of each per row. The loop runs as long as the
                 * longer list.
                 */
                public void fillRowData() throws ResourceException {

                    try {
                        // Post-increment writes the current count before advancing, so the first
                        // line filled gets index 0.
                        writer.setData(indexField, Int32.valueOf(this.rowCounter++));

                        if (this.valueIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(valueField);
                        }

                    } catch (final ResourceException exc) {
                        throw rethrow(exc);
                    }

                    try {

                        if (this.commentsIterator == null) {
                            throw ContractViolationException.mandatoryDataMissing(commentsField);
                        }

                    } catch (final ResourceException exc) {
                        throw rethrow(exc);
                    }

                    // Positions restart at 0 on each call, so value and comment indexes count
                    // within one posting line.
                    int index1 = 0;
                    int index2 = 0;

                    boolean nextRowExists;

                    do {
                        nextRowExists = false;

                        // Trace with two values and no comments. Pass one writes value 0 and sees
                        // one more, so it continues. Pass two writes value 1 and the flag stays
                        // false. Two rows result.
                        if (this.valueIterator.hasNext()) {
                            final Int64 value = this.valueIterator.next();
                            writer.setData(valueIndexField, Int32.valueOf(index1++));
                            writer.setData(valueField, value);

                            if (this.valueIterator.hasNext()) {
                                nextRowExists = true;
                            }
                        }

                        // After comments are used up, later passes leave the comment columns
                        // unwritten for their rows.
                        if (this.commentsIterator.hasNext()) {
                            final TextBlock value = this.commentsIterator.next();
                            writer.setData(commentsIndexField, Int32.valueOf(index2++));
                            writer.setData(commentsField, value);

                            if (this.commentsIterator.hasNext()) {
                                nextRowExists = true;
                            }
                        }

                        // Closes the row with the look-ahead flag; two empty iterators still yield
                        // one write(false) carrying only the index.
                        this.rowWriter.write(nextRowExists);

                    } while (nextRowExists);
                }

                /**
                 * Fills all rows of this line, then ends it with writer.write(true) on the line's
                 * table writer.
                 */
                public void write() throws ResourceException {

                    fillRowData();
                    writer.write(true);
                }

                /**
                 * Line columns in order: index, account, costCentre, transactionType, partner,
                 * description, value pair, comments pair; Blocks.addFields appends them after its
                 * own.
                 */
                private static void addFields(final List<Field> fields) {
                    fields.add(indexField);
                    AccountContainer.addFields(fields);
                    CostCentreContainer.addFields(fields);
                    TransactionTypeContainer.addFields(fields);
                    PartnerContainer.addFields(fields);
                    fields.add(descriptionField);
                    fields.add(valueIndexField);
                    fields.add(valueField);
                    fields.add(commentsIndexField);
                    fields.add(commentsField);
                }

                /**
                 * Returns the exception unchanged for throw rethrow(exc).
                 */
                private static ResourceException rethrow(final ResourceException exc) {

                    return exc;
                }

                /**
                 * Writes the account reference of a posting line into the line's table writer as a
                 * URI path.
                 */
                public static class AccountContainer implements Response {

                    private static final DataField<URIPath> accountField = DataField.valueOf("blocks.postingLines.account", URIPath.TYPE, true);
                    private final ResponseWriter writer;

                    private AccountContainer(final ResponseWriter writer) {

                        this.writer = writer;
                    }

                    /**
                     * A null account or position becomes URIPath.NIL; otherwise its getPath() is
                     * written.
                     */
                    public void setRQLAccountOrPosition(@Nullable final RQLAccountOrPosition value) {
                        writer.setData(accountField, value == null ? URIPath.NIL : value.getPath());
                    }

                    /**
                     * Has nothing to do per row, because the setter has already written the value.
                     */
                    @Override
                    public void fillRowData() {

                    }

                    private static void addFields(final List<Field> fields) {
                        fields.add(accountField);
                    }
                }

                /**
                 * Writes the cost centre reference; the column takes the path of a ProfitCenter.
                 */
                public static class CostCentreContainer implements Response {

                    private static final DataField<URIPath> costCentreField = DataField.valueOf("blocks.postingLines.costCentre", URIPath.TYPE, true);
                    private final ResponseWriter writer;

                    private CostCentreContainer(final ResponseWriter writer) {

                        this.writer = writer;
                    }

                    /**
                     * Null maps to URIPath.NIL; a non-null ProfitCenter is written as getPath().
                     */
                    public void setProfitCenter(@Nullable final ProfitCenter value) {
                        writer.setData(costCentreField, value == null ? URIPath.NIL : value.getPath());
                    }

                    @Override
                    public void fillRowData() {

                    }

                    private static void addFields(final List<Field> fields) {
                        fields.add(costCentreField);
                    }
                }

                /**
                 * Writes the posting transaction type reference as a URI path column.
                 */
                public static class TransactionTypeContainer implements Response {

                    private static final DataField<URIPath> transactionTypeField = DataField.valueOf("blocks.postingLines.transactionType", URIPath.TYPE, true);
                    private final ResponseWriter writer;

                    private TransactionTypeContainer(final ResponseWriter writer) {

                        this.writer = writer;
                    }

                    /**
                     * Writes URIPath.NIL for null, else the type's getPath().
                     */
                    public void setPostingTransactionTypeRQLCapable(@Nullable final PostingTransactionTypeRQLCapable value) {
                        writer.setData(transactionTypeField, value == null ? URIPath.NIL : value.getPath());
                    }

                    @Override
                    public void fillRowData() {

                    }

                    private static void addFields(final List<Field> fields) {
                        fields.add(transactionTypeField);
                    }
                }

                /**
                 * Writes the legal entity partner reference as a URI path column.
                 */
                public static class PartnerContainer implements Response {

                    private static final DataField<URIPath> partnerField = DataField.valueOf("blocks.postingLines.partner", URIPath.TYPE, true);
                    private final ResponseWriter writer;

                    private PartnerContainer(final ResponseWriter writer) {

                        this.writer = writer;
                    }

                    /**
                     * Null becomes URIPath.NIL; otherwise the partner's getPath() is written.
                     */
                    public void setLegalEntityPartnerRQLCapable(@Nullable final LegalEntityPartnerRQLCapable value) {
                        writer.setData(partnerField, value == null ? URIPath.NIL : value.getPath());
                    }

                    @Override
                    public void fillRowData() {

                    }

                    private static void addFields(final List<Field> fields) {
                        fields.add(partnerField);
                    }
                }
            }
        }
    }

    /**
     * Reads an update request for a posting. It accepts only name, parent, description,
     * transactionCurrency, adjustmentLevel and the nested Blocks table, a subset of the columns
     * Read writes.
     */
    public static class Update implements Request {

        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);
        private static final DataField<URIPath> transactionCurrencyField = DataField.valueOf("transactionCurrency", URIPath.TYPE, false);
        private static final DataField<URIPath> adjustmentLevelField = DataField.valueOf("adjustmentLevel", URIPath.TYPE, false);
        /**
         * Top-level request reader; the Blocks object gets a sub-reader derived from it for the
         * Blocks table.
         */
        private final RequestReader reader;
        private final Blocks blocks;

        /**
         * Calls checkColumns first, then derives the Blocks sub-reader, then checkSingleRow. Any
         * ResourceException from these steps leaves the constructor, so no Update object exists
         * for a rejected request.
         */
        public Update(final RequestReader reader) throws ResourceException {

            this.reader = reader;
            final List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            this.reader.checkColumns(fields.toArray(new Field[fields.size()]));

            this.blocks = new Blocks(this.reader);
            this.reader.checkSingleRow();
        }

        /**
         * Hands defaultValue to the reader as the fallback for the name column.
         */
        public Name getName(final Name defaultValue) throws ResourceException {

            return reader.getData(nameField, defaultValue);
        }

        /**
         * Reads the parent path with a null fallback. A null path returns defaultValue without
         * loading anything. Otherwise ResourceUtil.loadResource resolves the path as an
         * RQLHierarchyElement, and a failure there is rethrown unchanged.
         */
        public RQLHierarchyElement getParent(final RQLHierarchyElement defaultValue) throws ResourceException {

            final URIPath value = reader.getData(parentField, null);

            try {

                return (value == null) ? defaultValue : ResourceUtil.loadResource(RQLHierarchyElement.class, value);

            } catch (final ResourceException exc) {
                throw rethrow(exc);
            }
        }

        /**
         * Passes defaultValue through to the reader as the description fallback.
         */
        public Binary getDescription(final Binary defaultValue) throws ResourceException {

            return reader.getData(descriptionField, defaultValue);
        }

        /**
         * Same resolution as getParent: a null path yields defaultValue, otherwise the path is
         * loaded as a TransactionCurrencyRQLCapable.
         */
        public TransactionCurrencyRQLCapable getTransactionCurrency(final TransactionCurrencyRQLCapable defaultValue) throws ResourceException {

            final URIPath value = reader.getData(transactionCurrencyField, null);

            try {

                return (value == null) ? defaultValue : ResourceUtil.loadResource(TransactionCurrencyRQLCapable.class, value);

            } catch (final ResourceException exc) {
                throw rethrow(exc);
            }
        }

        /**
         * A null path yields defaultValue; otherwise the path is loaded as an
         * RQLValuationLevelDelta.
         */
        public RQLValuationLevelDelta getAdjustmentLevel(final RQLValuationLevelDelta defaultValue) throws ResourceException {

            final URIPath value = reader.getData(adjustmentLevelField, null);

            try {

                return (value == null) ? defaultValue : ResourceUtil.loadResource(RQLValuationLevelDelta.class, value);

            } catch (final ResourceException exc) {
                throw rethrow(exc);
            }
        }

        /**
         * Checks whether the request carries block data. It probes only the DataField entries of
         * the Blocks table content and returns the shared Blocks object as soon as one gives a
         * non-null data iterator, or null if none does.
         */
        @Nullable
        public Blocks getBlocksOrNull() throws ResourceException {

            for (final Field field : Blocks.blocksTable.getContent()) {

                try {
                    if (field instanceof DataField<?>) {

                        if (this.blocks.reader.getDataIterator((DataField<?>) field) != null) {
                            return this.blocks;
                        }
                    }

                } catch (final ResourceException exc) {
                    throw rethrow(exc);
                }
            }

            return null;
        }

        /**
         * Delegates directly to the top-level reader.
         */
        public boolean isReaderContentEmpty() {

            return this.reader.isReaderContentEmpty();
        }

        /**
         * This list is the full column set checkColumns validates against; the Blocks table entry
         * brings in its nested periods and posting line tables.
         */
        private static void addFields(final List<Field> fields) {
            fields.add(nameField);
            fields.add(parentField);
            fields.add(descriptionField);
            fields.add(transactionCurrencyField);
            fields.add(adjustmentLevelField);
            fields.add(Blocks.blocksTable);
        }

        private static ResourceException rethrow(final ResourceException exc) {

            return exc;
        }

        /**
         * Cursor over the rows of the Blocks table. next() advances to a row and binds a fresh
         * PostingLines reader to it, so getPostingLinesOrNull relies on next() having returned
         * true at least once.
         */
        public static class Blocks implements Request {

            private static final DataField<Name> nameField = DataField.valueOf("blocks.name", Name.TYPE, false);
            private static final DataField<PostingPeriod> postingPeriodsField = DataField.valueOf("blocks.postingPeriods", PostingPeriod.TYPE, false);
            private static final IndexField postingPeriodsIndexField = new IndexField("blocks.postingPeriodsIndex", false);
            /**
             * Periods arrive as a nested table keyed by blocks.postingPeriodsIndex, with one data
             * column per row.
             */
            private static final TableField postingPeriodsTable = new TableField("blocks.postingPeriods", postingPeriodsIndexField, new Field[]{postingPeriodsField});
            private static final IndexField indexField = new IndexField("blocks.Index", false);
            /**
             * The Blocks table is keyed by blocks.Index and contains the name column plus the
             * nested periods and posting line tables.
             */
            private static final TableField blocksTable = new TableField("Blocks", indexField, new Field[]{nameField, postingPeriodsTable, PostingLines.linesTable});
            private final RequestReader reader;
            /**
             * Null until next() first returns true; each later successful next() replaces it with
             * a reader for the new row.
             */
            private PostingLines postingLines;

            /**
             * Narrows the given reader to the Blocks table; reading this table's data goes through
             * this sub-reader.
             */
            private Blocks(final RequestReader reader) throws ResourceException {

                this.reader = reader.getReader(blocksTable);
            }

            /**
             * Reads the name of the current block row, passing defaultValue as the fallback.
             */
            public Name getName(final Name defaultValue) throws ResourceException {

                return reader.getData(nameField, defaultValue);
            }

            /**
             * Fetches a new sub-reader for the periods table on each call and returns its data
             * iterator, which may be null.
             */
            @Nullable
            public Iterator<PostingPeriod> getPostingPeriodsIteratorOrNull() throws ResourceException {

                final RequestReader reader = this.reader.getReader(postingPeriodsTable);
                return reader.getDataIterator(postingPeriodsField);
            }

            /**
             * Probes the DataField entries of the posting line table content against the current
             * row's PostingLines reader. It returns that object on the first non-null iterator,
             * otherwise null.
             */
            @Nullable
            public PostingLines getPostingLinesOrNull() throws ResourceException {

                for (final Field field : PostingLines.linesTable.getContent()) {

                    try {
                        if (field instanceof DataField<?>) {

                            if (this.postingLines.reader.getDataIterator((DataField<?>) field) != null) {
                                return this.postingLines;
                            }
                        }

                    } catch (final ResourceException exc) {
                        throw rethrow(exc);
                    }
                }

                return null;
            }

            /**
             * Advances the block cursor. On success it makes a new PostingLines bound to the new
             * row; objects handed out before keep their own readers and are not moved.
             */
            @Override
            public boolean next() throws ResourceException {

                final boolean result = this.reader.next();

                try {

                    if (result) {
                        this.postingLines = new PostingLines(this.reader);
                    }

                    return result;

                } catch (final ResourceException exc) {
                    throw rethrow(exc);
                }
            }

            /**
             * Returns the exception unchanged for throw rethrow(exc).
             */
            private static ResourceException rethrow(final ResourceException exc) {

                return exc;
            }

            /**
             * Cursor over the posting lines of the current block. Value and comments are nested
             * tables, and isAutocomplete is a request-only column that Read's PostingLines does
             * not write.
             */
            public static class PostingLines implements Request {

                private static final DataField<URIPath> accountField = DataField.valueOf("blocks.postingLines.account", URIPath.TYPE, false);
                private static final DataField<URIPath> costCentreField = DataField.valueOf("blocks.postingLines.costCentre", URIPath.TYPE, false);
                private static final DataField<URIPath> transactionTypeField = DataField.valueOf("blocks.postingLines.transactionType", URIPath.TYPE, false);
                private static final DataField<URIPath> partnerField = DataField.valueOf("blocks.postingLines.partner", URIPath.TYPE, false);
                private static final DataField<VarChar> descriptionField = DataField.valueOf("blocks.postingLines.description", VarChar.TYPE, false);
                private static final DataField<Int64> valueField = DataField.valueOf("blocks.postingLines.value", Int64.TYPE, false);
                private static final IndexField valueIndexField = new IndexField("blocks.postingLines.valueIndex", false);
                private static final TableField valueTable = new TableField("blocks.postingLines.value", valueIndexField, new Field[]{valueField});
                private static final DataField<Bool> isAutocompleteField = DataField.valueOf("blocks.postingLines.isAutocomplete", Bool.TYPE, false);
                private static final DataField<TextBlock> commentsField = DataField.valueOf("blocks.postingLines.comments", TextBlock.TYPE, false);
                private static final IndexField commentsIndexField = new IndexField("blocks.postingLines.commentsIndex", false);
                private static final TableField commentsTable = new TableField("blocks.postingLines.comments", commentsIndexField, new Field[]{commentsField});
                private static final IndexField indexField = new IndexField("blocks.postingLines.Index", false);
                /**
                 * The posting line table is keyed by blocks.postingLines.Index and holds four
                 * reference paths, a description, the value table, isAutocomplete and the comments
                 * table.
                 */
                private static final TableField linesTable = new TableField("PostingLines", indexField, new Field[]{accountField, costCentreField, transactionTypeField, partnerField,
                        descriptionField, valueTable, isAutocompleteField, commentsTable});
                private final RequestReader reader;

                /**
                 * Narrows the block-row reader to the posting line table; Blocks.next calls this
                 * once per block row.
                 */
                private PostingLines(final RequestReader reader) throws ResourceException {

                    this.reader = reader.getReader(linesTable);
                }

                /**
                 * Reads the account path with a null fallback. A null path returns defaultValue;
                 * otherwise the path is loaded as an RQLAccountOrPosition, and a load failure is
                 * rethrown unchanged.
                 */
                public RQLAccountOrPosition getAccount(final RQLAccountOrPosition defaultValue) throws ResourceException {

                    final URIPath value = reader.getData(accountField, null);

                    try {

                        return (value == null) ? defaultValue : ResourceUtil.loadResource(RQLAccountOrPosition.class, value);

                    } catch (final ResourceException exc) {
                        throw rethrow(exc);
                    }
                }

                /**
                 * The costCentre column is resolved as a ProfitCenter; a null path yields
                 * defaultValue.
                 */
                public ProfitCenter getCostCentre(final ProfitCenter defaultValue) throws ResourceException {

                    final URIPath value = reader.getData(costCentreField, null);

                    try {

                        return (value == null) ? defaultValue : ResourceUtil.loadResource(ProfitCenter.class, value);

                    } catch (final ResourceException exc) {
                        throw rethrow(exc);
                    }
                }

                /**
                 * A null path yields defaultValue; otherwise the path is loaded as a
                 * PostingTransactionTypeRQLCapable.
                 */
                public PostingTransactionTypeRQLCapable getTransactionType(final PostingTransactionTypeRQLCapable defaultValue) throws ResourceException {

                    final URIPath value = reader.getData(transactionTypeField, null);

                    try {

                        return (value == null) ? defaultValue : ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, value);

                    } catch (final ResourceException exc) {
                        throw rethrow(exc);
                    }
                }

                /**
                 * A null path yields defaultValue; otherwise the path is loaded as a
                 * LegalEntityPartnerRQLCapable.
                 */
                public LegalEntityPartnerRQLCapable getPartner(final LegalEntityPartnerRQLCapable defaultValue) throws ResourceException {

                    final URIPath value = reader.getData(partnerField, null);

                    try {

                        return (value == null) ? defaultValue : ResourceUtil.loadResource(LegalEntityPartnerRQLCapable.class, value);

                    } catch (final ResourceException exc) {
                        throw rethrow(exc);
                    }
                }

                /**
                 * Reads the description of the current line, passing defaultValue as the fallback.
                 */
                public VarChar getDescription(final VarChar defaultValue) throws ResourceException {

                    return reader.getData(descriptionField, defaultValue);
                }

                /**
                 * Gets a fresh sub-reader for the value table of the current line on each call and
                 * returns its iterator, which may be null.
                 */
                @Nullable
                public Iterator<Int64> getValueIteratorOrNull() throws ResourceException {

                    final RequestReader reader = this.reader.getReader(valueTable);
                    return reader.getDataIterator(valueField);
                }

                /**
                 * Boxed form that passes the Bool default straight through to the reader.
                 */
                public Bool getIsAutocomplete(final Bool defaultValue) throws ResourceException {

                    return reader.getData(isAutocompleteField, defaultValue);
                }

                /**
                 * Primitive form: wraps defaultValue with Bool.valueOf for the reader, then
                 * unwraps the result with booleanValue.
                 */
                public boolean isIsAutocomplete(final boolean defaultValue) throws ResourceException {

                    return reader.getData(isAutocompleteField, Bool.valueOf(defaultValue)).booleanValue();
                }

                /**
                 * Gets a fresh sub-reader for the comments table of the current line and returns
                 * its iterator, which may be null.
                 */
                @Nullable
                public Iterator<TextBlock> getCommentsIteratorOrNull() throws ResourceException {

                    final RequestReader reader = this.reader.getReader(commentsTable);
                    return reader.getDataIterator(commentsField);
                }

                /**
                 * Advances to the next posting line. Unlike Blocks.next it builds no nested
                 * reader, because the value and comments readers are fetched on demand by their
                 * getters.
                 */
                @Override
                public boolean next() throws ResourceException {

                    return this.reader.next();
                }

                /**
                 * Returns the exception unchanged for throw rethrow(exc).
                 */
                private static ResourceException rethrow(final ResourceException exc) {

                    return exc;
                }
            }
        }
    }
}
