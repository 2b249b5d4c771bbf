/*
 * Splits the transfer of financial postings into parallel subtasks, one or more per bundle, and
 * runs a caller-supplied finish step once all of them have succeeded. The constructor prepares a
 * query for every distinct bundle and posting code pair. start runs that query once, groups the
 * keys by bundle, cuts each bundle's ordered key list into inclusive slices and hands the first
 * and last key of each slice to the PostProcessingTransferTask on a fixed thread pool. Results are
 * collected in completion order, logged per bundle and summed into one total before
 * PostProcessingDoneTask runs.
 */
package com.calnolio.summa.shared.etl.fsa.transfer;

import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCConstants;
import com.calnolio.lisa.connections.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.connections.jdbc.JDBCResultSet;
import com.calnolio.lisa.connections.jdbc.QueryContext;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.shared.etl.fsa.LNFWHVersion;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.PostingKey;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfiguration;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ln.base_data.i18n.UIText;

class ParallelPostProcessingTransferer
{
    /**
     * Called once per slice with the first and last key of that slice, both from the same bundle;
     * calls run concurrently on pool threads and share the same configurations, version and
     * logger.
     */
    public interface PostProcessingTransferTask
    {
        TransferCounts transfer(final List<TransformationConfiguration> transformationConfigurations,
                                         final LNFWHVersion version,
                                         final ProcessLogger logger,
                                         final PostingKey startKey,
                                         final PostingKey endKey) throws SQLException, UserAbortedException, IOException;
    }

    /**
     * Runs on the thread that called start, after every subtask has returned normally; it is not
     * reached if any subtask fails.
     */
    public interface PostProcessingDoneTask
    {
        void compute() throws SQLException, UserAbortedException;
    }


    private List<TransformationConfiguration> transformationConfigurations;
    private LNFWHVersion version;
    private ProcessLogger logger;
    private PostProcessingTransferTask transferTask;
    private PostProcessingDoneTask doneTask;

    /**
     * Prepared in the constructor and closed by loadPostingKeysByBundle, so it serves a single
     * start call.
     */
    private JDBCPreparedStatement postingStatement;

    public ParallelPostProcessingTransferer(final List<TransformationConfiguration> transformationConfigurations,
                                            final LNFWHVersion version,
                                            final ProcessLogger logger,
                                            final JDBCConnection connection,
                                            final PostProcessingTransferTask transferTask,
                                            final PostProcessingDoneTask doneTask) throws SQLException, UserAbortedException {
        this.transformationConfigurations = transformationConfigurations;
        this.version = version;
        this.logger = logger;
        this.transferTask = transferTask;
        this.doneTask = doneTask;

        // query the distinct posting keys, ordered by bundle
        StringBuilder bundleSqlBuilder = new StringBuilder();
        // Column order matters because loadPostingKeysByBundle reads column 0 as bundle code and
        // column 1 as posting code. Sorting by posting code within each bundle makes each
        // per-bundle list ascending, so the first and last key of a slice are its lowest and
        // highest.
        bundleSqlBuilder.append("SELECT DISTINCT ").append(JDBCConstants.quoteIdentifier("BundleCode")).append(", ")
                .append(JDBCConstants.quoteIdentifier("FinancialPostingCode"));
        bundleSqlBuilder.append(" FROM ").append(connection.enhanceTableName(JDBCConstants.quoteIdentifier("FinancialPosting")));
        bundleSqlBuilder.append(" ORDER BY ").append(JDBCConstants.quoteIdentifier("BundleCode"))
                .append(", ").append(JDBCConstants.quoteIdentifier("FinancialPostingCode"));

        postingStatement = connection.prepareStatement(logger, QueryContext.create(bundleSqlBuilder.toString()).getStatement());
    }

