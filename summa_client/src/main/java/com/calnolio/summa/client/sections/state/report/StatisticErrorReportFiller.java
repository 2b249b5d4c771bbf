/*
 * Turns a statistic model state node into a printable report of erroneous assignments. The node's
 * readable map is keyed by financial position model ID, then by assignment type, then by the
 * wrongly assigned identifiable, with a list of transaction type IDs for each identifiable.
 * buildStatisticDocument walks this map to produce one chapter per model. Within each chapter it
 * adds, for every assignment type present, a headline, a hyperlinked description, an optional
 * truncation notice and a table. When the node's map is incomplete, a ShowFullListAction re-reads
 * the status from the server, rebuilds the document with the same method and replaces the panel
 * values.
 */
package com.calnolio.summa.client.sections.state.report;

import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.doc.html.ChapterBlock;
import com.calnolio.lisa.doc.html.HyperlinkContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableBlock;
import com.calnolio.lisa.doc.html.TableDataBlock;
import com.calnolio.lisa.doc.html.TableRowBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.shared.communication.servlet.imdb.StatisticStateServlet;
import com.calnolio.summa.shared.container.state.StatisticModelStateTreeDataNode;
import com.calnolio.summa.shared.container.state.StatisticModelStateTreeDataNode.AssignmentType;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.awt.event.ActionEvent;
import java.util.Comparator;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Assembles a report for statistic state server tree structures. Lists the
 * erroneous assignments per financial position model for a limited number of
 * data sets and lets the user display the full list.
 */
class StatisticErrorReportFiller implements ReportPanelFiller {

    /**
     * Single instance, guaranteed by the private constructor. It is also the enclosing instance of
     * every ShowFullListAction, whose lambda calls buildStatisticDocument on it.
     */
    static final ReportPanelFiller INSTANCE = new StatisticErrorReportFiller();

    private StatisticErrorReportFiller(){}

    @Override
    public void fillReportPanelModel(final StateReportPanelModel panelModel, final UIContext uiContext, final IdentifiableStateTreeDataNode dataNode) {

        // The cast requires a StatisticModelStateTreeDataNode; any other node type throws
        // ClassCastException. No headline is set by this filler; only the printable document and
        // the hyperlink keys are filled.
        panelModel.putValue("keyPrintableMediaDocument", buildStatisticDocument((StatisticModelStateTreeDataNode) dataNode));
        // An explicit null clears the hyperlink when the node already holds the complete map.
        // Otherwise the action receives the panel model so it can later replace both values.
        panelModel.putValue("keyHyperlink", ((StatisticModelStateTreeDataNode) dataNode).isMapComplete() ? null : new ShowFullListAction(uiContext, dataNode.getObjectID(), panelModel));
    }

    /**
     * Transform the information from the statistic state server tree node into
     * a printable media document. A chapter is created for each financial position
     * model, and in it a section for each assignment type and its faulty values.
     *
     * @param dataNode State tree node for the statistic state.
     * @return Document with the current erroneous positive and negative assignments.
     */
    private MediaDocument buildStatisticDocument(final StatisticModelStateTreeDataNode dataNode) {

        final MediaDocument theMediaDocument = new MediaDocument();
        // The outer key is the financial position model ID. Its value maps each assignment type
        // present to the erroneous identifiables and their transaction type IDs. The map's
        // iteration order decides the chapter order.
        for (RMap.Entry<Long, RMap<AssignmentType, RMap<IdentifiableView, RList<Long>>>> statisticMapEntry : dataNode.getReadableMap()) {

            // The model node is resolved on the client from the ID. Its name titles the chapter
            // and is passed to every section as the hyperlink model.
            final FinancialPositionModelTreeDataNode positionModelDataNode = StatisticsUtil.getFinancialPositionModelNode(statisticMapEntry.key());
            final ChapterBlock statisticChapterBlock = new ChapterBlock(UIText.textDE("Arbeitsbereich '%1'").param("%1", positionModelDataNode.getNameData()).build());
            theMediaDocument.addBlock(statisticChapterBlock);

            // Iterating the enum values instead of the map's keys fixes the section order to the
            // enum's declaration order in every chapter.
            for (final AssignmentType assignmentType : AssignmentType.values()) {

                // Skip sections without assignments
                if (!statisticMapEntry.value().containsKey(assignmentType)) {
                    continue;
                }

                final RMap<IdentifiableView, RList<Long>> erroneousMap = statisticMapEntry.value().get(assignmentType);
                // This depends only on the statistic node's ID, so it is the same for every
                // section of the document. When it is false, tables get a single column and
                // transaction types are not shown.
                final boolean showTransactionTypes = StatisticsUtil.allowsSingleTransactionTypeReferences(dataNode.getObjectID());

                addAssignmentSection(statisticChapterBlock,
                        assignmentHeadline(assignmentType),
                        describeAssignmentProblem(assignmentType, positionModelDataNode.getNameData()),
                        erroneousMap,
                        positionModelDataNode,
                        showTransactionTypes,
                        assignmentType,
                        dataNode);
            }
        }
        return theMediaDocument;
    }

