/*
 * Reads a create request: one top-level row with name, parent, optional master and transaction
 * currency, an adjustment level, and a nested table of blocks. Each block row holds a name, a
 * table of posting periods and a nested table of posting lines. Each line holds references,
 * optional text and a flag, a value table and a comments table. Required getters either raise a
 * missing-data violation or load the referenced resource. Optional getters return the caller's
 * default when the field is absent. Blocks and PostingLines act as cursors: Blocks.next moves to
 * the next block row and builds a fresh PostingLines for it, and PostingLines.next steps through
 * that block's lines.
 */
package com.calnolio.summa.database.model.businessevent.rql._message;

import com.calnolio.sarah.database.model.master_slave.rql.RQLMaster;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLAccountOrPosition;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.num.Int64;
import ln.base_data.other.Bool;
import ln.base_data.text.Name;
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
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

public abstract class _DefaultPostingsRQLManager {
  public static class Create implements Request {
    private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
    private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

    private static final DataField<URIPath> masterField = DataField.valueOf("master", URIPath.TYPE, false);

    private static final DataField<URIPath> transactionCurrencyField = DataField.valueOf("transactionCurrency", URIPath.TYPE, false);

    private static final DataField<URIPath> adjustmentLevelField = DataField.valueOf("adjustmentLevel", URIPath.TYPE, true);

    private final RequestReader reader;
    private final Blocks blocks;

    /**
     * Columns are checked before the Blocks reader is opened, and Blocks is built before the
     * single-row check on the top-level reader.
     */
    public Create(RequestReader reader) throws ResourceException {
      this.reader = reader;

      final List<Field> columns = new LinkedList<Field>();
      addColumns(columns);
      this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
      this.blocks = new Blocks(this.reader);
      this.reader.checkSingleRow();
    }

    /**
     * Required. 
     */
    public Name getName() throws ResourceException {
      final Name nameValue = reader.getData(nameField, null);
      // The name is read with a null default, so an absent name shows up as null and becomes a
      // mandatory-data violation.
      if (nameValue == null) {
        throw passThrough(ContractViolationException.mandatoryDataMissing(nameField));
      }
      return nameValue;
    }

    /**
     * Required. 
     */
    public RQLHierarchyElement getParent() throws ResourceException {
      final URIPath parentURIPath = reader.getData(parentField, null);
      // Unlike getName, there is no null check here; a missing path reaches loadResource as null.
      return ResourceUtil.loadResource(RQLHierarchyElement.class, parentURIPath);
    }

    /**
     * Optional.
     */
    public RQLMaster getMaster(RQLMaster defaultValue) throws ResourceException {
      final URIPath masterURIPath = reader.getData(masterField, null);
      // An absent master returns the caller's default without loading anything.
      if (masterURIPath == null) {
        return defaultValue;
      }
      return ResourceUtil.loadResource(RQLMaster.class, masterURIPath);
    }

    /**
     * Optional.
     */
    public TransactionCurrencyRQLCapable getTransactionCurrency(TransactionCurrencyRQLCapable defaultValue) throws ResourceException {
      final URIPath transactionCurrencyURIPath = reader.getData(transactionCurrencyField, null);
      if (transactionCurrencyURIPath == null) {
        return defaultValue;
      }
      return ResourceUtil.loadResource(TransactionCurrencyRQLCapable.class, transactionCurrencyURIPath);
    }

    /**
     * Required. 
     */
    public RQLValuationLevelDelta getAdjustmentLevel() throws ResourceException {
      final URIPath adjustmentLevelURIPath = reader.getData(adjustmentLevelField, null);
      // The adjustment level is loaded the same way as parent, with no null check before
      // loadResource.
      return ResourceUtil.loadResource(RQLValuationLevelDelta.class, adjustmentLevelURIPath);
    }

    @Nullable
    public Blocks getBlocksOrNull() throws ResourceException {
      // Returns the Blocks instance built in the constructor, but only after probing the block
      // table's content. The first DataField column with a non-null data iterator shows that block
      // data was sent. If no DataField column has an iterator, the caller gets null and sees no
      // blocks.
      for (Field column : Blocks.blocksTable.getContent()) {
        if (column instanceof DataField && blocks.reader.getDataIterator((DataField) column) != null) {
          return blocks;
        }
      }
      return null;
    }

    public boolean isReaderContentEmpty() {
      return reader.isReaderContentEmpty();
    }