    /**
     * numberOfProcessors sets both the pool size and the split factor and must be at least 1,
     * because Executors.newFixedThreadPool rejects smaller values. Any subtask failure or
     * interruption stops the pool and surfaces as an SQLException.
     */
    public void start(int numberOfProcessors) throws SQLException, UserAbortedException {
        // Running total over all subtasks; only its posting and line counts are read, and it
        // carries bundle code -1.
        final TransferCounts SUMMARY = TransferCounts.empty();
        
        final Map<Integer, List<PostingKey>> postingKeysPerBundle = loadPostingKeysByBundle();

        // execute subtasks parallel
        final ExecutorService executor = Executors.newFixedThreadPool(numberOfProcessors);
        CompletionService<TransferCounts> cs = new ExecutorCompletionService<TransferCounts>(executor);
        int subTaskCount = 0;
        int postingCount = 0;

        for (List<PostingKey> postingKeyList : postingKeysPerBundle.values()) {
            // Integer division gives 0 when a bundle has fewer keys than processors, so the step
            // is raised to at least 1.
            int postingCountPerSubtask = Math.max(postingKeyList.size() / numberOfProcessors, 1);

            int endPosIdx, startPosIdx = -2;
            endPosIdx = -1;

            // Slices are inclusive index ranges of step + 1 keys, except possibly the last. With
            // 10 keys on 4 processors the step is 2, giving slices 0-2, 3-5, 6-8 and 9-9, which is
            // four subtasks. A single-key bundle gives one slice 0-0, with the same start and end
            // key.
            while (endPosIdx != postingKeyList.size() - 1) {
                startPosIdx = Math.min(endPosIdx + 1, postingKeyList.size() - 1);
                endPosIdx = Math.min(startPosIdx + postingCountPerSubtask, postingKeyList.size() - 1);

                final PostingKey startPostingKey = postingKeyList.get(startPosIdx);
                final PostingKey endPostingKey = postingKeyList.get(endPosIdx);
                assert startPostingKey.getBundleCode() == endPostingKey.getBundleCode();
                cs.submit(() -> transferTask.transfer(transformationConfigurations, version, logger, startPostingKey, endPostingKey));
                subTaskCount++;
            }

            postingCount += postingKeyList.size();
        }

        // Logs the number of posting keys, the number of bundles and the thread count before any
        // result is awaited.
        logger.logProcess(UIText.textDE("%1 Belege und %2 Datenimporte gefunden und auf %3 Prozessoren verteilt")
                .param("%1", postingCount)
                .param("%2", postingKeysPerBundle.size())
                .param("%3", numberOfProcessors)
                .build()
        );

        // wait for subtasks
        for (int i = 0; i < subTaskCount; i++) {
            try {
                // take blocks until some subtask finishes, so results arrive in completion order
                // rather than submission order; subTaskCount calls drain every submitted task.
                final Future<TransferCounts> result = cs.take();
                final TransferCounts counts = result.get();
                logger.logProcess(UIText.textDE("%1 Belege mit %2 Buchungszeilen aus Datenimport %3")
                        .param("%1", counts.postingCount)
                        .param("%2", counts.lineCount)
                        .param("%3", counts.bundleCode)
                        .build()
                );
                SUMMARY.add(counts);
            }
            catch (InterruptedException | ExecutionException e) {
                // shutdownNow interrupts running subtasks and drops queued ones before the error
                // is rethrown, so the done task never runs after a failure.
                executor.shutdownNow();
                throw new SQLException(e);
            }
        }


        logger.updateProgress(() -> UIText.textDE("Insgesamt %1 Belege mit %2 Buchungszeilen")
        .param("%1", SUMMARY.postingCount)
        .param("%2", SUMMARY.lineCount)
        .build());
        executor.shutdown();
        doneTask.compute();
    }

    /**
     * The HashMap returns bundles in hash order, while each list keeps the query's ascending
     * posting-code order. A list is created only together with its first key, so no list is empty.
     */
    private Map<Integer, List<PostingKey>> loadPostingKeysByBundle() throws SQLException, UserAbortedException {
        JDBCResultSet postingResult = null;
        Map<Integer, List<PostingKey>> postingKeys = new HashMap<>();
        try {
            postingResult = postingStatement.executeQuery();
            MutableInputDataRow dataRow = new MutableInputDataRow(postingResult.getDataRowMetaData());

            while (postingResult.next()) {
                postingResult.fillDataRow(dataRow);
                PostingKey postingKey = new PostingKey(dataRow.getInt(0), dataRow.getInt(1));
                List<PostingKey> bundlePostingKeyList = postingKeys.get(postingKey.getBundleCode());

                if (bundlePostingKeyList == null) {
                    bundlePostingKeyList = new ArrayList<PostingKey>();
                    postingKeys.put(postingKey.getBundleCode(), bundlePostingKeyList);
                }

                bundlePostingKeyList.add(postingKey);
            }
        }
        finally {
            try {
                if (postingResult != null) {
                    postingResult.close();
                }
            }
            finally {
                // The statement is closed here as well as the result set, even when reading fails,
                // so the key query runs only once per instance.
                postingStatement.close();
            }
        }

        return postingKeys;
    }


    /**
     * Holds the posting and line counts reported by one subtask, or the running total built up
     * through add.
     */
    static class TransferCounts
    {
        private static TransferCounts empty() {
            return new TransferCounts(-1);
        }

        int postingCount;
        int lineCount;
        private final int bundleCode;

        TransferCounts(int bundleCode) {
            this.bundleCode = bundleCode;
        }

        TransferCounts(int bundleCode, int postingCount, int lineCount) {
            this.postingCount = postingCount;
            this.lineCount = lineCount;
            this.bundleCode = bundleCode;
        }

        /**
         * Adds only the two counts; the bundle code keeps its value. It is called only from the
         * collecting loop in start.
         */
        void add(TransferCounts counts) {
            postingCount += counts.postingCount;
            lineCount += counts.lineCount;
        }
    }
}