    /**
     * Appends one section to the chapter: a headline paragraph, a description paragraph with the
     * model link, an optional notice, and a table with a header row plus one sorted row per
     * erroneous identifiable. The second column is added under the same showTransactionTypes check
     * in both the header row and the data rows, so every row has the same number of cells.
     */
    private void addAssignmentSection(final ChapterBlock chapterBlock, final @NotNull Data headline, final @NotNull Data description,
                                      final RMap<IdentifiableView, RList<Long>> assignmentMap, final @NotNull FinancialPositionModelTreeDataNode positionModel,
                                      final boolean showTransactionTypes, final AssignmentType type, final StatisticModelStateTreeDataNode dataNode) {

        // Create headline for the assignment type section.
        chapterBlock.addBlock(new ParagraphBlock("p_headline_paragraph", new TextContent(headline)));

        // Create hyperlinked description of the kind of error.
        final HyperlinkContent trackingLink = new HyperlinkContent(positionModel.getNameData(), String.valueOf(positionModel.getObjectID()), positionModel.getNameData());
        // PhraseTokenizer pairs the marked hyperlink part of the description with the single link
        // in the array. Every text from describeAssignmentProblem contains exactly one such part,
        // around the model name.
        chapterBlock.addBlock(new PhraseTokenizer(description, new HyperlinkContent[]{trackingLink}).createParagraphBlock());

        // Create warning if not all faulty values are displayed
        if (dataNode.getValueHolderHasMoreFlag(positionModel.getObjectID(), type)) {
            chapterBlock.addBlock(new ParagraphBlock(new TextContent(UIText.DE("Hinweis: Es sind weitere Datensätze vorhanden, die in der folgenden Tabelle nicht dargestellt werden!"))));
        }

        // Create an empty table
        final TableBlock table = new TableBlock((byte) 2);
        chapterBlock.addBlock(table);
        table.setHorizontalFill(true);

        // Create header row
        final TableRowBlock row = new TableRowBlock();
        table.addTableRow(row);
        row.addTableDataBlock(new TableDataBlock(true, UIText.DE("Position/Konto")));
        if (showTransactionTypes) {
            row.addTableDataBlock(new TableDataBlock(true, UIText.DE("Bewegungsarten")));
        }

        // Add a row with information for each of the erroneous entries.
        for (final RMap.Entry<IdentifiableView, RList<Long>> statisticEntry : assignmentMap.sorted(new EntryIdentifierComparator())) {

            final ParagraphBlock statisticEntryParagraphBlock = new ParagraphBlock("p_cell_paragraph");

            // Each cell shows the identifiable's symbol followed by its display data, both in one
            // paragraph.
            statisticEntryParagraphBlock.addContent(new ObjectContent(new MediaDocumentSymbol(0, statisticEntry.key().getSymbol(), false)));
            statisticEntryParagraphBlock.addContent(new TextContent(statisticEntry.key().toData()));

            final TableRowBlock dataRow = new TableRowBlock();
            table.addTableRow(dataRow);
            final TableDataBlock dataCell = new TableDataBlock();
            dataRow.addTableDataBlock(dataCell);
            dataCell.addBlock(statisticEntryParagraphBlock);

            if (showTransactionTypes) {
                // The truncation flag is looked up per model, assignment type and identifiable ID,
                // so only the affected row gets the " ..." suffix.
                dataRow.addTableDataBlock(new TableDataBlock(describeTransactionTypes(statisticEntry.value().toArray(Long.class), positionModel, dataNode.getTransactionsHasMoreFlag(positionModel.getObjectID(), type, statisticEntry.key().getObjectID()))));
            }
        }
    }