    /**
     * This order is what checkColumns receives; the block table carries its nested period and
     * posting-line tables with it.
     */
    private static void addColumns(final List<Field> columns) {
      columns.add(nameField);
      columns.add(parentField);
      columns.add(masterField);
      columns.add(transactionCurrencyField);
      columns.add(adjustmentLevelField);
      columns.add(Blocks.blocksTable);
    }

    private static ResourceException passThrough(ResourceException x) {
      return x;
    }

    /**
     * Holds the reader over the Blocks table; its getters read whichever block row next last moved
     * to.
     */
    public static class Blocks implements Request {
      private static final DataField<Name> nameField = DataField.valueOf("blocks.name", Name.TYPE, false);

      private static final DataField<PostingPeriod> postingPeriodsField = DataField.valueOf("blocks.postingPeriods", PostingPeriod.TYPE, false);
      private static final IndexField postingPeriodsIndex = new IndexField("blocks.postingPeriodsIndex", false);
      private static final TableField postingPeriodsTable = new TableField("blocks.postingPeriods", postingPeriodsIndex, new Field[] { postingPeriodsField });

      private static final IndexField blocksIndex = new IndexField("blocks.Index", false);
      /**
       * Nesting PostingLines.postingLinesTable here makes posting lines children of each block
       * row, read through the block reader.
       */
      private static final TableField blocksTable = new TableField("Blocks", blocksIndex, new Field[] { nameField, postingPeriodsTable, PostingLines.postingLinesTable });

      private final RequestReader reader;
      /**
       * Null until the first next call that returns true. Each later successful next replaces it,
       * and a false result leaves the previous row's lines in place.
       */
      private PostingLines postingLines;

      /**
       * Private, so only Create builds it, over the reader of the Blocks table.
       */
      private Blocks(RequestReader reader) throws ResourceException {
        this.reader = reader.getReader(blocksTable);
      }

      public Name getName() throws ResourceException {
        final Name nameValue = reader.getData(nameField, null);
        if (nameValue == null) {
          // A block row without a name is reported as missing mandatory data.
          throw passThrough(ContractViolationException.mandatoryDataMissing(nameField));
        }
        return nameValue;
      }

      public Iterator<PostingPeriod> getPostingPeriodsIterator() throws ResourceException {
        // Opens the period sub-table of the current block row on each call; a null iterator there
        // is a missing-data violation.
        final Iterator<PostingPeriod> postingPeriodsValueIterator = reader.getReader(postingPeriodsTable).getDataIterator(postingPeriodsField);
        if (postingPeriodsValueIterator == null) {
          throw passThrough(ContractViolationException.mandatoryDataMissing(postingPeriodsField));
        }
        return postingPeriodsValueIterator;
      }

      public PostingLines getPostingLines() {
        return this.postingLines;
      }

      @Override
      public boolean next() throws ResourceException {
        final boolean next = reader.next();
        // A new PostingLines is built only when a row exists, opening the posting-line reader from
        // the block reader at that row.
        if (next) {
          this.postingLines = new PostingLines(reader);
        }
        return next;
      }

      private static ResourceException passThrough(ResourceException x) {
        return x;
      }

      /**
       * Reads the posting lines of one block row; next steps from line to line, and each getter
       * reads the current line.
       */
      public static class PostingLines implements Request {
        private static final DataField<URIPath> accountField = DataField.valueOf("blocks.postingLines.account", URIPath.TYPE, true);

        private static final DataField<URIPath> costCentreField = DataField.valueOf("blocks.postingLines.costCentre", URIPath.TYPE, false);

        private static final DataField<URIPath> transactionTypeField = DataField.valueOf("blocks.postingLines.transactionType", URIPath.TYPE, false);

        private static final DataField<URIPath> partnerField = DataField.valueOf("blocks.postingLines.partner", URIPath.TYPE, false);

        private static final DataField<VarChar> descriptionField = DataField.valueOf("blocks.postingLines.description", VarChar.TYPE, false);

        private static final DataField<Int64> valueField = DataField.valueOf("blocks.postingLines.value", Int64.TYPE, true);
        private static final IndexField valueIndex = new IndexField("blocks.postingLines.valueIndex", true);
        private static final TableField valueTable = new TableField("blocks.postingLines.value", valueIndex, new Field[] { valueField });

        private static final DataField<Bool> isAutocompleteField = DataField.valueOf("blocks.postingLines.isAutocomplete", Bool.TYPE, false);

        private static final DataField<TextBlock> commentsField = DataField.valueOf("blocks.postingLines.comments", TextBlock.TYPE, true);
        private static final IndexField commentsIndex = new IndexField("blocks.postingLines.commentsIndex", true);
        private static final TableField commentsTable = new TableField("blocks.postingLines.comments", commentsIndex, new Field[] { commentsField });

