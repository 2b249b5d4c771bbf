/*
 * Shows a dialog where the user writes a comment on one value, or on a master value paired with a
 * comparative value, and returns the comment packed in a container. showDialog builds the instance
 * and its layout, then sends a parallel request to CommentServlet for the values being commented.
 * The form shows only a loading label until the success callback stores masterValue and
 * comparativeValue, fills the labels and reveals them. On commit, the commit action runs only if
 * the comment is not empty. After the dialog closes, createCommentContainer copies every dimension
 * of the master, and of the comparative DimObjects if present, plus the stored values and the
 * comment text.
 */
package com.calnolio.summa.client.sections.journal.wizard.comment.gui.dialog;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.help.HelpManager;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.UnitNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNTextArea;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.misc.DimObjectsViewer;
import com.calnolio.summa.client.misc.DimObjectsViewerFactory;
import com.calnolio.summa.client.sections.journal.wizard.comment.DimObjectsWrapper;
import com.calnolio.summa.client.sections.position.columns.CommentSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.servlet.imdb.CommentServlet;
import com.calnolio.summa.shared.container.ValuesToCommentContainer;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.container.comment.ComparativeCommentContainer;
import com.calnolio.summa.shared.container.comment.ComparisonType;
import com.calnolio.summa.shared.datamodel.DimNode;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.GetTypeDimObject;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

import java.awt.Dimension;
import java.util.function.Consumer;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance serves exactly one dialog and is reached only through showDialog, since the
 * constructor is private.
 */
public final class NewCommentDialogCreator implements HelpIDHolder {

    private final UIContext uiContext;

    private final DimObjectsViewer dimObjectsViewer;
    private final DimObjectsWrapper dimObjectsWrapper;

    /**
     * Stays 0 until the server response has been applied, so a container built earlier carries 0
     * as the commented value.
     */
    private long masterValue;
    /**
     * Stays null unless comparative dimensions exist and the response has been applied;
     * createCommentContainer passes it on as it is.
     */
    private Long comparativeValue;

    private final FormPanel dialogPanel = new FormPanel(true);
    private final Data dialogTitle = UIText.DE("Element anlegen");

    /**
     * Shown beside the absolute difference, and only when both sides use the same display and
     * transaction currency.
     */
    private static final UIText absoluteDeltaCaption = UIText.DE("Vergleich - Referenzwert");
    private static final UIText relativeDeltaCaption = UIText.DE("(Vergleich - Referenzwert) / Referenzwert");
    /**
     * Shown instead of a difference or formula when the currencies differ, and instead of the
     * percentage when the master value is zero.
     */
    private static final Text dashText = Text.valueOf("-");

    private final LNLabel referenceValueCaption = LNLabel.createCaption(UIText.DE("Referenzwert:"));
    private final LNLabel comparativeValueCaption = LNLabel.createCaption(UIText.DE("Vergleichswert:"));
    private final LNLabel absoluteFormulaCaption = LNLabel.createCaption(UIText.DE("Formel:"));
    /**
     * Starts empty and is filled by applyValuesToComment with a formula caption or the dash;
     * percentFormulaValue below works the same way.
     */
    private final LNLabel absoluteFormulaValue = LNLabel.createCaption(Text.NIL);
    private final LNLabel percentFormulaCaption = LNLabel.createCaption(UIText.DE("Formel:"));
    private final LNLabel percentFormulaValue = LNLabel.createCaption(Text.NIL);
    private final LNLabel absoluteDifferenceCaption = LNLabel.createCaption(UIText.DE("Differenz absolut:"));
    private final LNLabel percentDifferenceCaption = LNLabel.createCaption(UIText.DE("Differenz in %:"));
    /**
     * Placed in the same grid cell as referenceValueCaption; setValuesVisible shows one and hides
     * the other depending on load state.
     */
    private final LNLabel loadingLabel = LNLabel.createCaption(UIText.DE("Wert laden..."));
    private final LNLabel masterValueLabel = LNLabel.createEmptyText();
    private final LNLabel comparativeValueLabel = LNLabel.createEmptyText();
    private final LNLabel absoluteDifferenceValue = LNLabel.createEmptyText();
    private final LNLabel percentDifferenceValue = LNLabel.createEmptyText();
    private final LNTextArea commentArea = new LNTextArea();

