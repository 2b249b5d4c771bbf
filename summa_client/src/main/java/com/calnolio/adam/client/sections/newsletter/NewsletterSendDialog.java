/*
 * Shows a modal dialog that lists the receivers of one newsletter send and lets the user tick
 * which of them get the mail. The user can sort the list by clicking column headers, open a
 * contact, and send either a test mail to the current row or the real newsletter to all ticked
 * receivers. Control starts in showDialog, which builds the panels, stores the view and send key
 * and opens the dialog; showing it registers a progress listener and loads the receiver container
 * from the server. The receiver list, the set of ticked person IDs and the sort state are shared
 * by the sheet formula, the comparator and refreshSheet, which redraws the whole sheet after every
 * change. A full send runs on a pool thread, drives the progress bar through the status listener
 * and returns to the Swing thread to show the result and close the dialog.
 */
package com.calnolio.adam.client.sections.newsletter;

import com.calnolio.adam.client.sections.sales.PersonDPSection;
import com.calnolio.adam.shared.NewsletterContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.NewsletterServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.DefaultDetailPanelController;
import com.calnolio.lisa.panelwidgets.DetailPanelDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.FormattedObject;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.LNProgressBar;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.dialogs.LNTextAreaDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellController;
import com.calnolio.lisa.widgets.sheet.CellControllerAdapter;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.LabelCell;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNCellBackground;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNCellImage;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.Dimension;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import ln.base_concurrency.ThreadPool;
import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_log.Logger;
import ln.ui_x.XComponent;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;

class NewsletterSendDialog {

    /**
     * Column indexes of the sheet. buildSheet adds its columns in exactly this order, so each
     * constant must match the position of its column there, and the formula, comparator, header
     * labels and header click handler all switch on these values.
     */
    private static final int ROW_NUMBER_COLUMN = 0;
    private static final int ACTIVE_COLUMN = 1;
    private static final int PERSON_COLUMN = 2;
    private static final int EMAIL_COLUMN = 3;
    private static final int SALUTATION_COLUMN = 4;
    private static final int FORMAT_COLUMN = 5;
    private static final int SENT_COLUMN = 6;
    private static final int RECEIVED_COLUMN = 7;

    private final FormPanel recipientsPanel;
    private final FormPanel sendPanel;

    private final LNButton refreshButton;
    private final LNButton showContactButton;

    private final Sheet sheet;
    private final SheetTable sheetTable;
    private final LNLabel summaryLabel;

    private final LNButton sendButton;
    private final LNButton testSendButton;

    private final LNLabel sendingLabel;
    private final LNProgressBar progressBar;

    private final LNPanel contentPanel;

    private AppFrameViewConfig viewConfig;
    private IdentifiableView view;
    private String sendKey;
    private NewsletterContainer.Send newsletterSend;
    /**
     * Receivers in display order. refreshSheet sorts this list in place, so sheet row i shows
     * element i and the formula maps a row index straight back to its receiver.
     */
    private List<NewsletterContainer.Receiver> receivers = new ArrayList<>();
    /**
     * Person object IDs of the ticked receivers. loadReceivers may replace the set, the active
     * checkbox edits it, and sendNewsletter sends a copy of it.
     */
    private Set<Long> selectedReceiverIds = new HashSet<>();

    private ServletRequestAbortController abortController;

    /**
     * Current sort column and direction, read by the comparator and by the header symbols.
     */
    private int sortColumn;
    private boolean sortDescending;

    /**
     * Guards the status listener so that it is added once on show and removed once on close.
     */
    private boolean statusListenerRegistered;

    /**
     * True while a send is running. It is set only through setSendingMode and read by
     * abortSendingOrRun to turn a cancel into an abort request.
     */
    private boolean sending;

    private final CellController cellController;
    private final UIContext uiContext;

    private StatusListener statusListener;
    private CellFormula formula;
    private Comparator comparator;

