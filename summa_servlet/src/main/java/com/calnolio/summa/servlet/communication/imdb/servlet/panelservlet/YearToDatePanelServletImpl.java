/*
 * Reads and updates a year-to-date value for a panel. readPanelData resolves the value by oid and
 * returns, under fixed map keys, its name, month, description, a copy of its attribute values and
 * its type. updateYearToDateValue writes the name, description and attribute values back, and
 * lookup failures are wrapped in ServerAccessException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.AttributeValueModel;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;
import com.calnolio.summa.shared.communication.servlet.imdb.YearToDatePanelServlet;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class YearToDatePanelServletImpl extends AbstractIMDBServlet implements YearToDatePanelServlet
{

  // Read panel data
	public @NotNull Map<String, Object> readPanelData(long yearToDateValueOid)
      throws ServerAccessException
  {
	  try {
		  Map<String, Object> result = new HashMap<>();

		  // Read node
		  YearToDateValue yearToDateValue = IdentifiableManager.current().getIdentifiable(yearToDateValueOid);

		  // Set Name to Map
		  result.put("name", yearToDateValue.getNameData());

		  // Set month
	    result.put("ytdMonth", yearToDateValue.getMonth());

	 		// Set description
	    result.put("description", yearToDateValue.getDescription());

	    // Attribute values
		  result.put("attributeValueMap", 
               new HashMap<>(ModelRoot.current().getAttributeValueModel().getAttributeValueMap(yearToDateValue)));

      // Set year-to-date label
	    result.put("yearToDateLabel", yearToDateValue.getType());

	  // The type goes under "yearToDateLabel", and the attribute values are a fresh HashMap copy
	  // of the model's map.
	  return result;
      
	  }
	  catch (IdentifiableNotFoundException e) {
		  throw new ServerAccessException(e);
		}
	}

  // Update node
	public void updateYearToDateValue(long nodeOid, NameData name, boolean forceNameChange, @NotNull MediaDocument descriptionMediaDocument,
			@NotNull Map<String, Object> attributeValueMap) throws ServerAccessException {
	  	try {
		  // Read node
		  YearToDateValue yearToDateValue = IdentifiableManager.current().getIdentifiable(nodeOid);

      //Get AVM
      AttributeValueModel attributeValueModel = IdentifiableManager.current().getIdentifiable(3802L);

			// Updates run in the order name, description, attribute values. A not-found error in
			// any of them skips the remaining steps and reaches the outer catch as the same
			// exception.
			try	{
        // Update name
		    if (forceNameChange) {
		   	  // forceName is used when a forced change is requested; otherwise setName is used.
		   	  yearToDateValue.forceName(name);
        }
		    else {
		   	  yearToDateValue.setName(name);
        }

        // Update description
		    yearToDateValue.setDescription(descriptionMediaDocument);

        // Update attribute values
        attributeValueModel.updateAttributeValues(yearToDateValue, attributeValueMap);
      
			}
			catch (IdentifiableNotFoundException e) {
				// The helper returns the exception unchanged, so the outer catch wraps it in a
				// ServerAccessException.
				throw unwrapNotFoundException(e);
			}
		}
		catch (IdentifiableNotFoundException e)	{
			throw new ServerAccessException(e);
		}
	}

	/**
	 * Returns its argument unchanged; it exists only so callers can write a throw statement for
	 * the outer catch to wrap.
	 */
	private static IdentifiableNotFoundException unwrapNotFoundException(final IdentifiableNotFoundException e) {
		return e;
	}

}