    /**
     * Returns after show() returns. The container is built in every case, including cancel, so the
     * caller must check the cancel flag in the ResultMap before using the "commentContainer"
     * entry.
     */
    public static ResultMap<String> showDialog(UIContext uiContext, DimObjectsWrapper dimObjectsWrapper,
            ClarkAppFrameViewConfig clarkAppFrameViewConfig, long valuesToCommentOID, MultiDimNode masterNode) {
        NewCommentDialogCreator dialog = new NewCommentDialogCreator(uiContext, dimObjectsWrapper,
                clarkAppFrameViewConfig, valuesToCommentOID, masterNode);
        // onCommit hands the commit step to runIfCommentEntered, which runs it only for a
        // non-empty comment; the comment area gets focus when the dialog opens.
        XOKCancelDialog xokCancelDialog = DialogBuilder.forOKCancel(uiContext).owner(uiContext).content(dialog.dialogPanel)
                .onCommit(dialog::runIfCommentEntered).focusedComponentOnShow(dialog.commentArea).title(dialog.dialogTitle)
                .create();
        xokCancelDialog.show();
        return new ResultMap<String>(xokCancelDialog.isCanceled()).set("commentContainer", dialog.createCommentContainer());
    }

    /**
     * The order matters: the viewer must exist before buildLayout adds it and sizes the comment
     * pane from its width. The layout must exist before the request is started, and the values are
     * then hidden until the success callback calls setValuesVisible(true).
     */
    private NewCommentDialogCreator(UIContext uiContext, DimObjectsWrapper dimObjectsWrapper, ClarkAppFrameViewConfig clarkAppFrameViewConfig,
            long valuesToCommentOID, MultiDimNode masterNode) {
        this.uiContext = uiContext;
        this.dimObjectsWrapper = dimObjectsWrapper;

        // With comparative dimensions, the viewer gets both DimObjects sets and a true flag;
        // otherwise it gets only the master set.
        if (dimObjectsWrapper.existsComparativeDimObjects()) {
            dimObjectsViewer = DimObjectsViewerFactory.createForNewComment(clarkAppFrameViewConfig, valuesToCommentOID,
                    false, true, uiContext, dimObjectsWrapper.getMasterDimObjects(), dimObjectsWrapper.getComparativeDimObjects());
        } else {
            dimObjectsViewer = DimObjectsViewerFactory.createForNewComment(clarkAppFrameViewConfig, valuesToCommentOID,
                    false, false, uiContext, dimObjectsWrapper.getMasterDimObjects());
        }
        buildLayout();
        requestValuesToComment(masterNode);
        setValuesVisible(false);
    }

    /**
     * Picks ComparativeCommentContainer when comparative dimensions exist, so the cast in the call
     * to populateComparativeContainer always holds. The master fields are filled first in both
     * cases.
     */
    private CommentContainer createCommentContainer() {
        final boolean existsComparativeDimObjects = dimObjectsWrapper.existsComparativeDimObjects();
        final CommentContainer resultContainer;
        if (existsComparativeDimObjects) {
            resultContainer = new ComparativeCommentContainer();
        } else {
            resultContainer = new CommentContainer();
        }
        populateMasterContainer(resultContainer, dimObjectsWrapper);
        if (existsComparativeDimObjects) {
            populateComparativeContainer((ComparativeCommentContainer) resultContainer, dimObjectsWrapper);
        }
        // The comment is normalised by StringUtil.trimAndRemoveLastEmptyLines before it is stored;
        // the emptiness check in runIfCommentEntered reads this same normalised text.
        resultContainer.setComment(StringUtil.trimAndRemoveLastEmptyLines(commentArea.getText()));

        return resultContainer;
    }

    /**
     * Builds a whole container just to read the normalised comment, so the check matches what
     * would be saved. When the comment is empty it shows an error and does not run the commit
     * runnable.
     */
    private void runIfCommentEntered(Runnable runnable) {
        if (StringUtil.isEmpty(createCommentContainer().getComment())) {
            LNOptionPane.showErrorMessage(dialogPanel, dialogTitle, UIText.DE("Bitte geben Sie einen Kommentar ein!"));
        } else {
            runnable.run();
        }
    }