        private static final IndexField postingLinesIndex = new IndexField("blocks.postingLines.Index", true);
        /**
         * Each line carries account, cost centre, transaction type, partner, description, a value
         * sub-table, the autocomplete flag and a comments sub-table.
         */
        private static final TableField postingLinesTable = new TableField("PostingLines", postingLinesIndex, new Field[] { accountField, costCentreField, transactionTypeField, partnerField, descriptionField, valueTable, isAutocompleteField, commentsTable });

        private final RequestReader reader;

        /**
         * Private, so only Blocks.next creates it, one per block row.
         */
        private PostingLines(RequestReader reader) throws ResourceException {
          this.reader = reader.getReader(postingLinesTable);
        }

        /**
         * Required. 
         */
        public RQLAccountOrPosition getAccount() throws ResourceException {
          // The account path is passed to loadResource without a null check.
          final URIPath accountURIPath = reader.getData(accountField, null);
          return ResourceUtil.loadResource(RQLAccountOrPosition.class, accountURIPath);
        }

        /**
         * Optional. 
         */
        public ProfitCenter getCostCentre(ProfitCenter defaultValue) throws ResourceException {
          // Cost centre, transaction type and partner follow the same rule: an absent path returns
          // the default, and a present one is loaded.
          final URIPath costCentreURIPath = reader.getData(costCentreField, null);
          if (costCentreURIPath == null) {
            return defaultValue;
          }
          return ResourceUtil.loadResource(ProfitCenter.class, costCentreURIPath);
        }

        /**
         * Optional. 
         */
        public PostingTransactionTypeRQLCapable getTransactionType(PostingTransactionTypeRQLCapable defaultValue) throws ResourceException {
          final URIPath transactionTypeURIPath = reader.getData(transactionTypeField, null);
          if (transactionTypeURIPath == null) {
            return defaultValue;
          }
          return ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, transactionTypeURIPath);
        }

        /**
         * Optional. 
         */
        public LegalEntityPartnerRQLCapable getPartner(LegalEntityPartnerRQLCapable defaultValue) throws ResourceException {
          final URIPath partnerURIPath = reader.getData(partnerField, null);
          if (partnerURIPath == null) {
            return defaultValue;
          }
          return ResourceUtil.loadResource(LegalEntityPartnerRQLCapable.class, partnerURIPath);
        }

        /**
         * Optional. 
         */
        public VarChar getDescription(VarChar defaultValue) throws ResourceException {
          // The default is passed as getData's fallback for an absent description.
          return reader.getData(descriptionField, defaultValue);
        }

        /**
         * Required. 
         */
        public Iterator<Int64> getValueIterator() throws ResourceException {
          // Values come from a per-line sub-table, so several values can belong to one line; no
          // iterator means the required values are missing.
          final Iterator<Int64> valueValueIterator = reader.getReader(valueTable).getDataIterator(valueField);
          if (valueValueIterator == null) {
            throw passThrough(ContractViolationException.mandatoryDataMissing(valueField));
          }
          return valueValueIterator;
        }

        /**
         * Optional. 
         */
        public Bool getIsAutocomplete(Bool defaultValue) throws ResourceException {
          return reader.getData(isAutocompleteField, defaultValue);
        }

        /**
         * Optional. 
         */
        public boolean isIsAutocomplete(boolean defaultValue) throws ResourceException {
          // Wraps the primitive default as a Bool for getData and unwraps the result; with default
          // false and no flag sent, the call returns false.
          return reader.getData(isAutocompleteField, Bool.valueOf(defaultValue)).booleanValue();
        }

        /**
         * Required. 
         */
        public Iterator<TextBlock> getCommentsIterator() throws ResourceException {
          // Like the values, comments come from a per-line sub-table, and a missing iterator
          // raises a mandatory-data violation.
          final Iterator<TextBlock> commentsValueIterator = reader.getReader(commentsTable).getDataIterator(commentsField);
          if (commentsValueIterator == null) {
            throw passThrough(ContractViolationException.mandatoryDataMissing(commentsField));
          }
          return commentsValueIterator;
        }

        @Override
        public boolean next() throws ResourceException {
          // Advances to the next posting line of the current block and returns false when the
          // block has no more lines.
          return reader.next();
        }

        private static ResourceException passThrough(ResourceException x) {
          return x;
        }
      }
    }
  }
}
