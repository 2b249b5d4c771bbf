/*
 * Lets the user pick a date range, loads the permission changes of one user or group in that range
 * from UserPermissionChangeServlet, and shows them as a table report; from there the full
 * permissions as they stood at a selected change can be opened. The holder comes from a
 * CurrentPermissionHolderAdapter and is cached in permissionHolder, and refresh clears the results
 * when the adapter reports a different one. The toggle link always runs onRefresh, which checks
 * the range and loads the report behind a please-wait indicator. Selecting a row updates the view
 * link's tooltip, and the view link reads a snapshot at the time held in that row's first column.
 */
package com.calnolio.summa.client.sections.user.permissions.eventsource;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.lisa.widgets.field.DayField;
import com.calnolio.lisa.widgets.field.datafield.DataField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.user.UserPermissionChangeServlet;
import com.calnolio.user.shared.datamodel.PermissionStoreSnapshot;

import java.awt.event.ActionListener;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import ln.base_data.InvalidDataException;
import ln.base_data.constraints.MinMaxDataConstraint;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.time.interval.UTC_Interval;
import ln.base_data.time.period.Months;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.TimeOfDay;
import ln.base_data.time.point.UTC;
import ln.base_util.EqualsAndHashCodeUtil;
import ln.base_util.ThrowableUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Panel that reads and shows the changes done to permissions.
 * <p>
 * It is possible to select the desired time range. After the results are shown the user is able to
 * seek the permissions at a specific point in time.
 * <p>{@link PermissionChangesDialogCreator}
 */
public class PermissionChangesPanel extends InnerFormPanel implements Usable
{
  /**
   * Builds the report headline by putting the holder's name in place of the %1 placeholder; the
   * matching function for user groups follows.
   */
  public static final Function<NameData, UIText> USER_HEADLINE_FUNCTION = name ->
    UIText.textDE("Diese Änderungen an den Berechtigungen wurden für den Benutzer '%1' durchgeführt.").param("%1", name).build();

  public static final Function<NameData, UIText> USER_GROUP_HEADLINE_FUNCTION = name ->
    UIText.textDE("Diese Änderungen an den Berechtigungen wurden für die Benutzergruppe '%1' durchgeführt.").param("%1", name).build();

  private static final UIText refreshButtonText = UIText.DE("Aktualisieren");
  private static final UIText showButtonText = UIText.DE("Anzeigen");

  private final UIContext context;
  private final CurrentPermissionHolderAdapter permissionHolderAdapter;
  private final Function<NameData, UIText> headlineFunction;

  /**
   * Starts with showButtonText and switches to refreshButtonText once results are visible, but
   * both labels run the same onRefresh.
   */
  private final LNHyperlink toggleLink = new LNHyperlink(showButtonText);
  private final LNHyperlink viewPermissionsLink = new LNHyperlink(UIText.DE("Berechtigungen anzeigen"));
  private final LNLabel statusLabel = new LNLabel(Text.NIL);
  private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();
  private final DataField fromDateField;
  private final DataField toDateField;
  private final ActionListener refreshListener = e -> onRefresh();
  private final ActionListener viewPermissionsListener = e -> onViewPermissions();
  private final LNTableSelectionListener selectionListener = new ReportSelectionListener();

  /**
   * Taken from the adapter at construction and replaced only by refresh; when it is null,
   * onRefresh returns without loading anything.
   */
  private IdentifiableView permissionHolder;

  public PermissionChangesPanel(@NotNull UIContext pContext,
                                @NotNull CurrentPermissionHolderAdapter pPermissionHolderAdapter,
                                @NotNull Function<NameData, UIText> pHeadlineFunction)
  {
    context = pContext;
    permissionHolderAdapter = pPermissionHolderAdapter;
    headlineFunction = pHeadlineFunction;
    // Both date fields share a type bounded by DayField.FIRST and Date.today(); today is evaluated
    // once here, so the upper bound is the day the panel was built.
    UserDefinedDataType dateType = UserDefinedDataType.valueOf(Date.TYPE,
                                                               new MinMaxDataConstraint(DayField.FIRST, true,
                                                                                        Date.today(), true));
      fromDateField = new DataField(pContext, dateType);
      toDateField = new DataField(pContext, dateType);
    buildLayout();
    permissionHolder = pPermissionHolderAdapter.getCurrentPermissionHolder();
  }

  public void refresh()
  {
    IdentifiableView currentPermissionHolder = permissionHolderAdapter.getCurrentPermissionHolder();
    // Only a different holder clears the table and hides the results, so calling refresh with the
    // same holder keeps the loaded report on screen.
    if (!EqualsAndHashCodeUtil.equals(currentPermissionHolder, permissionHolder))
    {
      reportViewer.setSimpleTable(SimpleTableReport.EMPTY);
      setResultsVisible(false);
      permissionHolder = currentPermissionHolder;
    }
  }

