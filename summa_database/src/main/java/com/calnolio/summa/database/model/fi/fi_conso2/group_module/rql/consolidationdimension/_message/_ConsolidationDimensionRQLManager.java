package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;

/**
 * Create message for a consolidation dimension. It allows only the columns in addFields and
 * exactly one row.
 */
public abstract class _ConsolidationDimensionRQLManager {
  /**
   * Create request of a consolidation dimension.
   */
  static public class Create implements Request {
    private static final DataField<NameAndAttributes> nameAndAttributesField = 
      DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
    private static final DataField<URIPath> parentField =
      DataField.valueOf("parent", URIPath.TYPE, true);

    private final RequestReader reader;

    /**
     * Creates a new Create instance and sets the allowed columns
     *
     * @param reader A RequestReader object.
     * @throws ResourceException If other column than the ones allowed
     *  or more than one row were found in the request
     */
    public Create(RequestReader reader) throws ResourceException {
      this.reader = reader;
      List<Field> fields = new LinkedList<Field>();
      addFields(fields);
      // Fails on any column outside addFields, then on a request with more than one row.
      this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
      this.reader.checkSingleRow();
    }

    /**
     * Gets <code>NameAndAttributes</code> object from the request.
     * @return the <code>NameAndAttributes</code> object.
     * @throws ResourceException If no <code>NameAndAttributes</code> was
     *  loaded from the request.
     */
    public NameAndAttributes getNameAndAttributes() throws ResourceException {
      // A null default lets a missing value be reported as a contract violation instead of being
      // returned.
      NameAndAttributes value = this.reader.getData(nameAndAttributesField, null);
      if (value == null) {
        throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
      }
      return value;
    }
    
    /**
     * Gets parent from the request
     * @return the parent <code>RQLHierarchyElement</code> object.
     */
    public RQLHierarchyElement getParent() throws ResourceException {
      // The parent path is resolved to a resource and cast to RQLHierarchyElement.
      URIPath uriPath = this.reader.getData(parentField, null);
      return (RQLHierarchyElement) ResourceUtil.loadResource(RQLHierarchyElement.class, uriPath);
    }
    
    /**
     * Checks if the request does contain any data.
     * @return <code>true</code> if the request does not contain any data
     *  in its content.
     */
    public boolean isReaderContentEmpty() {
      return this.reader.isReaderContentEmpty();
    }
    
    /**
     * The order of the allowed columns passed to checkColumns.
     */
    private static void addFields(List<Field> fields) {
      fields.add(nameAndAttributesField);
      fields.add(parentField);
    }
  }
}