    /**
     * Order matters here: the view and send key must be set before show, because the onShow
     * callback loads receivers with the view's object ID. The OK button is hidden, so the dialog
     * ends either through the send result (commit or cancel) or through Cancel, which only asks
     * the server call to abort while a send is running.
     */
    static void showDialog(XComponent owner, UIContext uiContext, AppFrameViewConfig viewConfig,
                           IdentifiableView view, String sendKey) {
        NewsletterSendDialog dialog = new NewsletterSendDialog(uiContext, viewConfig);
        dialog.applyView(view);
        dialog.setSendKey(sendKey);

        XWindow xOwner = owner.getXWindowOrNull();
        DialogBuilder.forOKCancel(uiContext)
                .owner(xOwner)
                .content(dialog.contentPanel)
                .title(UIText.DE("Newsletter versenden"))
                .okayButtonHidden()
                .onShow(dialog::runWithStatusListener)
                .onCancel(dialog::abortSendingOrRun)
                .onClose(dialog::removeStatusListener2)
                .create().show();
    }

    private NewsletterSendDialog(UIContext uiContext, AppFrameViewConfig viewConfig) {
        this.recipientsPanel = new FormPanel(UIText.DE("Bitte überprüfen Sie die Empfänger"), true);
        this.sendPanel = new FormPanel(UIText.DE("Versenden"), true);

        this.refreshButton = new LNButton(UIText.DE("Anzeige aktualisieren"), Symbol.REFRESH_16);
        this.showContactButton = new LNButton(UIText.DE("Kontakt anzeigen"), Symbol.PERSON_16);

        this.sheet = new Sheet();
        this.sheetTable = new SheetTable();
        this.summaryLabel = LNLabel.createEmptyText();

        this.sendButton = new LNButton(UIText.DE("Newsletter jetzt senden"));
        this.testSendButton = new LNButton(UIText.DE("Newsletter-Versand mit selektiertem Kontakt testen"));

        this.sendingLabel = new LNLabel(UIText.DE("Der Newsletter wird versandt. Bitte warten..."));
        this.progressBar = new LNProgressBar();

        this.contentPanel = new LNPanel();

        this.cellController = new ReceiverSheetController();

        // The list is sorted by person name, ascending, until a header is clicked.
        this.sortColumn = PERSON_COLUMN;
        this.sortDescending = false;
        this.statusListenerRegistered = false;

        this.uiContext = uiContext;
        this.abortController =
                new ServletRequestAbortController(uiContext);
        this.viewConfig = viewConfig;

        // Maps server progress reported under the newsletterStatus key onto the progress bar,
        // including its text.
        this.statusListener = status -> progressBar.setProgress(
                status.getValue(), status.getMaxValue(), status.getProgressText());

        // Formula attached to the active column in buildSheet. It reads the current receivers list
        // and selection at each call, so it follows later reloads and sorts. Rows outside the list
        // yield null, and a column without a case throws.
        this.formula = new CellFormula() {
            @Override
            public Object getValue(Cell cell) {
                if (cell.getRowIndex() < 0 || cell.getRowIndex() >= receivers.size()) {
                    return null;
                }
                NewsletterContainer.Receiver receiver = receivers.get(cell.getRowIndex());
                switch (cell.getColumnIndex()) {
                    case SENT_COLUMN:
                        return receiver.isAllreadySent();
                    case RECEIVED_COLUMN:
                        return receiver.isAllreadyReceived();
                    case ACTIVE_COLUMN:
                        return selectedReceiverIds.contains(receiver.getPerson().getObjectID());
                    default:
                        throw new IllegalArgumentException("Unknown Column: " + cell.getColumnIndex());
                }
            }

            @Override
            public boolean setValue(Cell cell, Object value) {
                if (cell.getRowIndex() < 0 || cell.getRowIndex() >= receivers.size()) {
                    return false;
                }
                NewsletterContainer.Receiver receiver = receivers.get(cell.getRowIndex());
                Long id = receiver.getPerson().getObjectID();
                // A null value counts as unticked. Unchanged state returns false, as does an
                // attempt to tick a receiver who already received the newsletter. Otherwise the
                // set is updated and the sheet redrawn so that the summary count follows. Example:
                // ticking an unticked, not yet received row adds its person ID and returns true.
                boolean selected = value != null && (boolean) value;
                if (selected == selectedReceiverIds.contains(id)) {
                    return false;
                }
                if (selected && receiver.isAllreadyReceived()) {
                    return false;
                } else if (selected) {
                    selectedReceiverIds.add(id);
                } else {
                    selectedReceiverIds.remove(id);
                }
                refreshSheet();
                return true;
            }
        };

        // Raw comparator over receivers, used by refreshSheet. Boolean columns map true to 0 and
        // false to 1, so ascending order puts ticked, sent or received rows first. Ties fall back
        // to person name in ascending order even when descending is set, since only the primary
        // difference is negated. Example on the active column: r1 ticked and r2 not gives 0 - 1 =
        // -1, so r1 comes first, or last when descending.
        this.comparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                NewsletterContainer.Receiver r1 = (NewsletterContainer.Receiver) o1;
                NewsletterContainer.Receiver r2 = (NewsletterContainer.Receiver) o2;
                Comparator<NewsletterContainer.Receiver> personComparator =
                        (x, y) -> DisplayDataFormatContextManager.compare(x.getPerson().getNameData(),
                                y.getPerson().getNameData());
                int diff;
                switch (sortColumn) {
                    case PERSON_COLUMN:
                        diff = personComparator.compare(r1, r2);
                        return sortDescending ? -diff : diff;
                    case ACTIVE_COLUMN:
                        diff = ((selectedReceiverIds.contains(r1.getPerson().getObjectID())) ? 0 : 1) -
                                ((selectedReceiverIds.contains(r2.getPerson().getObjectID())) ? 0 : 1);
                        if (diff == 0) {
                            return personComparator.compare(r1, r2);
                        }
                        return sortDescending ? -diff : diff;
                    case RECEIVED_COLUMN:
                        diff = (r1.isAllreadyReceived() ? 0 : 1) - (r2.isAllreadyReceived() ? 0 : 1);
                        if (diff == 0) {
                            return personComparator.compare(r1, r2);
                        }
                        return sortDescending ? -diff : diff;
                    case SENT_COLUMN:
                        diff = (r1.isAllreadySent() ? 0 : 1) - (r2.isAllreadySent() ? 0 : 1);
                        if (diff == 0) {
                            return personComparator.compare(r1, r2);
                        }
                        return sortDescending ? -diff : diff;
                    case FORMAT_COLUMN:
                        // Difference of the format bytes; for example HTML (1) against Text (2)
                        // gives -1.
                        diff = r1.getEmailFormatType() - r2.getEmailFormatType();
                        if (diff == 0) {
                            return personComparator.compare(r1, r2);
                        }
                        return sortDescending ? -diff : diff;
                    case SALUTATION_COLUMN:
                        diff = r1.getLetterSalut().compareTo(r2.getLetterSalut());
                        if (diff == 0) {
                            return personComparator.compare(r1, r2);
                        }
                        return sortDescending ? -diff : diff;
                    case EMAIL_COLUMN:
                        diff = r1.getEmail().compareTo(r2.getEmail());
                        if (diff == 0) {
                            return personComparator.compare(r1, r2);
                        }
                        return sortDescending ? -diff : diff;
                    // The row number column has no case here. The header handler never passes it
                    // to sortByColumn, and sortColumn starts at the person column.
                    default:
                        throw new UnsupportedOperationException();
                }
            }
        };

        this.initialize();
    }

    /**
     * Runs when the dialog is shown. It registers the progress listener once, loads receivers with
     * the default selection, then continues the framework's show step through run.
     */
    private void runWithStatusListener(Runnable run) {
        if (!this.statusListenerRegistered) {
            this.statusListenerRegistered = true;
            getAccessBridge().addStatusListener("newsletterStatus", this.statusListener);
        }
        this.loadReceivers(true);
        run.run();
    }

    /**
     * Close callback. The flag makes a second close a no-op.
     */
    private void removeStatusListener2() {
        if (this.statusListenerRegistered) {
            this.statusListenerRegistered = false;
            getAccessBridge().removeStatusListener("newsletterStatus", this.statusListener);
        }
    }

    /**
     * While sending, Cancel disables itself and asks the running server call to abort, leaving the
     * dialog open until the send ends; setSendingMode(false) re-enables the button. Otherwise the
     * normal cancel proceeds.
     */
    private void abortSendingOrRun(Runnable run) {
        if (this.sending) {
            ((XOKCancelDialog) LNSwingUtilities.getXDialogAncestor(contentPanel))
                    .getCancelButton()
                    .setUsable(false);
            abortController.pleaseAbort();
        } else {
            run.run();
        }
    }

    /**
     * Builds the sheet before wiring listeners and laying out panels. It ends in non-sending mode,
     * so the send and test buttons show and the progress parts are hidden.
     */
    private void initialize() {
        buildSheet();

        // Refresh reloads from the server and resets the ticks to the default selection, which
        // discards manual changes.
        refreshButton.addActionListener(e -> loadReceivers(true));
        // Opens the contact for the current cell's row. Nothing happens when no cell is current.
        showContactButton.addActionListener(
                e -> sheetTable.getCurrentCell()
                        .ifPresent(
                                cell -> showContactDetail(newsletterSend.getReceiverList().get(cell.getRow()))));

        sendButton.addActionListener(
                e -> {
                    // Refuses to send when no receiver is ticked, then asks for confirmation with
                    // singular or plural wording; for example, 5 ticked receivers fill %1 with 5.
                    if (selectedReceiverIds.isEmpty()) {
                        LNOptionPane.showErrorMessage(
                                contentPanel,
                                UIText.DE("Newsletter versenden"),
                                UITextBlock.DE("Es wurde kein Empfänger für den Versand aktiviert.\n" +
                                        "Bitte aktivieren Sie mindestens einen Empfänger."));
                        return;
                    }

                    UIText msg = UIText.iif(selectedReceiverIds.size() == 1)
                            .thenDE("Soll der Newsletter wirklich an den aktivierten Empfänger versandt werden?")
                            .otherwise("Soll der Newsletter wirklich an die %1 aktivierten Empfänger versandt werden?")
                            .param("%1", selectedReceiverIds.size())
                            .build();

                    boolean send = LNOptionPane.showYesNoDialog(
                            contentPanel,
                            UIText.DE("Newsletter versenden"),
                            msg);

                    if (send) {
                        sendNewsletter();
                    }
                });

        // The test send needs a current cell, whose row picks the receiver. Without one, an error
        // asks the user to pick a contact.
        testSendButton.addActionListener(
                e -> sheetTable.getCurrentCell()
                        .ifPresentOrElse(cell -> sendTestNewsletter(newsletterSend.getReceiverList().get(cell.getRow())),
                                () -> LNOptionPane.showErrorMessage(contentPanel,
                                        UIText.DE("Testnewsletter versenden"),
                                        UIText.DE("Bitte wählen Sie einen Kontakt aus, an den die Test-Email verschickt werden soll."))));

        progressBar.setPreferredWidth(500);

        // fill buttons panel
        InnerFormPanel buttonsPanel = new InnerFormPanel();
        HorizontalFormFlowLayout buttonsLayout = HorizontalFormFlowLayout.createEmbeddedDefault(buttonsPanel);
        buttonsLayout.addColumn(refreshButton);
        buttonsLayout.addColumn(showContactButton);

        // fill recipient panel
        VerticalFormFlowLayout recipientsLayout = VerticalFormFlowLayout.createDefault(recipientsPanel);

        recipientsLayout.addRow(buttonsPanel, FormAlignment.EAST);
        recipientsLayout.addCrunchableAndFillableRow(sheetTable, 20);
        recipientsLayout.addRow(summaryLabel);

        // fill send panel
        sendPanel.add(0, 0, testSendButton, FormAlignment.CENTER);
        sendPanel.add(0, 0, sendingLabel, FormAlignment.CENTER);
        sendPanel.add(0, 1, sendButton, FormAlignment.CENTER);
        sendPanel.add(0, 1, progressBar, FormAlignment.CENTER);
        sendPanel.addColToFillIfSpaceAvailable(0);

        // fill main panel
        VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(contentPanel);
        layout.addCrunchableAndFillableRow(recipientsPanel, 50);
        layout.addRow(sendPanel);

        contentPanel.setPreferredSize(new Dimension(800, 600));

        setSendingMode(false);
    }

    /**
     * Stores the view whose object ID every server call uses, and sets the button and label texts.
     */
    private void applyView(IdentifiableView view) {
        this.view = view;
        this.sendButton.setText(UIText.DE("Newsletter jetzt senden"));
        this.testSendButton.setText(UIText.DE("Newsletter-Versand mit selektiertem Kontakt testen"));
        this.sendingLabel.setText(UIText.DE("Der Newsletter wird versandt. Bitte warten..."));
    }

    private void setSendKey(String sendKey) {
        this.sendKey = sendKey;
    }

    /**
     * Reloads the send container. When selectUnreceived is set, it also rebuilds the ticks: if the
     * newsletter has not been sent yet, every receiver is ticked; otherwise only receivers sent
     * but not yet received are ticked. Example: for a sent newsletter where A was sent and
     * received, B was sent but not received and C was not sent, only B is ticked. Returns without
     * redrawing if no container was loaded.
     */
    private void loadReceivers(boolean selectUnreceived) {
        fetchSendContainer();
        if (newsletterSend == null) {
            return;
        }
        // Takes the container's receiver list as the display list, which refreshSheet then sorts
        // in place.
        this.receivers = newsletterSend.getReceiverList();

        if (selectUnreceived) {
            selectedReceiverIds = new HashSet<>();
            for (NewsletterContainer.Receiver receiver : receivers) {
                if (!newsletterSend.isSent()) {
                    selectedReceiverIds.add(receiver.getPerson().getObjectID());
                } else if (receiver.isAllreadySent() && !receiver.isAllreadyReceived()) {
                    selectedReceiverIds.add(receiver.getPerson().getObjectID());
                }
            }
        }
        refreshSheet();
    }

    /**
     * Rebuilds every row from receivers after sorting them, so it must run after any change to the
     * list, the ticks or the sort state.
     */
    private void refreshSheet() {
        sheet.removeAllRows();

        // Format with a white background, applied below only to the active cell of receivers who
        // already received the newsletter, whose tick the formula refuses.
        LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
        LNCellBackground background = LNCellBackground.UNIQUE_WHITE;
        format.setBackground(background);

        receivers.sort(comparator);

        for (int j = 0; j < receivers.size(); j++) {
            Row row = sheet.addRow();
            NewsletterContainer.Receiver receiver = receivers.get(j);
            if (receiver.isAllreadyReceived()) {
                row.getCell(ACTIVE_COLUMN).setFormat(format);
            }
            // Row numbers are 1-based and assigned after sorting, so they show the display
            // position rather than a fixed ID.
            row.getCell(ROW_NUMBER_COLUMN).setValue(j + 1 + "");
            row.getCell(PERSON_COLUMN).setValue(receiver.getPerson());
            row.getCell(EMAIL_COLUMN).setValue(receiver.getEmail());
            row.getCell(SALUTATION_COLUMN).setValue(receiver.getLetterSalut());
            row.getCell(FORMAT_COLUMN).setValue(emailFormatLabel(receiver.getEmailFormatType()));
            row.getCell(SENT_COLUMN).setValue(receiver.isAllreadySent());
            row.getCell(RECEIVED_COLUMN).setValue(receiver.isAllreadyReceived());
        }
        sheet.fireSheetChanged();

        // Summary example: 3 ticked out of 10 receivers gives "3 von 10 Empfängern aktiviert."
        int total = receivers.size();
        int active = selectedReceiverIds.size();

        summaryLabel.setText(UIText.textDE("%1 von %2 Empfängern aktiviert.")
                .param("%1", active)
                .param("%2", total)
                .build());
    }

    /**
     * Adds eight columns in the order of the column constants, plus a header row of sortable
     * labels. Only the active column gets the formula and a checkbox editor. The sent and received
     * columns share a renderer-only checkbox format, so they display ticks but cannot be edited
     * there.
     */
    private void buildSheet() {
        sheetTable.setSheet(sheet);
        sheet.setController(cellController);

        ColumnLabels columnLabels = sheet.addColumnLabels();
        Column column;
        column = sheet.addColumn();
        column.setColumnAdjustingWeight(25d);
        column.setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_RIGHT);

        column = sheet.addColumn();
        column.setColumnAdjustingWeight(45d);
        LNTableCellType pushup = new LNTableCellType("checkBoxType");
        column.setCellType(pushup);

        LNCheckBox checkbox = new LNCheckBox();

        LNCellFormat checkBoxFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
        LNCellFormat checkBoxFormat1 = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();

        checkBoxFormat1.setCellRenderer(checkbox.getCellRenderer());
        checkBoxFormat.setCellRenderer(checkbox.getCellRenderer());
        checkBoxFormat.setCellEditor(checkbox);

        column.setFormat(checkBoxFormat);
        column.setFormula(formula);

        sheet.addColumn().setColumnAdjustingWeight(100d);
        sheet.addColumn().setColumnAdjustingWeight(150d);
        sheet.addColumn().setColumnAdjustingWeight(130d);

        column = sheet.addColumn();
        column.setColumnAdjustingWeight(40d);
        column.setFormat(LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER);

        column = sheet.addColumn();
        column.setColumnAdjustingWeight(50d);
        column.setFormat(checkBoxFormat1);

        column = sheet.addColumn();
        column.setColumnAdjustingWeight(50d);
        column.setFormat(checkBoxFormat1);

        columnLabels.getLabelCell(ROW_NUMBER_COLUMN).setValue(new SortableColumnLabel(ROW_NUMBER_COLUMN));
        columnLabels.getLabelCell(ROW_NUMBER_COLUMN)
                .setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_RIGHT);
        columnLabels.getLabelCell(ACTIVE_COLUMN).setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_CENTER);
        columnLabels.getLabelCell(ACTIVE_COLUMN).setValue(new SortableColumnLabel(ACTIVE_COLUMN));
        columnLabels.getLabelCell(PERSON_COLUMN).setValue(new SortableColumnLabel(PERSON_COLUMN));
        columnLabels.getLabelCell(PERSON_COLUMN).setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT);
        columnLabels.getLabelCell(EMAIL_COLUMN).setValue(new SortableColumnLabel(EMAIL_COLUMN));
        columnLabels.getLabelCell(EMAIL_COLUMN).setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT);
        columnLabels.getLabelCell(SALUTATION_COLUMN).setValue(new SortableColumnLabel(SALUTATION_COLUMN));
        columnLabels.getLabelCell(SALUTATION_COLUMN).setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_LEFT);
        columnLabels.getLabelCell(FORMAT_COLUMN).setValue(new SortableColumnLabel(FORMAT_COLUMN));
        columnLabels.getLabelCell(FORMAT_COLUMN)
                .setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_CENTER);
        columnLabels.getLabelCell(SENT_COLUMN).setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_CENTER);
        columnLabels.getLabelCell(SENT_COLUMN).setValue(new SortableColumnLabel(SENT_COLUMN));
        columnLabels.getLabelCell(RECEIVED_COLUMN).setFormat(LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_CENTER);
        columnLabels.getLabelCell(RECEIVED_COLUMN).setValue(new SortableColumnLabel(RECEIVED_COLUMN));

        sheet.fireSheetChanged();
    }

    /**
     * Header click handling: clicking the same column flips the direction, while a new column
     * starts ascending. The sheet is then redrawn, which also updates the header sort symbols.
     */
    private void sortByColumn(int col) {
        if (this.sortColumn == col) {
            this.sortDescending = !this.sortDescending;
        } else {
            this.sortColumn = col;
            this.sortDescending = false;
        }
        refreshSheet();
    }

    /**
     * Opens the person's detail panel in a modal 1000 by 600 dialog that starts in edit mode.
     */
    private void showContactDetail(NewsletterContainer.Receiver receiver) {
        AppFrameViewConfig config = viewConfig;
        DetailPanelDialogCreator.showDialog(
                null,
                new DetailPanelDialogCreator.Config.ConfigBuilder(
                        contentPanel.getXWindow(),
                        uiContext,
                        config,
                        new DefaultDetailPanelController(PersonDPSection.class),
                        receiver.getPerson(),
                        UIText.DE("Kontakt"))
                        .modal(true)
                        .enterEditModeOnStart(true)
                        .buildConfig(),
                uiContext,
                DetailPanelDialogCreator.DialogSizeConfig.withSize(1000, 600));
    }

    /**
     * Reads the container for the view's object ID behind a please-wait dialog. On a server error
     * the message is shown and newsletterSend keeps its previous value. That value is null before
     * the first successful load, in which case loadReceivers returns early.
     */
    private void fetchSendContainer() {
        try {
            ServerAccessCall<NewsletterContainer.Send> call =
                    () -> ServletAccess.get(NewsletterServlet.class, abortController)
                            .readNewsletterSendContainer(view.getObjectID());
            this.newsletterSend = ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(
                    this.uiContext,
                    UIText.DE("Die Empfängerdaten werden aktualisiert..."),
                    call);
        } catch (ServerAccessException asx) {
            ServerAccessUIUtil.showErrorMessage(this.uiContext, asx);
        }
    }

    // Don't show Send- or Test-Button, when send process is running
    private void setSendingMode(boolean activate) {
        this.sending = activate;
        this.testSendButton.setVisible(!sending);
        this.sendButton.setVisible(!sending);
        this.sendingLabel.setVisible(activate);
        this.progressBar.setVisible(activate);
        // not yet in its dialog while it is built (initialize), whose cancel button is usable then
        XOKCancelDialog dlg = (XOKCancelDialog) LNSwingUtilities.getXDialogAncestorOrNull(contentPanel);
        if (!this.sending && dlg != null) {
            dlg.getCancelButton().setUsable(true);
        }
    }

    /**
     * Sends one test mail to the given receiver's person, using the view ID and send key. The call
     * runs on the calling thread, unlike the full send. On success, showSendResult resets the mode
     * and, with commit false, leaves the dialog open.
     */
    private void sendTestNewsletter(NewsletterContainer.Receiver receiver) {
        setSendingMode(true);

        try {
            NewsletterContainer.SendResult result =
                    ServletAccess.get(NewsletterServlet.class, abortController)
                            .readSendResultFromSendingTestNewsletter(view.getObjectID(), sendKey, receiver.getPerson().getObjectID());

            showSendResult(result, false);
        } catch (ServerAccessException e) {
            setSendingMode(false);
            ServerAccessUIUtil.showErrorMessage(uiContext, e);
        }
    }

    /**
     * Copies the ticks so that later checkbox changes cannot alter the set being sent, then runs
     * the server call on the thread pool. The result, and the mode reset on the error path, go
     * back to the Swing thread through invokeLater.
     */
    private void sendNewsletter() {
        setSendingMode(true);

        Set<Long> receiverIds = new HashSet<>(selectedReceiverIds);
        Runnable run = () -> {
            try {
                NewsletterContainer.SendResult result =
                        ServletAccess.get(NewsletterServlet.class, abortController)
                                .createSendResultFromSendingNewsletter(view.getObjectID(), sendKey, receiverIds);

                SwingUtilities.invokeLater(() -> showSendResult(result, true));
            } catch (ServerAccessException e) {
                ServerAccessUIUtil.showErrorMessage(uiContext, e);
                SwingUtilities.invokeLater(
                        () -> {
                            setSendingMode(false);
                            Logger.fatal(LNException.getMessageDataFrom(e));
                        });
            }
        };

        ThreadPool.getInstance().schedule(run);
    }

    /**
     * Leaves sending mode and reports the count; for example, one receiver gives the singular
     * text. For a full send (commit true), the dialog then commits on success and cancels on
     * failure, while a test send keeps it open either way. Failures show the server's error text
     * in a text area dialog.
     */
    private void showSendResult(NewsletterContainer.SendResult result, boolean commit) {
        setSendingMode(false);

        UIText msg = UIText.iif(result.getReceiverCount() == 1)
                .thenDE("Es wurde ein Newsletter versandt.")
                .otherwise("Es wurden %1 Newsletter versandt.")
                .param("%1", result.getReceiverCount())
                .build();

        if (result.isOK()) {
            LNOptionPane.showInformationMessage(contentPanel, UIText.DE("Newsletter versendet"), msg);
            if (commit) {
                ((XOKCancelDialog) LNSwingUtilities.getXDialogAncestor(contentPanel)).commit();
            }
        } else {
            String fullErrorMessage = DisplayDataFormatContextManager.toDisplayString(result.getErrorString());
            LNTextAreaDialogCreator.showDialog(
                    uiContext,
                    UIText.DE("Newsletter versendet"),
                    fullErrorMessage,
                    UIName.DE("Fehler"),
                    msg);
            if (commit) {
                ((XOKCancelDialog) LNSwingUtilities.getXDialogAncestor(contentPanel)).cancel();
            }
        }
    }

    /**
     * Maps the stored format byte to its label: 1 to HTML, 2 to Text, and 0 to the not-chosen
     * label. Any other value throws, which aborts refreshSheet.
     */
    @NotNull
    private Data emailFormatLabel(byte format) {
        switch (format) {
            case 1:
                return UIText.DE("HTML");
            case 2:
                return UIText.DE("Text");
            case 0:
                return UIText.DE("nicht gewählt");
            default:
                throw new IllegalArgumentException("Unknown Format: " + format);
        }
    }

    /**
     * Fetches the bridge singleton inside doPrivileged, so the lookup runs with this code's own
     * permissions.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    /**
     * Header cell value for one column. toString gives the localized caption, and getSymbol marks
     * only the current sort column with an A to Z or Z to A icon, which refreshes when
     * sortByColumn redraws.
     */
    private class SortableColumnLabel implements FormattedObject {

        private int column;

        private SortableColumnLabel(int col) {
            this.column = col;
        }

        @Override
        public String toString() {
            return DisplayDataFormatContextManager.toDisplayString((Supplier<Data>) () -> {
                switch (column) {
                    case ROW_NUMBER_COLUMN:
                        return UIText.GLOBAL("#");
                    case SENT_COLUMN:
                        return UIText.DE("Gesendet");
                    case ACTIVE_COLUMN:
                        return UIText.DE("Aktiviert");
                    case PERSON_COLUMN:
                        return UIText.DE("Kontakt");
                    case EMAIL_COLUMN:
                        return UIText.DE("E-Mail");
                    case SALUTATION_COLUMN:
                        return UIText.DE("Briefanrede");
                    case FORMAT_COLUMN:
                        return UIText.DE("Format");
                    case RECEIVED_COLUMN:
                        return UIText.DE("Erhalten");
                    default:
                        return UIText.NIL;
                }
            });
        }

        @Override
        @NotNull
        public Symbol getSymbol() {
            if (sortColumn == column) {
                if (sortDescending) {
                    return Symbol.SORT_Z_TO_A_16;
                }
                return Symbol.SORT_A_TO_Z_16;
            }
            return Symbol.NIL;
        }

        @Override
        public LNCellImage getImage() {
            return null;
        }

    }

    /**
     * Routes header clicks to sorting and double clicks on data rows to the contact detail.
     */
    private class ReceiverSheetController extends CellControllerAdapter {

        @Override
        public boolean isPreSelectionClickEnabled(Cell cell) {
            int r = cell.getRowIndex();
            // Only label cells with row index 0, the header row, react to a click before
            // selection.
            return cell instanceof LabelCell && r == 0;
        }

        @Override
        public boolean preSelectionClicked(Cell cell) {
            int r = cell.getRowIndex();
            if (cell instanceof LabelCell && r == 0) {
                int c = cell.getColumnIndex();
                switch (c) {
                    case SALUTATION_COLUMN:
                    case EMAIL_COLUMN:
                    case FORMAT_COLUMN:
                    case PERSON_COLUMN:
                    case SENT_COLUMN:
                    case RECEIVED_COLUMN:
                    case ACTIVE_COLUMN: {
                        sortByColumn(c);
                        break;
                    }
                }
                // Every header click is consumed, including one on the row number column, which
                // has no sort case and so does nothing.
                return true;
            }
            return false;
        }

        @Override
        public boolean postSelectionDoubleClicked(Cell cell) {
            int r = cell.getRowIndex();
            // Row indexes outside the receiver list are not handled and return false.
            if (r >= 0 && r < newsletterSend.getReceiverList().size()) {
                showContactDetail(newsletterSend.getReceiverList().get(r));
                return true;
            }
            return false;
        }
    }

}