  private void setResultsVisible(boolean pVisible)
  {
    if (pVisible)
    {
      reportViewer.setVisible(true);
      toggleLink.setText(refreshButtonText);
      // The tooltip is recomputed against the selection of the table that has just been shown.
      updateViewPermissionsTooltip();
    }
    else
    {
      reportViewer.setVisible(false);
      toggleLink.setText(showButtonText);
    }
  }

  @Override
  public void setUsable(boolean pEnabled)
  {
    // do not support disabling gui - always enabled.
  }

  @Override
  public boolean isUsable()
  {
    return true;
  }

  private void buildLayout()
  {
    FormLayout formLayout = FormLayout.createDefault(this);
    InnerFormPanel filterPanel = new InnerFormPanel();
    HorizontalFormFlowLayout filterLayout = HorizontalFormFlowLayout.createEmbeddedDefault(filterPanel);

    // The range defaults to the six months up to and including today.
    fromDateField.setData(Date.today().addMonths(Months.valueOf(-6)));
    toDateField.setData(Date.today());

    filterLayout.addColumn(new LNLabel(UIText.DE("Von")));
    filterLayout.addColumn(fromDateField);
    filterLayout.addColumn(new LNLabel(UIText.DE("bis")));
    filterLayout.addColumn(toDateField);
    filterLayout.addColumn(statusLabel);
    filterLayout.addColumn(toggleLink);
    filterLayout.addColumn(viewPermissionsLink);

    formLayout.add(0, 0, filterPanel, FormLayout.HORIZONTAL_FILL);
    formLayout.add(0, 1, reportViewer);
    toggleLink.addActionListener(refreshListener);
    viewPermissionsLink.addActionListener(viewPermissionsListener);
    reportViewer.addSelectionListener(selectionListener);
    // Results stay hidden until the first successful load in loadReport.
    reportViewer.setVisible(false);
  }


  private void onRefresh()
  {
    try
    {
      if (permissionHolder == null)
      {
        return;
      }
      // Commits pending edits in the date fields, so that values typed but not yet committed are
      // the ones read below.
      LNSwingUtilities.commitChanges(this);

      // Captured once, so the end time and the check below use the same instant; with the to date
      // set to today, endTime.equals(now) then holds.
      UTC now = UTC.now();
      UTC startTime = DateTime.valueOf((Date) fromDateField.getData(), TimeOfDay.ZERO).toUTC();
      // When the end date is today, the end is the current instant, because the last moment of
      // today lies in the future and would fail the check below; any earlier end date uses its
      // last time of day.
      UTC endTime = toDateField.getData().equals(Date.today())
                    ? now
                    : DateTime.valueOf((Date) toDateField.getData(), TimeOfDay.LAST).toUTC();

      // The range is accepted only if it ends strictly after it starts and not after now. For
      // example, from and to both set to today give midnight today to now, which is accepted; a
      // from date later than the to date gives a start after the end and shows the error.
      if (endTime.isAfter(startTime) && (endTime.equals(now) | endTime.isBefore(now)))
      {
        UTC_Interval interval = UTC_Interval.tryValueOf(startTime, endTime);
        PleaseWaitFactory.showIfNecessary(context,
                                          UIText.DE("Berechtigungen werden abgerufen..."),
                                          () -> loadReport(interval),
                                          null);
      }
      else
      {
        LNOptionPane.showErrorMessage(this, UIText.DE("Zeitraum fehlerhaft"),
                                      UITextBlock.DE("Bitte überprüfen Sie den angegebenen Zeitraum.\n" +
                                                     "Das Startdatum muss vor dem Enddatum des " +
                                                     "Zeitraums liegen und das Enddatum darf nicht in der Zukunft liegen."));
      }
    }
    catch (IllegalArgumentException pE)
    {
      // Invalid field data (e.g. a date that can't be read) becomes an illegal state here.
      throw new IllegalStateException(pE);
    }
  }

  private void loadReport(UTC_Interval pInterval)
  {
    // Stays null when the server call fails, so after the error has been shown the results are
    // hidden below.
    SimpleTableReport report = null;
    try
    {
      UserPermissionChangeServlet servlet = ServletAccess.get(UserPermissionChangeServlet.class);
      report = servlet.readPermissionChangesForPermissionHolder(permissionHolder.getObjectID(), pInterval);
    }
    catch (ServerAccessException e)
    {
      ServerAccessUIUtil.showErrorMessage(context, e);
    }
    if (report != null)
    {
      // On success the headline is set from the holder's name, the table is replaced and shown,
      // and only then is the adapter notified so that an enclosing dialog can resize.
      report.setHeadLine(headlineFunction.apply(permissionHolder.getNameData()));
      reportViewer.setSimpleTable(report);
      setResultsVisible(true);
      permissionHolderAdapter.updateValuesCalled();
    }
    else
    {
      setResultsVisible(false);
    }
  }

