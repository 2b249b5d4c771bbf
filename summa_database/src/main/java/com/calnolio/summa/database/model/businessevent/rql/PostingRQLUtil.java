/*
 * Translates between RQL request containers and the generated blocks of a default business event.
 * On the write path, createNewPostingBlock and updateBusinessEvent read each block-level request
 * through BlocksRequestContainerHelper and each posting line through
 * PostingLinesRequestContainerHelper. The per-month values are grouped under a BookingRowKey, and
 * writeBookingRows spreads them over FutureBookingRow instances before adding booking rows to a
 * new GeneratedBlock. On the read path, getPostingBlocksIteratorForRead and the private iterators
 * copy a block's months, comments and booking rows back into read-request objects that are reused
 * at each level. JournalRootFolderIterator and resolveJournalRootFolder reach the root folders of
 * journals. The block helper must be advanced with next() before its posting periods or posting
 * lines are read.
 */
package com.calnolio.summa.database.model.businessevent.rql;

import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.BookingRow;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.DefaultBusinessEventGenerator;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.GeneratedBlock;
import com.calnolio.summa.database.model.businessevent.report.JournalElement;
import com.calnolio.summa.database.model.businessevent.report.JournalFolder;
import com.calnolio.summa.database.model.businessevent.rql._message._DefaultPostingRQLCapable;
import com.calnolio.summa.database.model.businessevent.rql._message._DefaultPostingsRQLManager;
import com.calnolio.summa.database.model.businessevent.rql._message._PostingRQLService;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.AccountingAreaFinancialUnitSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.financialunitsupport.AbstractFinancialUnitSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.ConsolidationAreaFinancialUnitSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.rql.account.AccountRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLAccountOrPosition;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLCapable;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.num.Int64;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.text.VarChar;
import ln.base_data.time.financial.PostingPeriod;

import calnolio.api.rest.exceptions.CreateException;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.Request;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only static methods and nested helper types; the data of each write operation is passed
 * between the static methods as arguments rather than kept in fields.
 */
public final class PostingRQLUtil {

    /**
     * Throws instead of constructing, so even reflective instantiation of this utility class
     * fails.
     */
    private PostingRQLUtil() {
        throw new UnsupportedOperationException("snh: not supported!");
    }

    /**
     * Follows getParent() until it reaches the element without a parent and casts that element to
     * JournalFolder. An element that has no parent is returned itself. If the topmost element is
     * not a folder, the cast throws ClassCastException.
     */
    public static JournalFolder resolveJournalRootFolder(@NotNull JournalElement journalElement) {
        JournalElement root = journalElement;
        while (root.getParent() != null) {
            root = root.getParent();
        }

        return (JournalFolder) root;
    }

    /**
     * Each call returns a fresh iterator, so the walk over time levels and their journals starts
     * again at the first time level.
     */
    public static JournalRootFolderIterator createJouralRootFolderIterator() {
        return new JournalRootFolderIterator();
    }

    /**
     * Returns an iterator which enumerates elements of a generated to be created Posting on request
     * object level. The iterator automatically maps the information from the generated to be created
     * Posting on Posting object level into the entered request object
     *
     * @param generatedBlocksIterator the generated to be created Posting object level to map
     * @param request the request object level for mapping
     * @return the iterator for enumerating mapped elements of generated to be created Posting on
     * request object level
     */
    public static Iterator<_DefaultPostingRQLCapable.Read.Blocks> getPostingBlocksIteratorForRead(
            Iterator<GeneratedBlock> generatedBlocksIterator, _DefaultPostingRQLCapable.Read request) {
        // Every next() overwrites and returns the same Blocks object taken once from the request.
        // The caller must finish reading one block before advancing, because a reference kept from
        // an earlier call shows the data of the latest block.
        return new Iterator<_DefaultPostingRQLCapable.Read.Blocks>() {

            _DefaultPostingRQLCapable.Read.Blocks blocks = request.getBlocks();

            @Override
            public boolean hasNext() {
                return generatedBlocksIterator.hasNext();
            }

            @Override
            public _DefaultPostingRQLCapable.Read.Blocks next() {
                // There is no hasNext() guard here, so exhaustion is reported by whatever the
                // underlying generated-block iterator throws.
                GeneratedBlock generatedBlock = generatedBlocksIterator.next();

                blocks.setName(generatedBlock.getName());
                // Periods and period comments are each built from their own
                // getBookingMonthIterator() call, giving one PostingPeriod and one Text per month
                // container of the block.
                blocks.setPostingPeriodsIterator(
                        new PostingPeriodsIterator(generatedBlock.getBookingMonthIterator()));
                blocks.setPostingPeriodCommentsIterator(
                        new PostingPeriodCommentsIterator(generatedBlock.getBookingMonthIterator()));

                // The lines iterator covers the booking rows of all position models of this block
                // and writes into the PostingLines object of this same reused Blocks instance.
                blocks.setPostingLinesIterator(createPostingLinesIterator(generatedBlock, blocks));

                return blocks;
            }

            private Iterator<_DefaultPostingRQLCapable.Read.Blocks.PostingLines> createPostingLinesIterator(
                    GeneratedBlock generatedBlock, _DefaultPostingRQLCapable.Read.Blocks blocks) {
                return new PostingLinesIterator(generatedBlock.getAllPositionModelsBookingRowsList()
                        .iterator(), blocks);
            }

        };
    }

