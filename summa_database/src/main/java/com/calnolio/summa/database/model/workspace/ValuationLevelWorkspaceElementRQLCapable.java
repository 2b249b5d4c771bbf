/*
 * Adds REST resource behaviour to the valuation level workspace through default methods, each
 * working on the cast workspace element. A read fills the response with the valuation level root,
 * parent, hierarchy level, names, icon and section description. An update changes the parent, icon
 * and UI name but refuses a description. Deletion is refused, and the resource sits under
 * SummaRoot with the path segment "QH".
 */
package com.calnolio.summa.database.model.workspace;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.sarah.database.model.skin.SkinUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.sarah.database.model.workspace.rql.RQLWorkspaceElement;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelNode;
import com.calnolio.summa.database.model.workspace._message._ValuationLevelWorkspaceElementRQLCapable;

import ln.base_data.Data;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.text.URIPathSegment;
import ln.base_util.Castable;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Delete;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.operation.OperationException;

public interface ValuationLevelWorkspaceElementRQLCapable extends Castable<ValuationLevelWorkspaceElement>, RQLValuationLevelNode, RQLWorkspaceElement {

   @Read
   default void read(_ValuationLevelWorkspaceElementRQLCapable.Read p_response) {
      ValuationLevelWorkspaceElement instance = getCastedInstance();
      p_response.setRoot(SummaRoot.current().getValuationLevelModel());
      p_response.setParent((RQLHierarchyElement) instance.getParent());
      p_response.setLevel(RQLUtil.calculateLevel(instance, false));
      UIName uiName = SkinUtil.createUIName(instance);
      // The plain name is the UI name's default value in the current data format context, while
      // the full UI name is returned beside it.
      p_response.setName(uiName.getDefaultValue(UILocaleManager.getInstance().getDataFormatContext()));
      p_response.setUiName(uiName);
      p_response.setAnyName(AnyName.valueOf((NameData) uiName));
      p_response.setIcon(RQLUtil.getSymbol(instance));
      // The description comes from a freshly built section class, so it is the fixed German text
      // of the workspace element.
      p_response.setDescription(RQLUtil.getBinary(instance.getSectionClass().getDescription()));
   }

   @Update
   default void update(_ValuationLevelWorkspaceElementRQLCapable.Update p_request) throws ResourceException {
      ValuationLevelWorkspaceElement instance = getCastedInstance();
      // Each request getter takes the current value as its default, so a field absent from the
      // request leaves the element unchanged.
      instance.setParent((Folder) p_request.getParent((RQLHierarchyElement) instance.getParent()));

      final Symbol icon = p_request.getIcon(RQLUtil.getSymbol(instance));
      // The helper receives the icon and a setter callback, so it decides whether setSymbol
      // actually runs.
      RQLParameterUpdateHelper.updateSymbol(icon, () -> instance.setSymbol(icon));

      // The default is null, so only a request that explicitly carries a description fails; the
      // check runs after parent and icon are set and before the name is updated.
      Binary description = p_request.getDescription(null);
      if (description != null) {
         throw new IllegalUserActionException((Data) UIText.DE("Die Beschreibung des Arbeitsbereichs 'Bewertungsebenen' kann nicht bearbeitet werden!"));
      }
      RQLUtil.updateUIName(instance, p_request.getUiName(SkinUtil.createUIName(instance)));
   }

   @Delete
   default void deleteResource() throws OperationException {
      // Deletion always throws, whatever the request.
      throw new UnsupportedOperationException("snh: Valuation level workspace can't be deleted!");
   }

   @Override
   default URIPathSegment getPathSegment() {
      return URIPathSegment.valueOf("QH");
   }

   @Override
   default Resource getParentResource() {
      return SummaRoot.current();
   }

}