    /**
     * Displays one or more transaction type values as a comma-separated list.
     * Shows a notice iff the list is not complete.
     *
     * @param typeIds  IDs for the transaction types to be displayed
     * @param positionModel  Statistic model whose type decides if all transaction types are shown
     * @param truncated  Flag if the displayed transaction types are truncated.
     * @return  Comma-separated list of transaction type names or the display text for all types.
     */
    private String describeTransactionTypes(final Long[] typeIds, final FinancialPositionModelTreeDataNode positionModel, final boolean truncated) {

        // An empty ID list throws, so every entry shown in a table with a transaction type column
        // must carry at least one ID.
        if (typeIds.length == 0) {
            throw new IllegalArgumentException("Invalid transaction types.");

        // -9999 and transaction category models stand for all transaction types.
        } else if (typeIds[0] == -9999 || positionModel.getPositionModelType() == PositionModelType.TransactionCategory) {
            return DisplayDataFormatContextManager.toDisplayString(UIText.DE("alle"));

        } else {

            final StringBuilder stringBuilder = new StringBuilder();
            // Example: for IDs 3 and 7 whose types are named A and B, the loop yields "A, B". With
            // truncated set, the result is "A, B ...". No separator is appended after the last
            // name.
            for (int i = 0; i < typeIds.length; i++) {

                final long transactionType = typeIds[i];
                // Each ID is resolved to its display name through the shared
                // TransactionTypeHandler instance.
                stringBuilder.append(TransactionTypeHandler.getInstance().getTransactionType(transactionType).getName());

                if (i != typeIds.length - 1) {
                    stringBuilder.append(", ");
                }
            }

            if (truncated) {
                stringBuilder.append(" ...");
            }
            return stringBuilder.toString();
        }
    }

    /**
     * Every text wraps the model name in one hyperlink marker so addAssignmentSection can attach
     * the model link. The default branch throws for any constant not listed, so a new
     * AssignmentType fails here instead of producing a section without a description.
     */
    private @NotNull Data describeAssignmentProblem(final AssignmentType type, final @NotNull NameData positionModelDescription) {

        switch (type) {
            case Missing:
                return UIText.textDE("Die folgenden Positionen bzw. Konten aus dem Arbeitsbereich '<hyperlink>%1</hyperlink>' sind noch nicht positiv zugeordnet.")
                        .param("%1", positionModelDescription)
                        .build();

            case RedundantNegative:
                return UIText.textDE("Die folgenden Positionen bzw. Konten aus dem Arbeitsbereich '<hyperlink>%1</hyperlink>' sind mehrfach negativ zugeordnet.")
                        .param("%1", positionModelDescription)
                        .build();

            case InvertSign:
                return UIText.textDE("Die folgenden Positionen bzw. Konten aus dem Arbeitsbereich '<hyperlink>%1</hyperlink>' sind zwar korrekt, aber mit verkehrtem Multiplikationsfaktor (siehe Eigenschaften der Referenz) zugeordnet.")
                        .param("%1", positionModelDescription)
                        .build();

            case UnnecessaryNegative:
                return UIText.textDE("Die folgenden Positionen bzw. Konten aus dem Arbeitsbereich '<hyperlink>%1</hyperlink>' dürfen nicht negativ zugeordnet werden.")
                        .param("%1", positionModelDescription)
                        .build();

            case MissingNegative:
                return UIText.textDE("Die folgenden Positionen bzw. Konten aus dem Arbeitsbereich '<hyperlink>%1</hyperlink>' sind noch nicht negativ zugeordnet.")
                        .param("%1", positionModelDescription)
                        .build();

            case Redundant:
                return UIText.textDE("Die folgenden Positionen bzw. Konten aus dem Arbeitsbereich '<hyperlink>%1</hyperlink>' sind mehrfach positiv zugeordnet.")
                        .param("%1", positionModelDescription)
                        .build();

            case Unnecessary:
                return UIText.textDE("Die folgenden Positionen bzw. Konten aus dem Arbeitsbereich '<hyperlink>%1</hyperlink>' dürfen nicht positiv zugeordnet werden.")
                        .param("%1", positionModelDescription)
                        .build();

            default:
                throw new RuntimeException("Unknown AssignmentType: " + type);
        }
    }