    /**
     * Builds one new GeneratedBlock named uniqueName in the generator from the block the helper
     * currently points at. The helper must already have been advanced with next(), since both the
     * months and the posting lines come from its current block.
     */
    public static void createNewPostingBlock(Name uniqueName,
                                             BlocksRequestContainerHelper blocksContainerHelper, FinancialArea financialArea,
                                             DefaultBusinessEventGenerator defaultBusinessEventGenerator) throws ResourceException {

        // A LinkedHashMap keeps keys in first-seen order, so booking rows are written in the order
        // their posting lines first appear in the request.
        Map<BookingRowKey, List<PostingLineValueForMonth>> bookingRowValues = new LinkedHashMap<>();

        // The months are read first because collectPostingLines pairs each line's i-th value and
        // comment with the i-th month. The same list then defines the month containers of the new
        // block.
        List<Month> postingMonths = getPostingMonths(blocksContainerHelper);
        collectPostingLines(financialArea, bookingRowValues, postingMonths, blocksContainerHelper);

        BlockContainer blockContainer = createBlockContainer(uniqueName, financialArea, postingMonths);

        fillNewBlock(defaultBusinessEventGenerator, blockContainer, bookingRowValues);
    }

    /**
     * Linear search that returns the first block whose name equals the given name, or null when
     * none matches, which includes an empty list.
     */
    public static GeneratedBlock getGeneratedBlockByName(Name name, List<GeneratedBlock> generatedBlocks) {
        return generatedBlocks.stream()
                .filter(b -> b.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    /**
     * Replaces blocks by name. Each block in the request first removes the same-named block from
     * the list returned by getBlocks(), and a new block is then built from the request. Blocks
     * that the request does not name are left as they are. The business event is updated only
     * after all request blocks have been processed.
     */
    public static void updateBusinessEvent(DefaultBusinessEvent businessEvent,
                                           DefaultBusinessEventGenerator defaultBusinessEventGenerator,
                                           BlocksRequestContainerHelper blocksContainerHelper) throws ResourceException {
        List<GeneratedBlock> existingBlocks = defaultBusinessEventGenerator.getBlocks();

        while (blocksContainerHelper.next()) {
            // Name.NIL is the default only for Update requests, so an unnamed update block is both
            // looked up and recreated under NIL.
            Name blockName = blocksContainerHelper.getName(Name.NIL);

            GeneratedBlock existingBlock = PostingRQLUtil.getGeneratedBlockByName(blockName, existingBlocks);
            if (existingBlock != null) {
                existingBlocks.remove(existingBlock);
            }

            // Building the block is not tied to finding an old one: a name with no existing block
            // simply adds a new block.
            PostingRQLUtil.createNewPostingBlock(blockName, blocksContainerHelper,
                    businessEvent.getFinancialArea(), defaultBusinessEventGenerator);
        }

        // Called once after the loop, so the business event receives all replaced blocks in a
        // single update.
        businessEvent.update(defaultBusinessEventGenerator);
    }

    /**
     * An empty value list still produces one booking row without values, so a line whose months
     * were all zero and comment-free is kept as an empty row. Otherwise the values are packed into
     * as few FutureBookingRows as the month rules allow, and each of those becomes one booking
     * row. monthIndexMapping turns a Month into the index of its month container in the block.
     */
    static void writeBookingRows(GeneratedBlock block, Map<BookingRowKey, List<PostingLineValueForMonth>> bookingRowValues, Map<Month, Integer> monthIndexMapping) {
        for (Map.Entry<BookingRowKey, List<PostingLineValueForMonth>> entry : bookingRowValues.entrySet()) {
            BookingRowKey key = entry.getKey();
            List<PostingLineValueForMonth> value = entry.getValue();

            if (value.isEmpty()) {
                GeneratedBlock.BookingRowParameter parameter = block.createParameterForBookingRowCreation();
                parameter
                        .initialize(DefaultBusinessEvent.getPositionModelOID(key.account, key.autocomplete), key.account)
                        .setTransactionType(key.transactionType)
                        .setLegalEntityPartnerItem(key.partnerItem)
                        .setProfitCenter(key.profitCenter)
                        .setRowDescription(key.description.stringValue());

                block.addBookingRow(parameter);
            } else {
                // Example: values A=100 without comment, A=50 with comment x, and B=20 without
                // comment. The value 100 opens row 1 at A. The value 50 is refused by row 1
                // because it carries a comment, so row 2 opens at A. The value 20 joins row 1,
                // which has no B yet. Two booking rows result.
                List<FutureBookingRow> futureRows = new ArrayList<>();

                for (PostingLineValueForMonth valueForMonth : value) {
                    // The value goes into the first existing row that accepts it; only when every
                    // row refuses it does a new row with the key's attributes start.
                    if (!insertIntoFutureRow(valueForMonth, futureRows)) {
                        FutureBookingRow futureRow = new FutureBookingRow(key.account, key.transactionType,
                                key.partnerItem, key.profitCenter, key.description.stringValue(), key.autocomplete);
                        futureRow.addValue(valueForMonth);
                        futureRows.add(futureRow);
                    }
                }

                for (FutureBookingRow futureRow : futureRows) {
                    futureRow.createBookingRow(block, monthIndexMapping);
                }

            }
        }
    }

    /**
     * Tries to insert the value described by the given data into one of the existing row
     * representations. Returns whether the insertion succeeded.
     *
     * @param valueForMonth  the value to insert
     * @param futureBookingRows the rows already created
     * @return true, when the value could be inserted into an already existing row
     */
    private static boolean insertIntoFutureRow(PostingLineValueForMonth valueForMonth,
                                               List<FutureBookingRow> futureBookingRows) {
        // Rows are tried in creation order, and the first row that accepts the value wins. A new
        // Value is built for each attempt from the long amount and the comment text.
        for (FutureBookingRow futureRow : futureBookingRows) {
            if (futureRow.tryAddValue(new Value(valueForMonth.getValue().longValue(), valueForMonth
                    .getValueComment().stringValue()), valueForMonth.getBookingPeriod())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The message names the runtime class of the unsupported request, or "null" when there is no
     * request at all.
     */
    private static IllegalStateException createInvalidRequestException(@Nullable Request request) {
        String className = request != null ? request.getClass().getName() : "null";
        return new IllegalStateException("invalid type of request-container: " + className);
    }

    /**
     * Adds one BookingMonthContainer per posting month in list order, so container index i
     * corresponds to the i-th requested period. A repeated month gets a second container.
     */
    private static BlockContainer createBlockContainer(Name name, FinancialArea financialArea, List<Month> postingMonths) {
        BlockContainer blockContainer = new BlockContainer(name, financialArea.createTreeDataNode());

        for (Month postingMonth : postingMonths) {
            blockContainer.addBookingMonthContainer(new BookingMonthContainer(postingMonth));
        }

        return blockContainer;
    }

    private static void fillNewBlock(DefaultBusinessEventGenerator defaultBusinessEventGenerator, BlockContainer blockContainer,
                                     Map<BookingRowKey, List<PostingLineValueForMonth>> bookingRowValues) {
        List<GeneratedBlock> generatedBlocks = defaultBusinessEventGenerator.getBlocks();

        // When the generator holds exactly one block that is still named NIL, that block takes the
        // generator's own name, so it no longer carries NIL once a second block joins it.
        if (generatedBlocks.size() == 1 && generatedBlocks.get(0).getName().isNIL()) {
            generatedBlocks.get(0).setName(defaultBusinessEventGenerator.getName());
        }

        GeneratedBlock generatedBlock = defaultBusinessEventGenerator.createNewBlockByContainer(blockContainer);

        List<BookingMonthContainer> bookingMonthContainers = generatedBlock.getBookingMonthContainers();
        // Maps each month to the index of its first container. With months A, B, A the mapping is
        // A→0 and B→1, so every value for A goes to index 0.
        Map<Month, Integer> monthIndexMapping = new HashMap<>();
        bookingMonthContainers.forEach(bookingMonthContainer -> {
            Month month = bookingMonthContainer.getMonth();
            if (!monthIndexMapping.containsKey(month)) {
                monthIndexMapping.put(month, bookingMonthContainers.indexOf(bookingMonthContainer));
            }
        });

        writeBookingRows(generatedBlock, bookingRowValues, monthIndexMapping);
    }

    /**
     * Reads every posting line of the current block and adds its non-empty monthly values to
     * bookingRowValues under a BookingRowKey. Lines with equal keys share one list. Values are
     * paired with months by position.
     */
    private static void collectPostingLines(FinancialArea financialArea,
                                            Map<BookingRowKey, List<PostingLineValueForMonth>> bookingRowValues, List<Month> months,
                                            BlocksRequestContainerHelper postingLinesRequestContainerHelper) throws ResourceException {
        PostingLinesRequestContainerHelper helper = new PostingLinesRequestContainerHelper(
                postingLinesRequestContainerHelper.getPostingLinesContainer());

        while (helper.next()) {
            // Passing null as the default means a line without an account or position ends in the
            // missing-element handling inside getAccount.
            AccountRQLCapable account = helper.getAccount(null);
            VarChar postingLineDescription = helper.getDescription(VarChar.NIL);

            // Default-Kostenstelle kommt aus der financialArea
            AbstractFinancialUnitSupport financialUnitSupport;
            // The support class is chosen from the runtime type of the financial area and is
            // rebuilt for every line. An area that is neither an accounting area nor a
            // consolidation area stops the whole collection with IllegalArgumentException.
            if (financialArea instanceof AccountingArea) {
                financialUnitSupport = new AccountingAreaFinancialUnitSupport((PersistentAccountingArea) financialArea);
            } else if (financialArea instanceof ConsolidationArea) {
                financialUnitSupport = new ConsolidationAreaFinancialUnitSupport(
                        (PersistentConsolidationArea) financialArea);
            } else {
                throw new IllegalArgumentException("financialArea is neither of type '" + AccountingArea.class
                        + "', nor of type '" + ConsolidationArea.class + "', but of type '"
                        + financialArea.getClass().getName() + "'");
            }

            FinancialUnit financialUnit = financialUnitSupport.getDefaultFinancialUnit();
            // These defaults apply only where the request line leaves the field empty: the
            // financial area's default unit for the cost centre, and the model-wide default
            // transaction type and partner.
            ProfitCenter costCentre = helper.getCostCenter(financialUnit);
            PostingTransactionTypeRQLCapable transactionType = helper
                    .getTransactionType(SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType());
            LegalEntityPartnerRQLCapable partner = helper.getPartner(
                    SummaRoot.current().getLegalEntityPartnerFacade().getDefaultLegalEntityPartner());
            boolean isAutocomplete = helper.isAutocomplete();

            Iterator<Int64> valuesIterator = helper.getValuesIterator();
            Iterator<TextBlock> commentsIterator = helper.getPostingLineCommentsIterator();

            // read values for current BookingRow
            List<PostingLineValueForMonth> postingLineValueForMonths = new ArrayList<>();

            for (Month month : months) {
                // Value and comment are taken by position. With months A, B, C, values [5, 0] and
                // comments ["", "", "note"], A gets 5, B has zero and no comment, and C gets
                // Int64.NIL with "note". Values beyond the number of months are never read.
                Int64 value = valuesIterator != null && valuesIterator.hasNext() ? valuesIterator.next() : Int64.NIL;
                TextBlock comment = commentsIterator != null && commentsIterator.hasNext()
                        ? commentsIterator.next()
                        : TextBlock.NIL;
                // Skipping months that have a zero amount and no comment means they never reach
                // the block. A comment alone is enough to keep a month.
                if (value.longValue() == 0 && comment.stringValue().isEmpty()) {
                    continue;
                }

                postingLineValueForMonths.add(new PostingLineValueForMonth(value, month, comment));
            }

            // A missing partner becomes a null partner item in the key. The account and partner
            // come from getCastedInstance and are cast to the model types the booking rows use.
            BookingRowKey key = new BookingRowKey((Account) account.getCastedInstance(), costCentre,
                    partner != null ? (LegalEntityPartnerItem) partner.getCastedInstance() : null, transactionType,
                    isAutocomplete, postingLineDescription);

            // When keys are equal, the later line's values are appended to the earlier line's
            // list, so two lines for the same month become two values for that month, which
            // writeBookingRows may keep in one row or split. BookingRowKey treats any non-empty
            // description as unequal, so only lines without a description merge.
            List<PostingLineValueForMonth> existingPostingLineValueForMonths = bookingRowValues.get(key);
            if (existingPostingLineValueForMonths == null) {
                bookingRowValues.put(key, postingLineValueForMonths);
            } else {
                existingPostingLineValueForMonths.addAll(postingLineValueForMonths);
            }
        }
    }

    /**
     * Reads the periods cached by the last next() call. Each PostingPeriod's year and
     * period-in-year become a Month, in request order.
     */
    @NotNull
    private static List<Month> getPostingMonths(BlocksRequestContainerHelper postingLinesRequestContainerHelper)
            throws ResourceException {
        // Get months
        List<Month> months = new ArrayList<>();
        for (PostingPeriod postingPeriod : postingLinesRequestContainerHelper.getPostingPeriodsList()) {
            months.add(Month.create(postingPeriod.getYear(), postingPeriod.getPeriodInYear()));
        }
        return months;
    }

    /**
     * Gives one interface over block-level requests of the three kinds: Create, Update and
     * Execute. The getters dispatch on the runtime type of the request, and the current block's
     * posting periods are cached on each next().
     */
    public static final class BlocksRequestContainerHelper {

        @Nullable
        private final Request request;

        /**
         * Cleared and refilled by every next(), so it reflects only the current block.
         */
        private final List<PostingPeriod> postingPeriods = new ArrayList<>();

        public BlocksRequestContainerHelper(@Nullable Request request) {
            this.request = request;
        }

        /**
         * A null request reports that there are no blocks. loadPostingPeriods runs whether or not
         * another block exists.
         */
        public boolean next() throws ResourceException {

            boolean hasNext = false;
            try {
                // A ResourceException from the request is rethrown unchanged through
                // asResourceException.
                hasNext = request != null && request.next();
            } catch (ResourceException e) {
                throw asResourceException(e);
            }

            loadPostingPeriods();

            return hasNext;
        }

        /**
         * Only the Update request uses defaultValue; Create and Execute return their name as
         * given. Any other request type, and a null request, ends in IllegalStateException.
         */
        public Name getName(@Nullable Name defaultValue) throws ResourceException {
            if (request instanceof _DefaultPostingsRQLManager.Create.Blocks) {
                return ((_DefaultPostingsRQLManager.Create.Blocks) request).getName();
            } else if (request instanceof _DefaultPostingRQLCapable.Update.Blocks) {
                return ((_DefaultPostingRQLCapable.Update.Blocks) request).getName(defaultValue);
            } else if (request instanceof _PostingRQLService.ExecuteRequest.Blocks) {
                return ((_PostingRQLService.ExecuteRequest.Blocks) request).getName();
            }

            throw createInvalidRequestException(request);
        }

        public List<PostingPeriod> getPostingPeriodsList() {
            return this.postingPeriods;
        }

        /**
         * The Update variant uses an OrNull accessor. A null posting-lines container from any
         * variant is passed to RQLUtil.throwMissingElementCreateException with the posting-line
         * label.
         */
        public Request getPostingLinesContainer() throws ResourceException {
            Request postingLinesRequest;
            if (request instanceof _DefaultPostingsRQLManager.Create.Blocks) {
                postingLinesRequest = ((_DefaultPostingsRQLManager.Create.Blocks) request).getPostingLines();
            } else if (request instanceof _DefaultPostingRQLCapable.Update.Blocks) {
                postingLinesRequest = ((_DefaultPostingRQLCapable.Update.Blocks) request)
                        .getPostingLinesOrNull();
            } else if (request instanceof _PostingRQLService.ExecuteRequest.Blocks) {
                postingLinesRequest = ((_PostingRQLService.ExecuteRequest.Blocks) request).getPostingLines();
            } else {
                throw createInvalidRequestException(request);
            }

            if (postingLinesRequest == null) {
                RQLUtil.throwMissingElementCreateException(UIName.DE("Buchungszeile"));
            }

            return postingLinesRequest;
        }

        /**
         * Unlike the getters, an unknown or null request does not throw here. It leaves the period
         * list empty, and so does an Update block without a periods iterator.
         */
        private void loadPostingPeriods() throws ResourceException {
            this.postingPeriods.clear();
            Iterator<PostingPeriod> postingPeriodsIterator = null;

            if (request instanceof _DefaultPostingsRQLManager.Create.Blocks) {
                postingPeriodsIterator = ((_DefaultPostingsRQLManager.Create.Blocks) request)
                        .getPostingPeriodsIterator();
            } else if (request instanceof _DefaultPostingRQLCapable.Update.Blocks) {
                postingPeriodsIterator = ((_DefaultPostingRQLCapable.Update.Blocks) request)
                        .getPostingPeriodsIteratorOrNull();
            } else if (request instanceof _PostingRQLService.ExecuteRequest.Blocks) {
                postingPeriodsIterator = ((_PostingRQLService.ExecuteRequest.Blocks) request)
                        .getPostingPeriodsIterator();
            }

            try {
                if (postingPeriodsIterator == null) {
                    return;
                }
                while (postingPeriodsIterator.hasNext()) {
                    this.postingPeriods.add(postingPeriodsIterator.next());
                }
            } catch (ResourceException e) {
                throw asResourceException(e);
            }
        }

        /**
         * Returns its argument unchanged; the callers throw the result, so the original exception
         * and its stack trace propagate.
         */
        private static ResourceException asResourceException(ResourceException e) {
            return e;
        }
    }

    /**
     * Applies the same three-way dispatch at the posting-line level. The request must not be null,
     * because next() calls it directly. Each getter reads the line that the request points at
     * after the latest next().
     */
    public static final class PostingLinesRequestContainerHelper {

        private final Request request;

        public PostingLinesRequestContainerHelper(Request request) {
            this.request = request;
        }

        public boolean next() throws ResourceException {
            return request.next();
        }

        /**
         * Only the Update variant receives defaultValue. A missing account with no default goes to
         * the missing-element handling; otherwise the default is returned. A FinancialPosition is
         * replaced by the account from getOrCreatePositionAccount. Any other type raises
         * CreateException naming the element, its type and the two expected types.
         */
        @NotNull
        public AccountRQLCapable getAccount(@Nullable AccountRQLCapable defaultValue) throws ResourceException {
            RQLAccountOrPosition accountOrPosition;

            if (request instanceof _DefaultPostingsRQLManager.Create.Blocks.PostingLines) {
                accountOrPosition = ((_DefaultPostingsRQLManager.Create.Blocks.PostingLines) request).getAccount();
            } else if (request instanceof _DefaultPostingRQLCapable.Update.Blocks.PostingLines) {
                accountOrPosition = ((_DefaultPostingRQLCapable.Update.Blocks.PostingLines) request)
                        .getAccount(defaultValue);
            } else if (request instanceof _PostingRQLService.ExecuteRequest.Blocks.PostingLines) {
                accountOrPosition = ((_PostingRQLService.ExecuteRequest.Blocks.PostingLines) request)
                        .getAccount();
            } else {
                throw createInvalidRequestException(request);
            }

            if (accountOrPosition == null) {
                if (defaultValue == null) {
                    RQLUtil.throwMissingElementCreateException(
                            UIName.DE("Konto oder Position der Buchungszeile"));
                }
                return defaultValue;
            }

            BookableAccount account;
            if (accountOrPosition instanceof BookableAccount) {
                account = (BookableAccount) accountOrPosition;
            } else if (accountOrPosition instanceof FinancialPosition) {
                account = ((FinancialPosition) accountOrPosition).getOrCreatePositionAccount();
            } else {
                throw new CreateException(UITextBlock
                        .textDE("Das Element '%1' ist vom Typ '%2', erwartet werden jedoch die Typen "
                                + "'%3' oder '%4'!")
                        .param("%1", accountOrPosition.getNameData())
                        .param("%2", Text.safeValueOf(accountOrPosition.getClass().getName()))
                        .param("%3", Text.safeValueOf(BookableAccount.class.getName()))
                        .param("%4", Text.safeValueOf(FinancialPosition.class.getName())).build());
            }

            return account;
        }

        /**
         * The default financial unit is passed to the request and is also the fallback when the
         * request returns null, so a non-null default always gives a non-null result.
         */
        @Nullable
        public ProfitCenter getCostCenter(@Nullable FinancialUnit defaultValue) throws ResourceException {
            ProfitCenter profitCenter;

            if (request instanceof _DefaultPostingsRQLManager.Create.Blocks.PostingLines) {
                profitCenter = ((_DefaultPostingsRQLManager.Create.Blocks.PostingLines) request)
                        .getCostCentre(defaultValue);
            } else if (request instanceof _DefaultPostingRQLCapable.Update.Blocks.PostingLines) {
                profitCenter = ((_DefaultPostingRQLCapable.Update.Blocks.PostingLines) request)
                        .getCostCentre(defaultValue);
            } else if (request instanceof _PostingRQLService.ExecuteRequest.Blocks.PostingLines) {
                profitCenter = ((_PostingRQLService.ExecuteRequest.Blocks.PostingLines) request)
                        .getCostCentre(defaultValue);
            } else {
                throw createInvalidRequestException(request);
            }

            return profitCenter != null ? profitCenter : defaultValue;
        }

        /**
         * Same fallback rule as the cost centre. collectPostingLines passes the model's default
         * transaction type, so each key gets a transaction type whenever that model default is
         * set.
         */
        @Nullable
        public PostingTransactionTypeRQLCapable getTransactionType(
                @Nullable PostingTransactionTypeRQLCapable defaultValue) throws ResourceException {
            PostingTransactionTypeRQLCapable transactionType;

            if (request instanceof _DefaultPostingsRQLManager.Create.Blocks.PostingLines) {
                transactionType = ((_DefaultPostingsRQLManager.Create.Blocks.PostingLines) request)
                        .getTransactionType(defaultValue);
            } else if (request instanceof _DefaultPostingRQLCapable.Update.Blocks.PostingLines) {
                transactionType = ((_DefaultPostingRQLCapable.Update.Blocks.PostingLines) request)
                        .getTransactionType(defaultValue);
            } else if (request instanceof _PostingRQLService.ExecuteRequest.Blocks.PostingLines) {
                transactionType = ((_PostingRQLService.ExecuteRequest.Blocks.PostingLines) request)
                        .getTransactionType(defaultValue);
            } else {
                throw createInvalidRequestException(request);
            }

            return transactionType != null ? transactionType : defaultValue;
        }

        /**
         * The result is null only when both the request and the default give null.
         * collectPostingLines then stores a null partner item in the key.
         */
        @Nullable
        public LegalEntityPartnerRQLCapable getPartner(@Nullable LegalEntityPartnerRQLCapable defaultValue)
                throws ResourceException {
            LegalEntityPartnerRQLCapable partner;

            if (request instanceof _DefaultPostingsRQLManager.Create.Blocks.PostingLines) {
                partner = ((_DefaultPostingsRQLManager.Create.Blocks.PostingLines) request)
                        .getPartner(defaultValue);
            } else if (request instanceof _DefaultPostingRQLCapable.Update.Blocks.PostingLines) {
                partner = ((_DefaultPostingRQLCapable.Update.Blocks.PostingLines) request)
                        .getPartner(defaultValue);
            } else if (request instanceof _PostingRQLService.ExecuteRequest.Blocks.PostingLines) {
                partner = ((_PostingRQLService.ExecuteRequest.Blocks.PostingLines) request)
                        .getPartner(defaultValue);
            } else {
                throw createInvalidRequestException(request);
            }

            return partner != null ? partner : defaultValue;
        }

        /**
         * With a non-null default the result is never null. collectPostingLines passes
         * VarChar.NIL, which BookingRowKey compares through its string value.
         */
        @NotNull
        public VarChar getDescription(@NotNull VarChar defaultValue) throws ResourceException {
            VarChar description;

            if (request instanceof _DefaultPostingsRQLManager.Create.Blocks.PostingLines) {
                description = ((_DefaultPostingsRQLManager.Create.Blocks.PostingLines) request)
                        .getDescription(defaultValue);
            } else if (request instanceof _DefaultPostingRQLCapable.Update.Blocks.PostingLines) {
                description = ((_DefaultPostingRQLCapable.Update.Blocks.PostingLines) request)
                        .getDescription(defaultValue);
            } else if (request instanceof _PostingRQLService.ExecuteRequest.Blocks.PostingLines) {
                description = ((_PostingRQLService.ExecuteRequest.Blocks.PostingLines) request)
                        .getDescription(defaultValue);
            } else {
                throw createInvalidRequestException(request);
            }

            return description != null ? description : defaultValue;

        }

        /**
         * The Update variant uses an OrNull accessor. collectPostingLines treats a null iterator
         * like an empty one and fills every month with Int64.NIL.
         */
        @Nullable
        public Iterator<Int64> getValuesIterator() throws ResourceException {
            Iterator<Int64> values;

            if (request instanceof _DefaultPostingsRQLManager.Create.Blocks.PostingLines) {
                values = ((_DefaultPostingsRQLManager.Create.Blocks.PostingLines) request)
                        .getValueIterator();
            } else if (request instanceof _DefaultPostingRQLCapable.Update.Blocks.PostingLines) {
                values = ((_DefaultPostingRQLCapable.Update.Blocks.PostingLines) request)
                        .getValueIteratorOrNull();
            } else if (request instanceof _PostingRQLService.ExecuteRequest.Blocks.PostingLines) {
                values = ((_PostingRQLService.ExecuteRequest.Blocks.PostingLines) request)
                        .getValueIterator();
            } else {
                throw createInvalidRequestException(request);
            }

            return values;
        }

        /**
         * The Update variant uses an OrNull accessor. A null iterator makes collectPostingLines
         * use TextBlock.NIL for every month.
         */
        @Nullable
        public Iterator<TextBlock> getPostingLineCommentsIterator() throws ResourceException {
            Iterator<TextBlock> comments;

            if (request instanceof _DefaultPostingsRQLManager.Create.Blocks.PostingLines) {
                comments = ((_DefaultPostingsRQLManager.Create.Blocks.PostingLines) request)
                        .getCommentsIterator();
            } else if (request instanceof _DefaultPostingRQLCapable.Update.Blocks.PostingLines) {
                comments = ((_DefaultPostingRQLCapable.Update.Blocks.PostingLines) request)
                        .getCommentsIteratorOrNull();
            } else if (request instanceof _PostingRQLService.ExecuteRequest.Blocks.PostingLines) {
                comments = ((_PostingRQLService.ExecuteRequest.Blocks.PostingLines) request)
                        .getCommentsIterator();
            } else {
                throw createInvalidRequestException(request);
            }

            return comments;
        }

        /**
         * Whether the posting-line should be autocomplete or not.
         *
         * @return <code>true</code> when the line should be autocomplete
         * @throws ResourceException
         */
        boolean isAutocomplete() throws ResourceException {
            // Every request kind is asked with false as the default, so a line without the flag is
            // treated as not autocomplete.
            boolean autocomplete;

            if (request instanceof _DefaultPostingsRQLManager.Create.Blocks.PostingLines) {
                autocomplete = ((_DefaultPostingsRQLManager.Create.Blocks.PostingLines) request)
                        .isIsAutocomplete(false);
            } else if (request instanceof _DefaultPostingRQLCapable.Update.Blocks.PostingLines) {
                autocomplete = ((_DefaultPostingRQLCapable.Update.Blocks.PostingLines) request)
                        .isIsAutocomplete(false);
            } else if (request instanceof _PostingRQLService.ExecuteRequest.Blocks.PostingLines) {
                autocomplete = ((_PostingRQLService.ExecuteRequest.Blocks.PostingLines) request)
                        .isIsAutocomplete(false);
            } else {
                throw createInvalidRequestException(request);
            }

            return autocomplete;
        }

    }

    /**
     * Writes each booking row into the one PostingLines object obtained from the Blocks request
     * and returns that same object every time, so a line must be read before the iterator
     * advances.
     */
    private static final class PostingLinesIterator
            implements Iterator<_DefaultPostingRQLCapable.Read.Blocks.PostingLines> {

        private _DefaultPostingRQLCapable.Read.Blocks.PostingLines postingLines;
        private Iterator<BookingRow> bookingRows;
        private BookingRow currentRow;

        private PostingLinesIterator(Iterator<BookingRow> bookingRows,
                                     _DefaultPostingRQLCapable.Read.Blocks blocks) {
            this.postingLines = blocks.getPostingLines();
            this.bookingRows = bookingRows;
        }

        @Override
        public boolean hasNext() {
            return bookingRows.hasNext();
        }

        @Override
        public _DefaultPostingRQLCapable.Read.Blocks.PostingLines next() {
            // Guards explicitly so that exhaustion raises NoSuchElementException rather than
            // whatever the row iterator would do.
            if (!hasNext()) {
                throw new NoSuchElementException("illegat next()-call: no more booking-rows!");
            }

            currentRow = bookingRows.next();
            // Values and comments each walk the row's booking-value entries with their own
            // entrySet() iterator over the same map, so the n-th value and the n-th comment come
            // from the same entry.
            postingLines.setValueIterator(new BookingRowValuesIterator(
                    currentRow.getBookingValues().entrySet().iterator()));
            postingLines.setCommentsIterator(new BookingRowCommentsIterator(
                    currentRow.getBookingValues().entrySet().iterator()));
            // A null row description is returned as an empty VarChar, never as null.
            postingLines.setDescription(
                    VarChar.valueOf(currentRow.getRowDescription() != null ? currentRow.getRowDescription() : ""));
            postingLines.setPartner(currentRow.getLegalEntityPartnerItem());
            // The transaction type and account are cast to their RQL-capable types, so a row
            // holding another implementation would fail here with ClassCastException.
            postingLines.setTransactionType(
                    (PostingTransactionTypeRQLCapable) currentRow.getTransactionType());
            postingLines.setAccount((AccountRQLCapable) currentRow.getAccount());
            postingLines.setCostCentre(currentRow.getUsedProfitCenter());

            return postingLines;
        }

    }

    /**
     * Converts each month container's Month into a PostingPeriod with the same year and month of
     * year. There is no guard, so exhaustion is reported by the underlying iterator.
     */
    private static final class PostingPeriodsIterator implements Iterator<PostingPeriod> {

        private final Iterator<BookingMonthContainer> monthContainers;

        PostingPeriodsIterator(Iterator<BookingMonthContainer> monthContainers) {
            this.monthContainers = monthContainers;
        }

        @Override
        public boolean hasNext() {
            return monthContainers.hasNext();
        }

        @Override
        public PostingPeriod next() {
            Month month = monthContainers.next().getMonth();
            return PostingPeriod.valueOf(month.getYear(), month.getMonthOfYear());
        }
    }

    /**
     * Yields each month container's comment through Text.safeValueOf, one per container, in
     * container order.
     */
    private static final class PostingPeriodCommentsIterator implements Iterator<Text> {

        private final Iterator<BookingMonthContainer> monthContainers;

        PostingPeriodCommentsIterator(Iterator<BookingMonthContainer> monthContainers) {
            this.monthContainers = monthContainers;
        }

        @Override
        public boolean hasNext() {
            return monthContainers.hasNext();
        }

        @Override
        public Text next() {
            return Text.safeValueOf(monthContainers.next().getComment());
        }
    }

    /**
     * Yields the amount of each booking value as Int64 in the map's entry order. The entry keys
     * are not exposed, so the reader sees the values by position only.
     */
    private static final class BookingRowValuesIterator implements Iterator<Int64> {

        private Iterator<Map.Entry<Integer, BookingValueContainer>> entries;

        private BookingRowValuesIterator(Iterator<Map.Entry<Integer, BookingValueContainer>> entries) {
            this.entries = entries;
        }

        @Override
        public boolean hasNext() {
            return entries.hasNext();
        }

        @Override
        public Int64 next() {
            return Int64.valueOf(entries.next().getValue().getValue());
        }

    }

    /**
     * A null comment is returned as an empty TextBlock.
     */
    private static final class BookingRowCommentsIterator implements Iterator<TextBlock> {

        private Iterator<Map.Entry<Integer, BookingValueContainer>> entries;

        private BookingRowCommentsIterator(Iterator<Map.Entry<Integer, BookingValueContainer>> entries) {
            this.entries = entries;
        }

        @Override
        public boolean hasNext() {
            return entries.hasNext();
        }

        @Override
        public TextBlock next() {
            String comment = entries.next().getValue().getComment();
            return TextBlock.valueOf(comment != null ? comment : "");
        }

    }

    /**
     * Immutable triple of one month's amount, month and comment for a posting line.
     * collectPostingLines never creates one with a zero amount and an empty comment.
     */
    public static final class PostingLineValueForMonth {

        private final Int64 value;
        private final Month bookingPeriod;
        private final TextBlock valueComment;

        public PostingLineValueForMonth(Int64 value, Month bookingPeriod, TextBlock valueComment) {
            this.value = value;
            this.bookingPeriod = bookingPeriod;
            this.valueComment = valueComment;
        }

        public Int64 getValue() {
            return value;
        }

        public Month getBookingPeriod() {
            return bookingPeriod;
        }

        public TextBlock getValueComment() {
            return valueComment;
        }
    }

    /**
     * Walks the journals of the time levels from getTimeLevelIterator(false), level by level, and
     * yields the root folder of each journal. Levels without journals are skipped.
     */
    static final class JournalRootFolderIterator implements Iterator<JournalFolder> {

        /**
         * The field initializer runs before the constructor body, so timeLevels is already
         * available there.
         */
        private final Iterator<TimeLevel> timeLevels = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false);
        private Iterator<Journal> journals;

        private JournalRootFolderIterator() {
            // With no time levels, journals stays null and hasNext() always returns false.
            if (timeLevels.hasNext()) {
                this.journals = timeLevels.next().getJournalList().iterator();
            }

        }

        @Override
        public boolean hasNext() {
            if (journals == null) {
                return false;
            } else {
                // Moves past levels whose journal list is empty. With levels holding 0, 0 and 2
                // journals, it stops at the third level.
                while (!journals.hasNext() && timeLevels.hasNext()) {
                    journals = timeLevels.next().getJournalList().iterator();
                }
                return journals.hasNext();
            }
        }

        @Override
        public JournalFolder next() {
            if (!hasNext()) {
                throw new NoSuchElementException(
                        "invalid next-call on iterator - no more journal-root-folders!");
            }

            // Once hasNext() has returned true, journals already has a next element, so this
            // condition does not advance to another level.
            if (!journals.hasNext() && timeLevels.hasNext()) {
                journals = timeLevels.next().getJournalList().iterator();
            }

            return journals.next().getJournalFolderHandler().getRootFolder();
        }

    }

    /**
     * Collects the values of one future booking row that shares a BookingRowKey's attributes. A
     * month holds either one value with a comment or any number of comment-free values.
     */
    private static class FutureBookingRow {

        private final Account account;
        private final TransactionType transactionType;
        private final LegalEntityPartnerItem partnerItem;
        private final ProfitCenter profitCenter;
        private final String description;
        private final boolean autocomplete;
        /**
         * A HashMap, so months are visited in hash order when the row is written; each value is
         * still placed by its month's container index.
         */
        private final Map<Month, List<Value>> valuesByMonth;

        private FutureBookingRow(Account account, TransactionType transactionType,
                                 LegalEntityPartnerItem partnerItem, ProfitCenter profitCenter, String description,
                                 boolean autocomplete) {
            this.valuesByMonth = new HashMap<>();
            this.account = account;
            this.transactionType = transactionType;
            this.partnerItem = partnerItem;
            this.profitCenter = profitCenter;
            this.description = description;
            this.autocomplete = autocomplete;
        }

        /**
         * Adds the given value for the specified {@link Month}, failing if the value cannot be
         * inserted.
         *
         * @param valueForMonth the value + information which month + comment for value
         */
        void addValue(PostingLineValueForMonth valueForMonth) {
            // writeBookingRows calls this only on a newly created row, where the month is absent
            // and tryAddValue therefore accepts the value.
            boolean added = tryAddValue(new Value(valueForMonth.getValue().longValue(), valueForMonth
                    .getValueComment().stringValue()), valueForMonth.getBookingPeriod());
            if (!added) {
                throw new IllegalStateException("snh: The value must be able to be inserted!");
            }
        }

        /**
         * An unused month always accepts the value. Otherwise the first stored value decides,
         * because a month gains more values only while all of them are comment-free.
         */
        private boolean tryAddValue(Value value, Month month) {
            List<Value> values = this.valuesByMonth.get(month);

            if (values == null) {
                List<Value> newValueList = new ArrayList<>();
                newValueList.add(value);
                valuesByMonth.put(month, newValueList);
                return true;
            }

            //check, if the month already holds a value without comment and the new value has no comment...
            //then it can be added to the same month
            boolean btndComment = values.get(0).isCommentEmpty();
            if (btndComment && value.isCommentEmpty()) {
                values.add(value);
                return true;
            }

            return false;
        }

        /**
         * Builds one booking row with the same attribute setup as an empty row in
         * writeBookingRows, then adds one addBookingValue call per stored value, which gives
         * several calls for a month holding merged comment-free values. monthIndexMapping must
         * contain every stored month, or unboxing its null result throws NullPointerException.
         */
        private void createBookingRow(GeneratedBlock block, Map<Month, Integer> monthIndexMapping) {
            GeneratedBlock.BookingRowParameter bookingRowParameter = block.createParameterForBookingRowCreation();
            bookingRowParameter
                    .initialize(DefaultBusinessEvent.getPositionModelOID(account, autocomplete), account)
                    .setTransactionType(transactionType)
                    .setLegalEntityPartnerItem(partnerItem)
                    .setProfitCenter(profitCenter)
                    .setRowDescription(description);

            for (Map.Entry<Month, List<Value>> entry : valuesByMonth.entrySet()) {
                Month month = entry.getKey();
                for (Value value : entry.getValue()) {
                    bookingRowParameter.addBookingValue(monthIndexMapping.get(month), value.amount,
                            value.comment);
                }
            }

            block.addBookingRow(bookingRowParameter);
        }

    }

    /**
     * Amount and comment of one monthly value. A null or empty comment counts as no comment, which
     * is what lets values share a month.
     */
    private static class Value {

        private final long amount;
        private final String comment;

        private boolean isCommentEmpty() {
            return (this.comment == null || this.comment.isEmpty());
        }

        private Value(long amount, String comment) {
            this.amount = amount;
            this.comment = comment;
        }

    }

    /**
     * Key under which collectPostingLines merges the value lists of posting lines with the same
     * account, cost centre, partner, transaction type and autocomplete flag.
     */
    static final class BookingRowKey {

        private final Account account;
        private final ProfitCenter profitCenter;
        private final LegalEntityPartnerItem partnerItem;
        private final TransactionType transactionType;
        private final boolean autocomplete;
        private final VarChar description;

        BookingRowKey(Account account, ProfitCenter profitCenter, LegalEntityPartnerItem partnerItem,
                      TransactionType transactionType, boolean autocomplete, VarChar description) {
            this.account = account;
            this.profitCenter = profitCenter;
            this.partnerItem = partnerItem;
            this.transactionType = transactionType;
            this.autocomplete = autocomplete;
            this.description = description;
        }

        /**
         * Two distinct keys are equal only when both descriptions are null or empty and all other
         * fields match. A non-empty description on either side makes them unequal, even when the
         * descriptions are identical, so such lines never merge; comparing a key with itself still
         * returns true.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            BookingRowKey that = (BookingRowKey) o;

            if (autocomplete != that.autocomplete) {
                return false;
            }
            if (!Objects.equals(account, that.account)) {
                return false;
            }
            if ((description != null && !description.stringValue().isEmpty())
                    || (that.description != null && !that.description.stringValue().isEmpty())) {
                return false;
            }
            if (!Objects.equals(partnerItem, that.partnerItem)) {
                return false;
            }
            if (!Objects.equals(profitCenter, that.profitCenter)) {
                return false;
            }
            return Objects.equals(transactionType, that.transactionType);
        }

        /**
         * Uses the usual factor-31 combination over all six fields, with 0 for each null field.
         */
        @Override
        public int hashCode() {
            int result = account != null ? account.hashCode() : 0;
            result = 31 * result + (profitCenter != null ? profitCenter.hashCode() : 0);
            result = 31 * result + (partnerItem != null ? partnerItem.hashCode() : 0);
            result = 31 * result + (autocomplete ? 1 : 0);
            result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
            result = 31 * result + (description != null ? description.hashCode() : 0);

            return result;
        }

    }

}