    @Override
    @Nullable
    public HelpID getHelpID() {
        return HelpID.create("NewCommentDialog");
    }

    /**
     * Each dimension is looked up by its SummaKeys constant and cast to the type that dimension
     * holds. A missing key or an unexpected object type fails at the cast or the following call.
     * The value holder and the consolidatable are cast further to TreeDataNode.
     */
    private void populateMasterContainer(CommentContainer commentContainer, DimObjectsWrapper dimObjectsWrapper) {
        DimObjects dimObjects = dimObjectsWrapper.getMasterDimObjects();
        commentContainer.setValueHolderTreeDataNode((TreeDataNode) ((IdentifiableViewDimNode) dimObjects
                .getObject(SummaKeys.Constants.Dimension.ValueHolders)).getIdentifiableView());
        // The reference parent comes from the wrapper, not from the DimObjects.
        commentContainer.setReferenceParentTreeDataNode(dimObjectsWrapper.getReferenceParent());
        Period period = ((PeriodDimObject) dimObjects.getObject(SummaKeys.Constants.Dimension.Periods)).getPeriod();
        // Checked only when assertions are enabled; a null period would otherwise fail on
        // toMonthRange.
        assert period != null;
        commentContainer.setMonthRange(period.toMonthRange());
        commentContainer.setValuationLevelTreeDataNode(((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.ValuationLevels))
                .getIdentifiableView());
        commentContainer.setTimeLevelTreeDataNode(((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.TimeLevels))
                .getIdentifiableView());
        commentContainer.setConsolidatableTreeDataNode(
                (TreeDataNode) ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.Consolidatables)).getIdentifiableView());
        commentContainer.setLegalEntityPartnerValueProviderTreeDataNode(
                ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.LegalEntityPartner)).getIdentifiableView());
        // The two currency dimensions are read through the static DimObjects.getDimObject helper
        // and cast straight to IdentifiableView, unlike the other dimensions.
        commentContainer.setDisplayCurrencyTreeDataNode(
                (IdentifiableView) DimObjects.getDimObject(dimObjects, SummaKeys.Constants.Dimension.DisplayCurrencies));
        commentContainer.setTransactionCurrencyTreeDataNode(
                (IdentifiableView) DimObjects.getDimObject(dimObjects, SummaKeys.Constants.Dimension.TransactionCurrencies));
        commentContainer.setTransactionTypeTreeDataNode(CommentSupport.getTransactionTypeFor(dimObjects));
        commentContainer.setCommentedValue(masterValue);
        commentContainer.setGetType(((GetTypeDimObject) dimObjects.getObject(SummaKeys.Constants.Dimension.GetTypes)).getGetType());
    }

    /**
     * Mirrors populateMasterContainer for the comparative DimObjects and writes into the
     * comparative setters of the same container. It must only be called when comparative
     * dimensions exist.
     */
    private void populateComparativeContainer(ComparativeCommentContainer comparativeCommentContainer, DimObjectsWrapper dimObjectsWrapper) {
        DimObjects dimObjects = dimObjectsWrapper.getComparativeDimObjects();
        comparativeCommentContainer.setComparativeValueHolderTreeDataNode(
                (TreeDataNode) ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.ValueHolders)).getIdentifiableView());
        comparativeCommentContainer.setReferenceParentTreeDataNode(dimObjectsWrapper.getReferenceParent());
        Period period = ((PeriodDimObject) dimObjects.getObject(SummaKeys.Constants.Dimension.Periods)).getPeriod();
        assert period != null;
        comparativeCommentContainer.setComparativeMonthRange(period.toMonthRange());
        comparativeCommentContainer.setComparativeValuationLevelTreeDataNode(((IdentifiableViewDimNode) dimObjects
                .getObject(SummaKeys.Constants.Dimension.ValuationLevels)).getIdentifiableView());
        comparativeCommentContainer.setComparativeTimeLevelTreeDataNode(
                ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.TimeLevels)).getIdentifiableView());
        // The Consolidatables dimension fills the comparative organisation element, without the
        // TreeDataNode cast used on the master side.
        comparativeCommentContainer.setComparativeOrganisationElementTreeDataNode(((IdentifiableViewDimNode) dimObjects
                .getObject(SummaKeys.Constants.Dimension.Consolidatables)).getIdentifiableView());
        comparativeCommentContainer.setComparativeLegalEntityPartnerTreeDataNode(
                ((IdentifiableViewDimNode) dimObjects.getObject(SummaKeys.Constants.Dimension.LegalEntityPartner)).getIdentifiableView());
        comparativeCommentContainer.setComparativeDisplayCurrencyTreeDataNode(
                (IdentifiableView) DimObjects.getDimObject(dimObjects, SummaKeys.Constants.Dimension.DisplayCurrencies));
        comparativeCommentContainer.setComparativeTransactionCurrencyTreeDataNode(
                (IdentifiableView) DimObjects.getDimObject(dimObjects, SummaKeys.Constants.Dimension.TransactionCurrencies));
        comparativeCommentContainer.setComparativeTransactionTypeTreeDataNode(CommentSupport.getTransactionTypeFor(dimObjects));
        comparativeCommentContainer.setCommentedComparativeValue(comparativeValue);
        // isDeltaAbsolute chooses both the stored ComparisonType and which difference row
        // setValuesVisible shows.
        comparativeCommentContainer.setComparisonType(
                dimObjectsWrapper.isDeltaAbsolute() ? ComparisonType.ABSOLUTE : ComparisonType.PERCENTAGE);
    }

    /**
     * Lays out four rows: the type with the help button, the dimension viewer, the values panel,
     * and the comment area, with columns 1 and 2 spanned by the wide components.
     */
    private void buildLayout() {
        FormLayout layout = FormLayout.createDefault(dialogPanel);
        layout.add(0, 0, LNLabel.createCaption(UIText.DE("Typ:")), FormLayout.LABEL_WEST);
        LNLabel label = LNLabel.createText(UIText.DE("Kommentar"));
        label.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        layout.add(1, 0, label, FormLayout.HORIZONTAL_FILL);
        // Passes this as the HelpIDHolder, so the button opens the help ID returned by getHelpID.
        HelpManager.addNewElementHelpButton(this, uiContext, layout, dialogPanel, 2, 0, false);

        layout.add(0, 1, LNLabel.createCaption(UIText.DE("Bezug auf:")), FormPanel.LABEL_WEST);
        layout.add(1, 1, 2, 1, dimObjectsViewer, FormLayout.BOTH_FILL);

        layout.add(0, 2, LNLabel.createCaption(UIText.DE("Kommentierter Wert:")), FormPanel.LABEL_WEST);
        layout.add(1, 2, 2, 1, createValuesPanel());

        layout.add(0, 3, LNLabel.createCaption(UIText.DE("Kommentar")), FormAlignment.NORTHWEST);
        LNScrollPane jScrollPaneDescription = LNScrollPane.create();
        // Lines are not wrapped; long text scrolls horizontally inside the scroll pane.
        commentArea.setLineWrap(false);
        commentArea.setFakePreferredSize(false, false);
        jScrollPaneDescription.setViewportView(commentArea);
        layout.add(1, 3, 2, 1, jScrollPaneDescription, FormLayout.BOTH_FILL);
        // Registers the comment pane as the component that takes extra width and height when the
        // dialog grows.
        layout.addColumnToFillIfSpaceAvailable(jScrollPaneDescription);
        layout.addRowToFillIfSpaceAvailable(jScrollPaneDescription);

        // Matches the comment pane's preferred width to the viewer's, with a fixed height of 100.
        jScrollPaneDescription.setPreferredSize(new Dimension(dimObjectsViewer.getPreferredSize().width, 100));
    }

    /**
     * Sends the wrapper's dimension OIDs to CommentServlet.readValuesToComment through
     * ServletAccess.executeParallel. On failure an exception dialog with this dialog's title is
     * shown and the values are never revealed, so the loading label remains and masterValue stays
     * 0.
     */
    private void requestValuesToComment(MultiDimNode masterNode) {
        Consumer<ValuesToCommentContainer> processOnSuccess = valuesToComment -> applyValuesToComment(masterNode, valuesToComment);
        Consumer<ServerAccessException> processOnFailure = e -> LNExceptionDialogCreator.newDialog(uiContext).withTitle(dialogTitle)
                .withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();

        ServletAccess.executeParallel(CommentServlet.class, s -> s.readValuesToComment(dimObjectsWrapper.getDimensionOIDsWrapper()),
                processOnSuccess, processOnFailure);
    }

    /**
     * Stores the server values in the fields that createCommentContainer reads, writes them as
     * formatted text into the labels, and for comparisons computes the difference before revealing
     * the values.
     */
    private void applyValuesToComment(MultiDimNode masterNode, @NotNull ValuesToCommentContainer valuesToComment) {
        DimObjects masterDimObjects = dimObjectsWrapper.getMasterDimObjects();
        // The display and transaction currencies are cast to their concrete node types: the
        // display currency sets the decimal places, and both are compared with the comparative
        // side.
        DisplayCurrencyTreeDataNode masterDisplayCurrency = (DisplayCurrencyTreeDataNode) ((IdentifiableViewDimNode) masterDimObjects
                .getObject(SummaKeys.Constants.Dimension.DisplayCurrencies)).getIdentifiableView();
        TransactionCurrencyTreeDataNode masterTransactionCurrency = (TransactionCurrencyTreeDataNode) ((IdentifiableViewDimNode) masterDimObjects
                .getObject(SummaKeys.Constants.Dimension.TransactionCurrencies)).getIdentifiableView();
        masterValue = valuesToComment.getMasterValue();
        DimNode viewDimNode = masterNode.getViewNode();
        // The decimal places come from getDecimalDigitsFor, so a typed view node can override the
        // currency's digits.
        this.masterValueLabel.setText(new FormattedNumber(masterValue, getDecimalDigitsFor(viewDimNode, masterDisplayCurrency), true).toData());

        if (dimObjectsWrapper.existsComparativeDimObjects()) {
            DimObjects comparativeDimObjects = dimObjectsWrapper.getComparativeDimObjects();
            DisplayCurrencyTreeDataNode comparativeDisplayCurrency = (DisplayCurrencyTreeDataNode) ((IdentifiableViewDimNode) comparativeDimObjects.getObject(SummaKeys.Constants.Dimension.DisplayCurrencies)).getIdentifiableView();
            TransactionCurrencyTreeDataNode comparativeTransactionCurrency = (TransactionCurrencyTreeDataNode) ((IdentifiableViewDimNode) comparativeDimObjects
                    .getObject(SummaKeys.Constants.Dimension.TransactionCurrencies)).getIdentifiableView();
            // Assigned into a Long field and then unboxed in the arithmetic below, so the response
            // must carry a comparative value whenever comparative dimensions exist.
            comparativeValue = valuesToComment.getComparativeValue();
            this.comparativeValueLabel.setText(
                    new FormattedNumber(comparativeValue, getDecimalDigitsFor(viewDimNode, comparativeDisplayCurrency), true).toData());

            // Both the display and the transaction currency must match, or the difference and its
            // formula are replaced by the dash.
            boolean equalCurrenciesUsed = Util.equals(masterDisplayCurrency, comparativeDisplayCurrency)
                    && Util.equals(masterTransactionCurrency, comparativeTransactionCurrency);
            if (dimObjectsWrapper.isDeltaAbsolute()) {
                // Comparative minus master, formatted with the comparative display currency's
                // decimals; for example, master 1000 and comparative 1250 give 250.
                long diff = comparativeValue - masterValue;
                this.absoluteDifferenceValue.setText(
                        equalCurrenciesUsed ? new FormattedNumber(diff, getDecimalDigitsFor(viewDimNode, comparativeDisplayCurrency), true).toData()
                                : (Data) dashText);
                this.absoluteFormulaValue.setText(equalCurrenciesUsed ? absoluteDeltaCaption : (Data) dashText);
            } else {
                // The cast to double before dividing avoids integer division; for example, master
                // 200 and comparative 250 give 50 / 200 * 100 = 25.0, while integer division would
                // give 0. A zero master yields 0 here, but the next line shows the dash instead.
                double diff = masterValue != 0 ? ((double) (comparativeValue - masterValue)) / masterValue * 100 : 0;
                UnitNumber unitNumber = new UnitNumber(diff, 2, true, "%");

                // The percentage appears only when the currencies match and the master value is
                // non-zero.
                this.percentDifferenceValue.setText(equalCurrenciesUsed && masterValue != 0 ? unitNumber.toData() : (Data) dashText);
                this.percentFormulaValue.setText(equalCurrenciesUsed ? relativeDeltaCaption : (Data) dashText);
            }
        }
        // Reveals the value rows only after every label has its text.
        setValuesVisible(true);
    }

    /**
     * A view node that is a TypeOwnerTreeDataNode lets its type decide the decimal places,
     * starting from the currency's digits; any other node uses the currency's digits directly.
     */
    private int getDecimalDigitsFor(DimNode viewDimNode, DisplayCurrencyTreeDataNode displayCurrencyTreeDataNode) {
        if (viewDimNode instanceof TypeOwnerTreeDataNode) {
            return ((TypeOwnerTreeDataNode) viewDimNode).getType().getDecimals(displayCurrencyTreeDataNode.getDecimalDigits());
        } else {
            return displayCurrencyTreeDataNode.getDecimalDigits();
        }
    }

    /**
     * The loading label is the exact opposite of valuesVisible. masterValueLabel is never hidden
     * and simply stays empty until loaded. The comparison rows need comparative dimensions, and
     * isDeltaAbsolute then shows either the absolute row or the percent row, never both.
     */
    private void setValuesVisible(boolean valuesVisible) {
        final boolean existsComparativeDimObjects = dimObjectsWrapper.existsComparativeDimObjects();

        this.loadingLabel.setVisible(!valuesVisible);

        this.referenceValueCaption.setVisible(valuesVisible && existsComparativeDimObjects);
        comparativeValueCaption.setVisible(valuesVisible && existsComparativeDimObjects);
        comparativeValueLabel.setVisible(valuesVisible && existsComparativeDimObjects);
        this.absoluteDifferenceCaption.setVisible(valuesVisible && existsComparativeDimObjects && dimObjectsWrapper.isDeltaAbsolute());
        this.absoluteDifferenceValue.setVisible(valuesVisible && existsComparativeDimObjects && dimObjectsWrapper.isDeltaAbsolute());
        this.absoluteFormulaCaption.setVisible(valuesVisible && existsComparativeDimObjects && dimObjectsWrapper.isDeltaAbsolute());
        this.absoluteFormulaValue.setVisible(valuesVisible && existsComparativeDimObjects && dimObjectsWrapper.isDeltaAbsolute());
        this.percentDifferenceCaption.setVisible(valuesVisible && existsComparativeDimObjects && !dimObjectsWrapper.isDeltaAbsolute());
        this.percentDifferenceValue.setVisible(valuesVisible && existsComparativeDimObjects && !dimObjectsWrapper.isDeltaAbsolute());
        this.percentFormulaCaption.setVisible(valuesVisible && existsComparativeDimObjects && !dimObjectsWrapper.isDeltaAbsolute());
        this.percentFormulaValue.setVisible(valuesVisible && existsComparativeDimObjects && !dimObjectsWrapper.isDeltaAbsolute());
    }

    /**
     * Column 0 holds the captions, column 1 the bold values, and columns 2 and 3 the formula
     * caption and value. The difference rows are 2 (absolute) and 3 (percent).
     */
    private InnerFormPanel createValuesPanel() {
        InnerFormPanel panel = new InnerFormPanel();
        FormLayout layout = FormLayout.createEmbeddedDefault(panel);
        // loadingLabel and referenceValueCaption share cell (0,0); only one is visible at a time,
        // as set by setValuesVisible.
        layout.add(0, 0, loadingLabel);

        layout.add(0, 0, referenceValueCaption);
        layout.add(1, 0, masterValueLabel);
        masterValueLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        layout.add(0, 1, comparativeValueCaption);
        layout.add(1, 1, comparativeValueLabel);
        comparativeValueLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        layout.add(0, 2, absoluteDifferenceCaption);
        layout.add(1, 2, absoluteDifferenceValue);
        absoluteDifferenceValue.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        layout.add(2, 2, absoluteFormulaCaption);
        layout.add(3, 2, absoluteFormulaValue);
        layout.add(0, 3, percentDifferenceCaption);
        layout.add(1, 3, percentDifferenceValue);
        percentDifferenceValue.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        layout.add(2, 3, percentFormulaCaption);
        layout.add(3, 3, percentFormulaValue);
        return panel;
    }
}
