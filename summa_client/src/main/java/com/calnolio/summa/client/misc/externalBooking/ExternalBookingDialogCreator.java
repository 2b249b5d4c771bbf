/*
 * Builds and runs a non-modal drill-down dialog that shows the booking documents behind one
 * displayed amount, using a ready ExternalBookingDrillerResult and the drill-down context. The
 * upper area shows the context dimensions and a table of either document rows or, when grouping by
 * account is on, account rows. The lower split pane shows the entries of a selected account and
 * the details of a selected document. A table selection goes through the selection listeners to
 * loadBookingDetails, which asks the driller for missing details under a please-wait dialog, and
 * then to showBookingDetails. Listeners are attached and the stored layout restored on show; on
 * close the layout is written back to the view config and the listeners are detached.
 */
package com.calnolio.summa.client.misc.externalBooking;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.ToolBarLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ui.ProcessLoggerViewDialogCreator;
import com.calnolio.lisa.widgets.splitpane.TopDownSplitPane;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.viewconfig.ExternalBookingDialogConfig;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_log.Logger;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;

/**
 * Instances are created only by showDialog, which hands mainPanel to the dialog; the panels and
 * viewers below are built once and their contents are swapped in place as the selection changes.
 */
public final class ExternalBookingDialogCreator
{
    // data
    private final ExternalBookingDrillerResult result;
    /**
     * Supplies the dimension views, booking month and displayed amount shown in the general panel
     * and in the no-documents message.
     */
    private final ExternalBookingDrillerContext context;
    /**
     * Used only by loadBookingDetails, to fetch details that are missing.
     */
    private final ExternalBookingDriller driller;

    // Gui
    private final LNPanel mainPanel = new LNPanel();

    /**
     * Lower part of the inner split pane; showBookingDetails and showAccountDetails clear and
     * rebuild its content on each selection.
     */
    private final FormPanel belegPanel = new FormPanel( UIText.DE( "Beleg" ), true );
    /**
     * Holds one label and component pair for each booking view property, laid out as a tool bar
     * inside belegPanel.
     */
    private final InnerFormPanel belegDetailsPanel = new InnerFormPanel();

    /**
     * Upper part of the inner split pane; when grouping by account, it shows the entries of the
     * selected account.
     */
    private final FormPanel accountPanel = new FormPanel( UIText.DE( "Konto" ), true );
    private final LNHyperlink detailsLink = new LNHyperlink(UIText.DE("Ausführungsdetails"));

    /**
     * Shows the lines of the selected booking; it is visible only when that booking's details are
     * loaded and available.
     */
    private final SimpleTableReportViewer detailsReportViewer = new SimpleTableReportViewer();
    private final SimpleTableReportViewer accountDetailViewer = new SimpleTableReportViewer();
    /**
     * Main table of the upper area; it shows either the document table or the account table, as
     * chosen by setArrangedByAccounts.
     */
    private final SimpleTableReportViewer accountTableViewer = new SimpleTableReportViewer();

    private final LNLabel selectAccountRowLabel = new LNLabel( UIText.DE( "Bitte wählen Sie eine Kontozeile." ) );
    private final LNLabel selectAccountLabel = new LNLabel( UIText.DE( "Bitte wählen Sie ein Konto." ) );
    private final LNLabel noBelegInfoLabel = new LNLabel( UIText.DE( "Für diese Kontozeile sind keine Beleginformationen verfügbar." ) );
    /**
     * Its text is set in showNoDocumentsMessage; it shares a grid cell with accountTableViewer,
     * and only one of the two is visible.
     */
    private final LNLabel noDocumentsLabel = LNLabel.createEmptyText();

    private final LNButton okButton = new LNButton( UIText.DE( "OK" ) );
    private final LNCheckBox groupByAccountCheckBox = new LNCheckBox( UIText.DE( "Kontozeilen nach Konten gruppieren" ) );

