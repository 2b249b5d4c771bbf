/*
 * Reads and writes the editable properties of a time level for a panel. readPanelData resolves the
 * time level by oid and collects the following into a string-keyed map: its type label, name,
 * description document, usable month range, archived and closed flags, and a copy of its attribute
 * values. updateTimeLevel unpacks an UpdateTimeLevelParameter, converting its month interval to a
 * MonthRange, and passes the values to updateTimeLevelData, which writes them back in a fixed
 * order. Lookup failures reach the client as ServerAccessException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.AttributeValueModel;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelPanelServlet;
import com.calnolio.summa.shared.delayedexecution.UpdateTimeLevelParameter;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeLevelPanelServletImpl extends AbstractIMDBServlet implements TimeLevelPanelServlet {

  // Read panel data
  @NotNull
  public Map<String, Object> readPanelData(final long timeLevelOid)
      throws ServerAccessException
  {
    try
    {
      final TimeLevel timeLevel = IdentifiableManager.current().getIdentifiable(timeLevelOid);

      final Map<String, Object> result = new HashMap<>();
      try
      {
        result.put("oid", timeLevel.getObjectID());

        // Actual time levels get the label "Ist-Datenebene"; every other time level gets
        // "Plan-Datenebene".
        result.put("key_type", (timeLevel instanceof ActualTimeLevel ? UIText.DE("Ist-Datenebene") : UIText.DE("Plan-Datenebene")));

        // Set Name to Map
        result.put("name", timeLevel.getNameData());

        // Set description media document
        result.put("descriptionMediaDocument", timeLevel.getMediaDocument());

        // Set usable month range
        try
        {
          result.put("monthRange", timeLevel.getUsableMonthRange());
        }
        catch (IdentifiableNotFoundException e)
        {
          // Inner catches return the same exception unchanged, so it passes through to the
          // outermost catch and is wrapped there.
          throw unwrapNotFoundException(e);
        }

        result.put("archived", timeLevel.isArchived());
        result.put("closed", timeLevel.isClosed());

        // The attribute values are copied into a new HashMap, so the returned map holds its own
        // copy and not the model's map.
        result.put("attributeValueMap", new HashMap<>(
            ModelRoot.current().getAttributeValueModel().getAttributeValueMap(timeLevel)));
      }
      catch (IdentifiableNotFoundException e)
      {
        throw unwrapNotFoundException(e);
      }
      return result;
    }
    catch (IdentifiableNotFoundException e)
    {
      throw new ServerAccessException(e);
    }
  }



  // Update TimeLevel
  @Override
  public void updateTimeLevel(UpdateTimeLevelParameter parameter) throws ServerAccessException
  {
    // The global name is cast to NameData and the month interval is converted with LisaTimeUtil
    // before the values are passed on.
    updateTimeLevelData(parameter.getTimeLevelOid(), (NameData) parameter.getGlobalName(), parameter.isForceNameChange(),
                        parameter.getMediaDocument(), parameter.getAttributeValueMap(),
                        LisaTimeUtil.toMonthRange(parameter.getMonthInterval()),
                        parameter.isArchived(), parameter.isClosed());
  }

  @SuppressWarnings("ConstantConditions")
	private void updateTimeLevelData(long timeLevelOid, NameData newName, boolean forceNameChanged,
		                               @Nullable MediaDocument mediaDocument,
		                               @NotNull Map<String, Object> attributeValueMap,
		                               MonthRange monthRange, boolean isTimeLevelArchivedNow,
		                               boolean isTimeLevelClosedNow)
			throws ServerAccessException
	{
		try	{
			TimeLevel timeLevel = IdentifiableManager.current().getIdentifiable(timeLevelOid);

			// Update name.
			try	{
				// forceName is used when the caller asks for a forced change; otherwise setName is
				// used.
				if (forceNameChanged) { timeLevel.forceName(newName); }
				else                  { timeLevel.setName(newName);   }
			}
			catch (IdentifiableNotFoundException e)	{
				throw unwrapNotFoundException(e);
			}

			// Update description media document
			timeLevel.setDescriptionMediaDocument(mediaDocument);

			// Update attribute values
			AttributeValueModel attributeValueModel = IdentifiableManager.current().getIdentifiable(3802L);
			try	{
				// Attribute values are updated by the time level's oid before the month range and
				// flags are set.
				attributeValueModel.updateAttributeValues(timeLevelOid, attributeValueMap);
				// Actual time levels take only the month range; the archived and closed arguments
				// are not applied to them.
				if (timeLevel instanceof ActualTimeLevel) {
					timeLevel.setMonthRange(monthRange);
				}
				else {
					// Any time level that is not an actual one is cast to PlanningTimeLevel. Its
					// updates run in the order archived, month range, then closed.
					PlanningTimeLevel planningTimeLevel = (PlanningTimeLevel) timeLevel;
					planningTimeLevel.setArchived(isTimeLevelArchivedNow);
					timeLevel.setMonthRange(monthRange);
					planningTimeLevel.setClosed(isTimeLevelClosedNow);
				}
			}
			catch (IdentifiableNotFoundException e)	{
				throw unwrapNotFoundException(e);
			}
		}
		catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	/**
	 * Returns its argument unchanged so the caller can rethrow it to the outer catch, which wraps
	 * it.
	 */
	private static IdentifiableNotFoundException unwrapNotFoundException(final IdentifiableNotFoundException e) {
		return e;
	}

}
