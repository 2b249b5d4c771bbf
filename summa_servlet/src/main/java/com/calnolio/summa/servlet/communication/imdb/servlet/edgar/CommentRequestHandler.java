/*
 * Handles comment functions in two steps. createRequest turns each parsed request into an
 * EdgarCommentRequest from the key data supplied by the base handler. executeRequests then loads
 * the tooltips for every collected comment request. The handler declares the COMMENT token as its
 * function and does not accept numeric parameters.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.Token;
import com.calnolio.summa.shared.SummaTokens;

import ln.base_data.time.point.Date;

import calnolio.service.excel.ExcelException;

import org.jetbrains.annotations.NotNull;

/**
 * Verarbeitet Kommentar-Requests/Funktionen.
 */
public class CommentRequestHandler extends AbstractEdgarRequestHandler {

  
  /**
   * Konstruktor.
   * 
   * @param controller Das Controller-Objekt
   */
  public CommentRequestHandler(EdgarController controller) {
    super(controller);
  }

  
  @Override
  protected Token getRequestToken() {
    return SummaTokens.Functions.COMMENT;
  }
  
  
  @Override
  protected boolean isNumericParameterSupported() {
    return false;      
  }


  @Override
  protected EdgarRequest createRequest( AbstractEdgarRequestHandler.KeyParameter parameter, String accountNamespace, String timeLevelKey,
                                        String valuationLevelKey, String organisationElementKey, String valueHolderName,
                                        String transactionTypeKey, byte periodType, @NotNull Date startDate, @NotNull Date endDate,
                                        long displayCurrencyOid, long transactionCurrencyOid, long legalEntityPartnerOid,
                                        long yearToDateOID )
      throws ImportParseException {
    // The position type is derived from the account namespace, and the parameter's no-error flag
    // decides whether this request ignores errors.
    return new EdgarCommentRequest( getPositionType(accountNamespace), accountNamespace, timeLevelKey, valuationLevelKey,
                                    organisationElementKey, valueHolderName, transactionTypeKey, periodType, startDate, endDate,
                                    displayCurrencyOid, transactionCurrencyOid, legalEntityPartnerOid, parameter.isNoError() );
    
  }


  @Override
  protected void executeRequests() {
    for(EdgarCommentRequest request: getEdgarRequests(EdgarCommentRequest.class)) {
      // Tooltips separat nachladen
      try {
        // A failed tooltip load only sets the error message on that one request, so the loop goes
        // on with the rest.
        request.loadToolTip(this.getEdgarContext());
      }
      catch(ExcelException ex) {
        request.setErrorMessage(ex.getMessageData());
      }
    }
  }
}
