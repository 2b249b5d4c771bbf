/*
 * Builds the messages for creating and returning transaction categories. Create parses a
 * single-row request whose two fields are both required, checking its columns and row count in the
 * constructor. Each Create getter throws mandatoryDataMissing when its field comes back null. Read
 * writes categories as rows of a single URI column.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories._message;

import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Bool;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _TransactionCategoryRQLManager {
  public static class Create
    implements Request
  {
    /**
     * Both fields use true as the third argument, and their getters reject null, so a usable
     * request supplies both.
     */
    private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
    private static final DataField<Bool> createTwoTransactionTypeGroupsField = DataField.valueOf("createTwoTransactionTypeGroups", Bool.TYPE, true);
    private final RequestReader requestReader;

    /**
     * Because columns and the single row are checked here, the getters only ever read from a
     * request that has passed these checks.
     */
    public Create(RequestReader requestReader)
      throws ResourceException
    {
      this.requestReader = requestReader;

      List<Field> columns = new LinkedList();
      addColumns(columns);

      this.requestReader.checkColumns(columns.toArray(new Field[columns.size()]));

      this.requestReader.checkSingleRow();
    }

    public NameAndAttributes getNameAndAttributes()
      throws ResourceException
    {
      NameAndAttributes defaultValue = null;
      // Reading with a null fallback sends a missing value to the explicit check, so it fails as
      // mandatoryDataMissing instead of being returned as null.
      NameAndAttributes result = (NameAndAttributes)this.requestReader.getData(nameAndAttributesField, defaultValue);
      try
      {
        if (result == null)
        {
          throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
        }
 
      }
      catch (ResourceException ex)
      {
        throw passException(ex);
      }
      return result;
    }

    /**
     * Boxed variant of the flag; iscreateTwoTransactionTypeGroups runs the same null check and
     * then unboxes with booleanValue, so neither method returns or dereferences null.
     */
    public Bool getCreateTwoTransactionTypeGroups()
      throws ResourceException
    {
      Bool defaultValue = null;
      Bool result = (Bool)this.requestReader.getData(createTwoTransactionTypeGroupsField, defaultValue);
      try
      {
        if (result == null)
        {
          throw ContractViolationException.mandatoryDataMissing(createTwoTransactionTypeGroupsField);
        }
 
      }
      catch (ResourceException ex)
      {
        throw passException(ex);
      }
      return result;
    }

    public boolean iscreateTwoTransactionTypeGroups()
      throws ResourceException
    {
      Bool defaultValue = null;
      Bool result = (Bool)this.requestReader.getData(createTwoTransactionTypeGroupsField, defaultValue);
      try
      {
        if (result == null)
        {
          throw ContractViolationException.mandatoryDataMissing(createTwoTransactionTypeGroupsField);
        }
 
      }
      catch (ResourceException ex)
      {
        throw passException(ex);
      }
      return result.booleanValue();
    }

    public boolean isReaderContentEmpty()
    {
      return this.requestReader.isReaderContentEmpty();
    }

    private static void addColumns(List<Field> columns)
    {
      columns.add(nameAndAttributesField);
      columns.add(createTwoTransactionTypeGroupsField);
    }

    private static ResourceException passException(ResourceException toPass)
    {
      return toPass;
    }
  }

  /**
   * Writes one URI per category, with the URI_COLUMN constant as its only column.
   */
  public static class Read
    implements Response
  {
    private static final DataField<URIPath> uriField = URI_COLUMN;
    private final ResponseWriter responseWriter;

    public Read(ResponseWriter responseWriter)
    {
      this.responseWriter = responseWriter;

      this.responseWriter.setColumns(new Field[] { uriField });
    }

    /**
     * Null is written as URIPath.NIL; call write afterwards to emit the row.
     */
    public void setTransactionCategoryRQLCapable(@Nullable TransactionCategoryRQLCapable transactionCategory) {
      this.responseWriter.setData(uriField, transactionCategory == null ? URIPath.NIL : transactionCategory.getPath());
    }

    /**
     * Writes the current row and always passes true as the flag, whether or not more categories
     * follow.
     */
    public void write() {
      this.responseWriter.write(true);
    }

    public void fillRowData()
    {
    }
  }
}