    /**
     * The cases mirror describeAssignmentProblem one to one. Both switches must be extended
     * together, or buildStatisticDocument throws at the first section of a new type.
     */
    private UIText assignmentHeadline(final AssignmentType type) {
        switch (type) {
            case Missing:
                return UIText.DE("Fehlende positive Zuordnungen:");

            case RedundantNegative:
                return UIText.DE("Mehrfache negative Zuordnungen:");

            case InvertSign:
                return UIText.DE("Fehlerhafter Multiplikationsfaktor:");

            case UnnecessaryNegative:
                return UIText.DE("Unzulässige negative Zuordnungen:");

            case MissingNegative:
                return UIText.DE("Fehlende negative Zuordnungen:");

            case Redundant:
                return UIText.DE("Mehrfache positive Zuordnungen:");

            case Unnecessary:
                return UIText.DE("Unzulässige positive Zuordnungen:");

            default:
                throw new RuntimeException("Unknown AssignmentType: " + type);
        }
    }

    /**
     * Displays faulty data sets not reported in the initial message by fetching
     * and displaying them.
     */
    private class ShowFullListAction extends ClientUserAction {

        /**
         * Stored so the action re-reads this exact statistic model and writes into the panel it
         * was created for.
         */
        final long modelId;
        final StateReportPanelModel panelModel;

        private ShowFullListAction(final UIContext uiContext, final long modelId, final StateReportPanelModel panelModel) {

            super(uiContext, UIText.DE("Vollständige Liste anzeigen"));
            this.modelId = modelId;
            this.panelModel = panelModel;
        }

        @Override
        protected void doExecute(ActionEvent actionEvent) {
            // The server read, the document rebuild and the model updates all run inside the
            // please-wait call; only the listener notification is queued onto the Swing event
            // thread.
            try {

                // Execute the server call and display please wait message box.
                final ServerAccessRunnable runnable = () -> {

                    // Retrieve the newly fetched state server tree node, assemble the
                    // new document and hide this action before the display is updated.
                    final StatisticModelStateTreeDataNode statisticNode = ServletAccess.get(StatisticStateServlet.class).readStatus(modelId);
                    // The fetched node goes through the same builder as the first report, so the
                    // layout stays identical. The call works because this inner class is bound to
                    // the filler instance.
                    final MediaDocument statisticDocument = buildStatisticDocument(statisticNode);
                    this.panelModel.putValue("keyHyperlink", null);
                    this.panelModel.putValue("keyPrintableMediaDocument", statisticDocument);

                    // Update UI display in swing thread
                    SwingUtilities.invokeLater(this.panelModel::notifyListeners);
                };

                final Data title = UIText.DE("Vollständige Liste der fehlerhaften Zuordnungen erstellen");
                ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(getUIContext(), title, runnable);

            } catch (ServerAccessException sae) {
                // If readStatus fails, the lambda stops before any putValue, so the panel keeps
                // the partial list and this action.
                ServerAccessUIUtil.showErrorMessage(getUIContext(), sae);
            }
        }
    }

    /**
     * Compares entries by key only, using IdentifiableView's compareTo; the transaction ID lists
     * play no part in the order.
     */
    private class EntryIdentifierComparator implements Comparator<RMap.Entry<IdentifiableView, RList<Long>>> {

        @Override
        public int compare(RMap.Entry<IdentifiableView, RList<Long>> o1, RMap.Entry<IdentifiableView, RList<Long>> o2) {
            return o1.key().compareTo(o2.key());
        }
    }
}