  private void onViewPermissions()
  {
    LNTableSelection tableSelection = reportViewer.getSelection();
    // Without a usable selection only an explanatory message is shown, and no server call is made.
    if (hasSelectedRow(tableSelection))
    {
      UTC selectedTime = getSelectedTime(tableSelection);
      try
      {
        // The snapshot is read at the exact time stored in the selected row, behind a please-wait
        // indicator; a failure arrives as an ExecutionException and is shown below together with
        // its cause.
        PermissionStoreSnapshot permissionStoreSnapshot = PleaseWaitFactory.showIfNecessary(context,
                                                                          UIText.DE("Berechtigungen werden abgerufen..."),
                                                                          () -> ServletAccess.get(UserPermissionChangeServlet.class)
                                                                          .readPermissionsForPermissionHolderAt(permissionHolder.getObjectID(),
                                                                                                                selectedTime));
        ViewPermissionsDialogCreator.showDialog(this, context, permissionStoreSnapshot, permissionHolder, selectedTime);
      }
      catch (ExecutionException pE)
      {
        LNExceptionDialogCreator.newDialog(context)
                                .withTitle(UIText.DE("Berechtigungen anzeigen"))
                                .withMessage(LNException.getMessageDataFrom(pE))
                                .withThrowable(ThrowableUtil.getCause(pE))
                                .show();
      }
    }
    else
    {
      LNOptionPane.showInformationMessage(context.getXWindow(), UIText.DE("Berechtigungen anzeigen"),
                                          UIText.DE("Wählen Sie eine Zeile in der Tabelle 'Änderungen an den Berechtigungen'"
                                                    + " und klicken Sie auf 'Berechtigungen anzeigen', um die Berechtigungen zum Zeitpunkt der Änderung anzuzeigen."));
    }
  }

  private void updateViewPermissionsTooltip()
  {
    LNTableSelection tableSelection = reportViewer.getSelection();
    if (hasSelectedRow(tableSelection))
    {
      UTC selectedTime = getSelectedTime(tableSelection);
      viewPermissionsLink.setToolTipText(UIText.textDE("Anzeige der Berechtigungen zum Zeitpunkt '%1'")
                                               .param("%1", selectedTime.toLocalDateTime())
                                               .build());
    }
    else
    {
      viewPermissionsLink.setToolTipText(Text.NIL);
    }
  }

  private boolean hasSelectedRow(@Nullable LNTableSelection pTableSelection)
  {
    // A table with at most one column counts as having no selection, as does a null selection or
    // one with nothing selected; this guards getSelectedTime, which reads column 0.
    return reportViewer.getTableModel().getColumnCount() > 1
           && pTableSelection != null
           && pTableSelection.isSelected();
  }

  private @NotNull UTC getSelectedTime(LNTableSelection pTableSelection)
  {
    LNTableCell focusedCell = pTableSelection.getFocusedCell();
    // The focused cell's row takes precedence over the first selected row, so with several rows
    // selected the focused one decides the time.
    int row = focusedCell != null ? focusedCell.getRow()
                                  : pTableSelection.getFirstSelectedRow();
    Object dataItem = reportViewer.getTableModel().getDataItem(row, 0);
    // Column 0 must hold UTC values; the assert checks this only when assertions are enabled, and
    // otherwise a wrong type fails at the cast.
    assert dataItem instanceof UTC : "First column is not an UTC.";
    return (UTC) dataItem;
  }

  /**
   * The panel reads the holder once at construction and again on every refresh call.
   */
  public interface CurrentPermissionHolderAdapter
  {
    /** Returns the current permission holder. */
    IdentifiableView getCurrentPermissionHolder();

    /** Called after the panel has loaded new values, e.g. so that an enclosing dialog can adjust its size.
     * @see PermissionChangesDialogCreator*/
    default void updateValuesCalled(){}
  }

  /**
   * Vetoes no selection change, and after each change refreshes the view link's tooltip so that it
   * names the time of the newly selected row.
   */
  private class ReportSelectionListener implements LNTableSelectionListener
  {
    public void selectionWillChange(LNTableSelectionEvent e) throws SelectionVetoException
    {
    }

    public void selectionChanged(LNTableSelectionEvent e)
    {
      updateViewPermissionsTooltip();
    }
  }
}