    /**
     * One listener class serves two viewers, because a row key must be resolved through the viewer
     * whose row was selected.
     */
    private final BookingRowSelectionListener belegSelectionListener = new BookingRowSelectionListener( accountTableViewer );
    private final BookingRowSelectionListener accountDetailSelectionListener = new BookingRowSelectionListener( accountDetailViewer );
    private final AccountRowSelectionListener accountRowSelectionListener = new AccountRowSelectionListener();
    /**
     * Registered in addListeners, so restoring the check box state in applyDialogConfig already
     * rearranges the table.
     */
    private final ArrangeAccountsItemListener arrangeAccountsListener = new ArrangeAccountsItemListener();

    /**
     * Holds the stored dialog size, divider positions and grouping preference; they are read on
     * show and replaced on close.
     */
    private final ClarkAppFrameViewConfig viewConfig;
    private final TopDownSplitPane outerSplitPane = new TopDownSplitPane();
    private final TopDownSplitPane innerSplitPane = new TopDownSplitPane();
    /**
     * Parent log: each detail load is logged as a sub-process, and the details link shows the
     * whole log.
     */
    private final ProcessLogger processLogger;
    private final UIContext uiContext;

    // actionListener
    private ActionListener actionListener = new ActionListener()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            if ( e.getSource() == okButton )
            {
                getDialog().cancel();
            }
            else if ( e.getSource() == detailsLink )
            {
                ProcessLoggerViewDialogCreator.showDialog( uiContext.getXWindow(), uiContext, UIText.DE( "Ausführungsdetails" ), processLogger.getProcessLogElement(), false );
            }
        }
    };

    // construction & destruction
    public static void showDialog( ClarkAppFrameViewConfig viewConfig, UIContext uiContext, ExternalBookingDrillerResult result, ExternalBookingDriller driller, ExternalBookingDrillerContext context, ProcessLogger processLogger )
    {
        // The constructor builds the whole component tree before the dialog exists, so only the
        // stored size is used here; divider locations and grouping are applied later, in
        // runWithLayoutRestored.
        ExternalBookingDialogCreator creator = new ExternalBookingDialogCreator( viewConfig, uiContext, result, driller, context, processLogger );

        ExternalBookingDialogConfig dialogConfig = creator.viewConfig.getExternalBookingDialogConfig();
        DialogBuilder.forSimple( uiContext )
            .owner( uiContext )
            .title( UIText.DE( "Drill-down auf Buchungssatzebene" ) )
            .notModal()
            .content( creator.mainPanel )
            .preferredSize( dialogConfig.getWidth(), dialogConfig.getHeight() )
            .onShow( creator::runWithLayoutRestored )
            .onClose( creator::saveDialogConfig )
            .create()
            .show();
    }

    /**
     * Private, so that creation always goes through showDialog, which wires the show and close
     * callbacks.
     */
    private ExternalBookingDialogCreator( ClarkAppFrameViewConfig viewConfig, UIContext uiContext, ExternalBookingDrillerResult result, ExternalBookingDriller driller, ExternalBookingDrillerContext context, ProcessLogger processLogger )
    {
        this.result = result;
        this.driller = driller;
        this.context = context;
        this.viewConfig = viewConfig;
        this.processLogger = processLogger;
        this.uiContext = uiContext;
        // buildLayout reads context, result and viewConfig, so all of them must be assigned before
        // it runs.
        buildLayout();
    }

    /**
     * Show callback. Listeners are added before the stored config is applied, so setting the check
     * box fires the item listener and switches the table to account grouping when that was saved.
     * The supplied runnable runs last, once the layout is restored.
     */
    private void runWithLayoutRestored( @NotNull Runnable runnable )
    {
        addListeners();
        applyDialogConfig();
        runnable.run();
    }

    /**
     * Close callback. It detaches the listeners attached on show, then copies the current divider
     * locations, window size and check box state into a new config, which the next showDialog
     * reads back.
     */
    private void saveDialogConfig()
    {
        removeListeners();

        XDialog dialog = getDialog();
        int outerSplitPaneVerticalDividerLocation = outerSplitPane.getVerticalDividerLocation();
        Dimension currentWindowSize = new Dimension( dialog.getSize().width, dialog.getSize().height );
        boolean isArrangeAccordingToAccounts = groupByAccountCheckBox.isSelected();
        int innerSplitPaneVerticalDividerLocation = innerSplitPane.getVerticalDividerLocation();

        ExternalBookingDialogConfig config = new ExternalBookingDialogConfig( outerSplitPaneVerticalDividerLocation,
                currentWindowSize, isArrangeAccordingToAccounts, innerSplitPaneVerticalDividerLocation );
        viewConfig.setExternalBookingDialogConfig( config );
    }

    /**
     * Paired with removeListeners; both touch the same three registrations, so one show and close
     * cycle adds and removes each of them once.
     */
    private void addListeners()
    {
        okButton.addActionListener( actionListener );
        detailsLink.addActionListener( actionListener );
        groupByAccountCheckBox.addItemListener( arrangeAccountsListener );
    }

    private void removeListeners()
    {
        okButton.removeActionListener( actionListener );
        detailsLink.removeActionListener( actionListener );
        groupByAccountCheckBox.removeItemListener( arrangeAccountsListener );
    }

    /**
     * Assembles the nested layout: general info and table on top of the outer split pane, the
     * inner split pane of account and booking panels below it, and a button row underneath. It
     * then puts every viewer into its initial empty state.
     */
    private void buildLayout()
    {
        // The profit center view is used twice: for its label, and to find the default currency
        // for the no-documents message.
        IdentifiableView profitCenterView = context.getDimension( "profitCenter" );
        FormPanel generalInfoPanel = createGeneralInfoPanel( profitCenterView );
        FormPanel belegeTablePanel = createAccountTablePanel();

        // detail panel
        accountPanel.add( 0, 0, accountDetailViewer, FormLayout.BOTH_FILL );

        // split pane
        innerSplitPane.setTopComponent( accountPanel );
        innerSplitPane.setBottomComponent( belegPanel );

        // upper panel
        InnerFormPanel upperPanel = new InnerFormPanel();
        VerticalFormFlowLayout upperLayout = VerticalFormFlowLayout.createEmbeddedDefault( upperPanel );
        upperLayout.addRow( generalInfoPanel );
        // The table row may be crunched down to 50 when space runs short, while the info row keeps
        // its preferred height.
        upperLayout.addCrunchableAndFillableRow( belegeTablePanel, 50 );

        // These minimum heights keep the split panes from shrinking a panel below 50, or the upper
        // area below 150; setArrangedByAccounts uses the inner pane's minimum height when it moves
        // the outer divider.
        belegPanel.setMinimumSize( new Dimension( 0, 50 ) );
        accountPanel.setMinimumSize( new Dimension( 0, 50 ) );
        upperPanel.setMinimumSize( new Dimension( 0, 150 ) );

        outerSplitPane.setTopComponent( upperPanel );
        outerSplitPane.setBottomComponent( innerSplitPane );

        // button panel
        InnerFormPanel buttonPanel = new InnerFormPanel();
        HorizontalFormFlowLayout buttonLayout = HorizontalFormFlowLayout.createEmbeddedDefault( buttonPanel );
        buttonLayout.addColumn( detailsLink, FormAlignment.WEST );
        buttonLayout.addFillableColumn( okButton, FormAlignment.EAST );

        // main panel
        VerticalFormFlowLayout mainLayout = VerticalFormFlowLayout.createDefault( mainPanel );
        // The split pane takes all spare height; the button row below keeps its preferred size.
        mainLayout.addCrunchableAndFillableRow( outerSplitPane, 0 );
        mainLayout.addRow( buttonPanel );

        // init viewer content
        accountTableViewer.clearSelection();
        accountDetailViewer.clearSelection();
        showBookingDetails( null );
        showAccountDetails( null );
        // Also switches the table to the stored grouping mode, so it must run after all panels are
        // placed.
        showNoDocumentsMessage( profitCenterView );
        // Without a document table there is nothing to select, so the whole detail area is hidden;
        // the booking panel is hidden when the result has no details.
        innerSplitPane.setVisible( result.getBelegeTable() != null );
        innerSplitPane.setBottomComponentVisible( result.hasDetails() );
        // Runs after showNoDocumentsMessage, so this visibility, based on whether any account has
        // several entries, is the one left in place.
        groupByAccountCheckBox.setVisible( result.hasAccountsWithMultipleEntries() );
    }

    /**
     * Fills the message for an empty result with the displayed amount at two decimals and the name
     * of the profit center's default transaction currency, falling back to FW when there is none.
     * It then applies the stored grouping, which takes effect only when some account has several
     * entries, and shows either the table or the label.
     */
    private void showNoDocumentsMessage( IdentifiableView profitCenterView )
    {
        boolean hasDocuments = result.getBelegeTable() != null;
        TransactionCurrencyTreeDataNode defaultCurrency = CurrencyClientUtil.getDefaultTransactionCurrencyOfProfitCenter( profitCenterView.getObjectID() );
        noDocumentsLabel.setText( UIText.textDE( "Für den Betrag %1 %2 konnten keine Belege gefunden werden." )
                .param( "%1", new FormattedNumber( context.getDisplayedValue(), 2, true ).toData() )
                .param( "%2", defaultCurrency != null ? defaultCurrency.getNameData() : UIText.DE( "FW" ) )
                .build() );

        boolean isArrangeAccordingToAccounts = viewConfig.getExternalBookingDialogConfig().isArrangeAccordingToAccounts() && result.hasAccountsWithMultipleEntries();
        setArrangedByAccounts( isArrangeAccordingToAccounts );
        accountTableViewer.setVisible( hasDocuments );
        noDocumentsLabel.setVisible( !hasDocuments );
        groupByAccountCheckBox.setVisible( hasDocuments );
    }

    /**
     * Places the grouping check box above the table; the table and the no-documents label share
     * cell (0,1) and are shown one at a time. Column 0 and row 1 take any spare space.
     */
    private FormPanel createAccountTablePanel()
    {
        FormPanel belegeTablePanel = new FormPanel( result.getFormPanelTitle(), true );
        belegeTablePanel.add( 0, 0, groupByAccountCheckBox );
        belegeTablePanel.add( 0, 1, accountTableViewer, FormLayout.BOTH_FILL );
        belegeTablePanel.add( 0, 1, noDocumentsLabel, FormPanel.CENTER );
        belegeTablePanel.getFormLayout().addColumnToFillIfSpaceAvailable( 0 );
        belegeTablePanel.getFormLayout().addRowToFillIfSpaceAvailable( 1 );

        // Stops focusing the table from selecting a row, since any selection fires the listeners
        // that load and show details.
        accountTableViewer.setSelectFirstTraversableCellOnFocusRequest( false );
        return belegeTablePanel;
    }

    /**
     * Lays out caption and value pairs in columns 0 to 7 of row 0 and columns 0 to 5 of row 1. The
     * transaction type pair is added only when the context has that dimension; the other
     * dimensions are passed to createDimensionLabel without a null check, so they must be present.
     */
    private FormPanel createGeneralInfoPanel( IdentifiableView profitCenterView )
    {
        // general info text
        FormPanel generalInfoPanel = new FormPanel( UIText.DE( "Allgemein" ), true );
        generalInfoPanel.add( 0, 0, LNLabel.createCaption( UIText.DE( "Konto:" ) ), FormPanel.LABEL_WEST );
        generalInfoPanel.add( 1, 0, createDimensionLabel( context.getDimension( "account" ) ) );

        generalInfoPanel.add( 2, 0, LNLabel.createCaption( UIText.DE( "Datenebene:" ) ), FormPanel.LABEL_WEST );
        generalInfoPanel.add( 3, 0, createDimensionLabel( context.getDimension( "timeLevel" ) ) );

        generalInfoPanel.add( 4, 0, LNLabel.createCaption( UIText.DE( "Organisationselement:" ) ), FormPanel.LABEL_WEST );
        generalInfoPanel.add( 5, 0, createDimensionLabel( profitCenterView ) );

        generalInfoPanel.add( 6, 0, LNLabel.createCaption( UIText.DE( "Partnergesellschaft:" ) ), FormPanel.LABEL_WEST );
        generalInfoPanel.add( 7, 0, createDimensionLabel( context.getDimension( "legalEntityPartner" ) ) );

        generalInfoPanel.add( 0, 1, LNLabel.createCaption( UIText.DE( "Monat:" ) ), FormPanel.LABEL_WEST );
        generalInfoPanel.add( 1, 1, createBoldLabel( context.getBookingMonth().toData() ) );

        generalInfoPanel.add( 2, 1, LNLabel.createCaption( UIText.DE( "Bewertungsebene:" ) ), FormPanel.LABEL_WEST );
        generalInfoPanel.add( 3, 1, createDimensionLabel( context.getDimension( "valuationLevel" ) ) );

        IdentifiableView transactionTypeView = context.getDimension( "transactionType" );
        if ( transactionTypeView != null )
        {
            generalInfoPanel.add( 4, 1, LNLabel.createCaption( UIText.DE( "Bewegungsart:" ) ), FormPanel.LABEL_WEST );
            generalInfoPanel.add( 5, 1, createDimensionLabel( transactionTypeView ) );
        }

        return generalInfoPanel;
    }

    /**
     * Gives values that are not dimension views, such as the booking month, the same bold font as
     * the dimension labels.
     */
    private LNLabel createBoldLabel( @NotNull  Data text )
    {
        LNLabel label = new LNLabel( text );
        label.setFont( LookAndFeel.FONT_STANDARD_BOLD );
        return label;
    }

    /**
     * Shows the view's name data, so the view must not be null.
     */
    private LNLabel createDimensionLabel( IdentifiableView view )
    {
        LNLabel label = new LNLabel( view.getNameData() );
        label.setFont( LookAndFeel.FONT_STANDARD_BOLD );
        return label;
    }

    //helpers
    private void applyDialogConfig()
    {
        ExternalBookingDialogConfig dialogConfig = viewConfig.getExternalBookingDialogConfig();
        outerSplitPane.setVerticalDividerLocation( dialogConfig.getOuterSplitPaneVerticalDividerLocation() );
        innerSplitPane.setVerticalDividerLocation( dialogConfig.getInnerSplitPaneVerticalDividerLocation() );
        groupByAccountCheckBox.setSelected( dialogConfig.isArrangeAccordingToAccounts() );
    }

    @NotNull
    private XDialog getDialog()
    {
        return LNSwingUtilities.getXDialogAncestor( mainPanel );
    }

    /**
     * Switches the upper table between account rows and document rows and moves the selection
     * listeners to match. The account panel shows only when there is a document table and grouping
     * is on. The outer divider is then pulled up so the inner pane keeps at least its minimum
     * height: outer height 600, inner minimum 105 and divider height 5 give 490, so a divider at
     * 520 moves to 490 and one at 300 stays.
     */
    private void setArrangedByAccounts( boolean arrangedByAccounts )
    {
        boolean topVisible = result.getBelegeTable() != null && arrangedByAccounts;
        innerSplitPane.setTopComponentVisible( topVisible );

        if ( topVisible )
        {
            int availableheight = outerSplitPane.getSize().height
                - innerSplitPane.getMinimumSize().height
                - outerSplitPane.getDividerHeight();
            // Before the dialog is laid out, the outer height can be zero and the result negative;
            // the divider is then left alone.
            if (availableheight>0)
            {
                outerSplitPane.setVerticalDividerLocation( Math.min( outerSplitPane.getVerticalDividerLocation(),
                                                                     availableheight ) );
            }
        }

        if ( result.getAccountTable() != null && arrangedByAccounts )
        {
            // Only one of the two table listeners may be active at a time, because a row key means
            // an account in this mode and a booking in the other.
            accountTableViewer.removeSelectionListener( belegSelectionListener );
            accountTableViewer.addSelectionListener( accountRowSelectionListener );
            accountDetailViewer.addSelectionListener( accountDetailSelectionListener );
            accountTableViewer.clearFilterAndSorting();
            accountTableViewer.setSimpleTable( result.getAccountTable() );
            accountDetailViewer.clearFilterAndSorting();
            // The detail viewer stays empty until an account row is selected.
            accountDetailViewer.setSimpleTable( new SimpleTableReport() );
            innerSplitPane.setVisible( true );
        }
        else if ( result.getBelegeTable() != null )
        {
            // Document mode: selections in the table go straight to loadBookingDetails, and the
            // account detail viewer, whose panel is hidden here, stops listening.
            accountTableViewer.removeSelectionListener( accountRowSelectionListener );
            accountTableViewer.addSelectionListener( belegSelectionListener );
            accountDetailViewer.removeSelectionListener( accountDetailSelectionListener );
            accountTableViewer.clearFilterAndSorting();
            accountTableViewer.setSimpleTable( result.getBelegeTable() );
            innerSplitPane.setVisible( result.hasDetails() );
        }
        // Each switch starts with no selection, so no detail from a row of the other table stays
        // shown.
        accountTableViewer.clearSelection();
    }

    /**
     * Loads a booking's details through the driller when they are missing and available, then
     * redraws the booking panel; a null booking shows the select-a-row prompt.
     */
    private void loadBookingDetails( ExternalBooking externalBooking )
    {
        // load details (if not loaded yet)
        UserAbortController abortController = new UserAbortController( true );
        // The load runs as the task of the please-wait dialog, which gets the same abort
        // controller so the user can cancel it.
        Runnable thread = () ->
            {
                try
                {
                    // Each load is logged as its own sub-process under the dialog's logger, so it
                    // appears in the execution details.
                    ProcessLogger detailsLogger = processLogger.logProcess( UIText.DE( "Laden von Belegkopf und -zeilen" ) );
                    driller.loadExternalBookingDetails( detailsLogger, externalBooking, abortController );
                }
                catch ( ImportParseException e )
                {
                    // A parse error is logged and shown in a message box; the booking panel is
                    // still redrawn afterwards from whatever state the booking is in.
                    Logger.fatal( e );
                    LNOptionPane.showErrorMessage( getDialog(), UIText.DE( "Fehler beim Laden der Details" ), UIText.DE( "Beim Laden der Details ist ein Fehler aufgetreten"  ) );
                }
                catch ( UserAbortedException e )
                {
                    // do nothing
                }
            };

        // Bookings whose details are already loaded, or that offer none, skip the driller, so
        // selecting the same booking again does not reload it.
        if ( externalBooking != null && !externalBooking.isDetailsLoaded() && externalBooking.detailsAvailable() )
        {
            // shown at once, with the abort controller (the factory's 4th argument is a status text)
            new com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitBuilder().setUiContext( uiContext )
                .setMessage( UIText.DE( "Die Daten werden geladen ..." ) ).setShowDelay( 0 ).setTask( thread )
                .setUserAbortController( abortController ).buildAndShow();
        }

        // update gui
        showBookingDetails( externalBooking );
    }

    /**
     * Rebuilds the booking panel for three cases: loaded details give the header properties and
     * the line table, a booking without loaded details gives a notice, and null gives the select
     * prompt.
     */
    private void showBookingDetails( ExternalBooking externalBooking )
    {
        // A booking can be loaded without available details; it then shows its header properties
        // but no line table.
        detailsReportViewer.setVisible( externalBooking != null && externalBooking.isDetailsLoaded() && externalBooking.detailsAvailable() );
        // Both panels are emptied and refilled on every call, so old layouts and property panels
        // never pile up.
        belegPanel.removeAll();
        belegDetailsPanel.removeAll();
        if ( externalBooking != null && externalBooking.isDetailsLoaded() )
        {
            FormLayout formLayout = FormLayout.createDefault( belegPanel );
            formLayout.add( 0, 0, belegDetailsPanel, FormPanel.HORIZONTAL_FILL );
            formLayout.add( 0, 1, detailsReportViewer, FormPanel.HORIZONTAL_FILL );
            formLayout.addColumnToFillIfSpaceAvailable( 0 );
            // Lets column 0 shrink down to 0 when the dialog is narrower than the details.
            formLayout.setColumnToCrunchIfNecessary( 0, 0 );

            belegPanel.setTitle( externalBooking.getFormPanelTitle() );
            detailsReportViewer.setSimpleTable( externalBooking.getTable() );

            // When rows were hidden for lack of permission, a red notice goes below the line
            // table, and the table may shrink to 10 so the notice stays in view.
            if (externalBooking.isPermissionMissing())
            {
                UIText insuffientMessage = UIText.DE("Es wurden einzelne Belegzeilen ausgeblendet, für die Sie keine Berechtigung haben.");
                LNLabel label = new LNLabel(insuffientMessage);
                label.setForeground(LookAndFeel.COLOR_FOREGROUND_RED);
                label.setFont(LookAndFeel.FONT_STANDARD_BOLD);
                InnerFormPanel buttonPanel = new InnerFormPanel();
                HorizontalFormFlowLayout buttonLayout = HorizontalFormFlowLayout.createEmbeddedDefault( buttonPanel );
                buttonLayout.addFillableColumn(label, FormAlignment.CENTER);
                formLayout.add(0, 2, buttonPanel, FormLayout.HORIZONTAL_FILL);
                formLayout.setRowToCrunchIfNecessary(detailsReportViewer, 10);
            }

            // show view properties
            ExternalBooking.Property[] viewProperties = externalBooking.getViewProperties();
            ToolBarLayout toolbarLayout = new ToolBarLayout( belegDetailsPanel );
            toolbarLayout.setHGapBetweenToolBarComponents( FormGap.DEFAULT_GAP );
            for ( ExternalBooking.Property viewProperty : viewProperties )
            {
                InnerFormPanel panel = new InnerFormPanel();
                FormLayout layout = FormLayout.createEmbeddedDefault( panel );
                LNLabel propLabel = viewProperty.createLabel();
                JComponent component = viewProperty.createGUI( processLogger );
                // A property whose GUI is null is skipped, and its label is dropped with it.
                if ( component != null )
                {
                    layout.add( 0, 0, propLabel, FormLayout.LABEL_WEST );
                    layout.add( 1, 0, component );
                    toolbarLayout.addToolBarComponent( panel );
                }
            }
        }
        else if ( externalBooking != null )
        {
            VerticalFormFlowLayout formLayout = VerticalFormFlowLayout.createDefault( belegPanel );
            formLayout.addFillableRow( noBelegInfoLabel, 1.0, FormLayout.CENTER );
        }
        else
        {
            VerticalFormFlowLayout formLayout = VerticalFormFlowLayout.createDefault( belegPanel );
            formLayout.addFillableRow( selectAccountRowLabel, 1.0, FormLayout.CENTER );
        }

        // Needed after removing and adding children, so the changed panels are laid out again and
        // painted.
        belegDetailsPanel.revalidate();
        belegDetailsPanel.repaint();
        belegPanel.revalidate();
        belegPanel.repaint();
    }

    /**
     * Shows the entries of an account row; null resets both the account panel and the booking
     * panel to their prompts. For a row, the detail report comes from the result, and
     * loadBookingDetails(null) resets the booking panel, so no booking from a previously selected
     * account stays shown.
     */
    private void showAccountDetails( Object accountRow )
    {
        accountDetailViewer.setVisible( accountRow != null );
        detailsReportViewer.setVisible( accountRow != null );
        accountPanel.removeAll();
        if ( accountRow == null )
        {
            VerticalFormFlowLayout formLayout = VerticalFormFlowLayout.createDefault( accountPanel );
            formLayout.addFillableRow( selectAccountLabel, 1.0, FormLayout.CENTER );
            belegPanel.removeAll();
            VerticalFormFlowLayout belegLayout = VerticalFormFlowLayout.createDefault( belegPanel );
            belegLayout.addFillableRow( selectAccountRowLabel, 1.0, FormLayout.CENTER );
        }
        else
        {
            FormLayout formLayout = FormLayout.createDefault( accountPanel );
            formLayout.add( 0, 0, accountDetailViewer, FormPanel.HORIZONTAL_FILL );
            formLayout.addColumnToFillIfSpaceAvailable( 0 );
            formLayout.setColumnToCrunchIfNecessary( 0, 0 );

            accountDetailViewer.setSimpleTable( result.createDetailReportForAccount( accountRow ) );
            loadBookingDetails( null );
        }

        accountPanel.revalidate();
        accountPanel.repaint();
        belegPanel.revalidate();
        belegPanel.repaint();
    }


    // inner classes
    private class BookingRowSelectionListener implements LNTableSelectionListener
    {

        /**
         * The viewer whose row indices the events refer to; its row keys identify bookings in the
         * result.
         */
        private final SimpleTableReportViewer viewer;

        // construction & destruction
        private BookingRowSelectionListener( SimpleTableReportViewer viewer )
        {
            this.viewer = viewer;
        }

        @Override
        public void selectionWillChange( LNTableSelectionEvent e ) throws SelectionVetoException
        {
            // nothing
        }

        @Override
        public void selectionChanged( LNTableSelectionEvent e )
        {
            // get external booking
            ExternalBooking externalBooking;
            // No selection, or no focused cell, counts as unselecting and passes null, which
            // brings back the prompt.
            if ( e.getNewSelection() != null && e.getNewSelection().getFocusedCell() != null )
            {
                externalBooking = result.getExternalBooking( viewer.getRowKey( e.getNewSelection().getFocusedCell().getRow() ) );
            }
            else
            {
                // unselect
                externalBooking = null;
            }
            loadBookingDetails( externalBooking );
        }
    }

    /**
     * Acts only when the focused row changes: moving within row 3 to another column does nothing,
     * while moving to row 4, or selecting a first row, shows that account's entries. Clearing the
     * selection leaves the shown account in place.
     */
    private class AccountRowSelectionListener implements LNTableSelectionListener
    {

        @Override
        public void selectionWillChange( LNTableSelectionEvent e ) throws SelectionVetoException
        {
            // nothing
        }

        @Override
        public void selectionChanged( LNTableSelectionEvent e )
        {
            if ( e.getNewSelection().getFocusedCell() != null )
            {
                // -1 stands for no previously focused row, so any new row index differs from it.
                int oldRow = -1;
                if ( e.getOldSelection().getFocusedCell() != null )
                {
                    oldRow = e.getOldSelection().getFocusedCell().getRow();
                }
                int newRow = e.getNewSelection().getFocusedCell().getRow();
                if ( oldRow != newRow )
                {
                    Object rowKey = accountTableViewer.getRowKey( e.getNewSelection().getFocusedCell().getRow() );
                    showAccountDetails( rowKey );
                }
            }
        }
    }

    /**
     * Applies a check box change. Grouping takes effect only when some account has several
     * entries, and both detail panels are reset because the old selection no longer belongs to the
     * table now shown.
     */
    private class ArrangeAccountsItemListener implements ItemListener
    {

        @Override
        public void itemStateChanged( ItemEvent e )
        {
            boolean checked = e.getStateChange() == ItemEvent.SELECTED;
            setArrangedByAccounts( checked && result.hasAccountsWithMultipleEntries() );
            showBookingDetails( null );
            showAccountDetails( null );
        }
    }
}
