/*
 * Imports planning bookings from Excel sheets into business events within one write access on the
 * model. Both entry points report failures instead of throwing: the sheet-list method returns null
 * or an error text, and executeServlet, which first turns the request string into sheet
 * containers, returns a one-cell HTML table with "OK" or the message. importBookings parses every
 * sheet into containers before importing any, and executeAccess turns access failures into
 * ImportParseException. For each container BusinessEventImporter updates the single planning event
 * of the same name and transaction currency in the journal, or creates one.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.sarah.server.communication.framework.servlet.AbstractPlainServlet;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.modelaccess.SarahWriteAccess;
import com.calnolio.sarah.server.session.DatabaseUserSession;
import com.calnolio.sarah.servlet.web.excel.ExcelServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.excel.ExcelBESheetContainer;
import com.calnolio.sarah.shared.web.ExcelHTMLContent;
import com.calnolio.sarah.shared.web.HTTPContent;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator.DefaultBusinessEventGenerator;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.excel.converter.ExcelBESheetParser;
import com.calnolio.summa.database.model.excel.converter.ExcelContainer;
import com.calnolio.summa.database.model.excel.converter.ExcelContainerConverter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.communication.servlet.plain.EdgarSubmitBookingsServlet;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_log.Logger;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;
import ln.imdb.string.ModelKey;
import ln.imdb.txn.WriteTransaction;

import calnolio.service.excel.ExcelUtil;

import org.jetbrains.annotations.Nullable;

public class EdgarSubmitBookingsServletImpl extends AbstractPlainServlet implements ExcelServlet, EdgarSubmitBookingsServlet {

  @Nullable
  @Override
  public String executeExcelPlanningBEsFromSheets(List<ExcelBESheetContainer> bookingSheets) throws ServerAccessException {
    // Stays null on success; the session cast is inside the try, so a failure there is reported as
    // a runtime exception text.
    String errorMessage = null;
    try {
      DatabaseUserSession session = (DatabaseUserSession) super.getSession();
      importBookings(bookingSheets, session.getModelKey(), session.getSessionUser().getAnonymousUser());
    } catch (ImportParseException e) {
      errorMessage = DisplayDataFormatContextManager.toDisplayString(e.getMessageData());
    } catch (RuntimeException | DatabaseException e) {
      // Unexpected failures are logged and reported as the exception's class name, a colon and its
      // message.
      Logger.fatal(e);
      errorMessage = e.getClass().getName() + ": " + e.getMessage();
    }
    return errorMessage;
  }

  @Override
  public HTTPContent executeServlet(String requestString) {
    DatabaseUserSession session = (DatabaseUserSession) super.getSession();
    // Uses the session's model key and its anonymous user; errors are reported by the other
    // overload, not thrown.
    return executeServlet(session.getModelKey(), requestString,
        session.getSessionUser().getAnonymousUser());
  }

  @Override
  public HTTPContent executeServlet(ModelKey modelKey, String requestString, String user) {
    Data responseData;
    try {
      List<ExcelBESheetContainer> excelSheets = ExcelBESheetContainer.createExcelSheetContainers(requestString);
      importBookings(excelSheets, modelKey, user);
      responseData = UIText.DE("OK");
    } catch (ImportParseException | DatabaseException e) {
      // Expected failures return their message data without logging; in every case the response
      // holds exactly one cell.
      responseData = e.getMessageData();
    } catch (RuntimeException e) {
      Logger.fatal(e);
      responseData = TextBlock.safeValueOf(e.getClass().getName() + ": " + e.getMessage());
    }

    ExcelHTMLContent response = new ExcelHTMLContent("EdgarResponse");
    response.addTableData(DisplayDataFormatContextManager.toDisplayString(responseData));
    return HTTPContent.createTextHTMLContent(response.createHTMLText());
  }

  private void importBookings(final List<ExcelBESheetContainer> excelSheets, final ModelKey modelKey, final String user)
      throws ImportParseException, DatabaseException {
    // Names the access after the runtime class, so a subclass shows its own name.
    String accessName = getClass().getSimpleName() + ".createExcelPlanningBEs";
    executeAccess(modelKey, new SarahWriteAccess(user, accessName,
        WriteTransaction.ExecutionPriority.NORMAL) {
      @Override
      public void execute() throws Exception {
        // All sheets are parsed before the first import, so a parse error in any sheet stops the
        // access before it stores or updates any event.
        List<ExcelContainer> containers = new ArrayList<>();
        for (ExcelBESheetContainer container : excelSheets) {
          ExcelBESheetParser parser = new ExcelBESheetParser(container, modelKey);
          containers.addAll(parser.createExcelContainers());
        }

        BusinessEventImporter importer = new BusinessEventImporter();
        // Containers are imported in sheet order; the first exception ends the loop and leaves the
        // access.
        for (ExcelContainer container : containers) {
          importer.importContainer(container);
        }
      }
    });
  }

  private void executeAccess(ModelKey modelKey, DatabaseAccess access) throws DatabaseException, ImportParseException {
    try {
      IMDBManager.instance().getBaseIMDB(modelKey).getDatabaseAccessExecutor().execute(access);
    } catch (DatabaseAccessException e) {
      // Unwraps the exception thrown inside the access: an ImportParseException passes unchanged
      // and an IllegalUserActionException, such as the closed-level error, becomes one with the
      // same message.
      if (e.getTargetException() instanceof ImportParseException) {
        throw (ImportParseException) e.getTargetException();
      } else if (e.getTargetException() instanceof IllegalUserActionException) {
        throw new ImportParseException(((IllegalUserActionException) e.getTargetException()).getMessageData());
      } else {
        // Falls back to the access exception itself for the message text when there is no target
        // exception.
        Throwable targetException = e.getTargetException() != null ? e.getTargetException() : e;
        UITextBlock message = UITextBlock
            .textDE("Fehler beim Umwandeln des Excel-Sheets: %1")
            .param("%1", LNException.getMessageDataFrom(targetException))
            .build();
        Logger.fatal(message, e.getTargetException());
        throw new ImportParseException(message, e.getTargetException());
      }
    } catch (TimeoutException e) {
      // A timeout is reported as a busy-server message asking to retry later.
      throw new ImportParseException(UIText.DE("Der Server führt zurzeit eine längere Aktion durch. Bitte versuchen Sie es später noch einmal!"));
    }
  }

  private static final class BusinessEventImporter {

    private void importContainer(ExcelContainer container) throws ImportParseException {
      // Converts the container, then resolves its time level and financial area by object ID; the
      // journal of that pair holds the events searched.
      DefaultBusinessEventGenerator generator = ExcelContainerConverter.convertToDefaultBEGenerator(container);

      TimeLevel level = IdentifiableManager.current().getIdentifiableThrowRuntimeException(generator.getTimeLevel().getObjectID());
      FinancialArea area = IdentifiableManager.current().getIdentifiableThrowRuntimeException(generator
          .getFinancialAreaIdentifiable().getObjectID());
      Journal journal = level.getJournal(area);

      // Checked before any event is looked up or changed, so nothing is written for a closed
      // level.
      if (level.isClosed()) {
        throw new IllegalUserActionException(UIText.textDE("Die Buchung kann nicht durchgeführt werden, da die Datenebene '%1' geschlossen ist!")
            .param("%1", level.getName()).build());
      }

      DefaultBusinessEvent be;
      try {
        // No match creates and stores a new planning event, one match is updated from the
        // generator, and the description is replaced in both cases.
        be = findExistingEvent(journal, generator.getName(), generator.getTransactionCurrency());

        if (be == null) {
          // create new business event
          be = new DefaultBusinessEvent(level, area, DefaultBEType.EXCEL_PLANNNING);
          be.store(generator);
        } else {
          be.update(generator);
        }

        MediaDocument descr = MediaDocument.fromString(ExcelContainerConverter.getDescription(container), false);
        be.setDescriptionMediaDocument(descr);
      } catch (NameNotUniqueException e) {
        throw new ImportParseException(UIText.textDE(
            "Buchungen ab %1: In dem Buchungskreis %2 (Datenebene: %3) existieren mehrere Buchungen mit dem Namen '%4'!")
            .param("%1", Text.safeValueOf(ExcelUtil.getRowName(container.getExcelSheetName(), container.getExcelStartRow())))
            .param("%2", area.getNameData())
            .param("%3", level.getNameData())
            .param("%4", generator.getName()).build(), e);
      }
    }

    private DefaultBusinessEvent findExistingEvent(Journal journal, final Name name, final TransactionCurrency currency)
        throws NameNotUniqueException {
      // A match needs the planning type, the same global name and the same currency object ID; one
      // match is returned, none gives null, and a second match throws at once.
      DefaultBusinessEvent result = null;
      for (Iterator<DefaultBusinessEvent> beIter = journal.getBusinessEvents(DefaultBusinessEvent.class); beIter.hasNext();) {
        DefaultBusinessEvent next = beIter.next();
        if (next.getDefaultBEType() == DefaultBEType.EXCEL_PLANNNING
            && Util.equals(next.getNameData().getGlobalName(), name)
            && next.getTransactionCurrency().getObjectID() == currency.getObjectID()) {

          if (result == null) {
            result = next;
          } else {
            throw new NameNotUniqueException();
          }
        }
      }
      return result;
    }
  }

}
