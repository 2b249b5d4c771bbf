/*
 * Lets the user create a new element under the current parent node. doExecute shows an OK/Cancel
 * dialog that asks for a title, a category from the category set passed in, and a language from
 * the RFC language set. It then hands the parent ID, both chosen object IDs and the title to the
 * subclass's createInstance. showDialog builds the content, shows it and packs the outcome into an
 * immutable result. onCommit refuses confirmation until both selections are made, which is what
 * showDialog relies on when it reads their object IDs. A ServerAccessException from the creation
 * is shown to the user rather than propagated.
 */
package com.calnolio.adam.client.sections.numberedelement;

import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.develop.SimpleCategoryMemberIdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.dialogs.AbstractNewElementDialogContent;
import com.calnolio.sarah.client.misc.AbstractCreateNodeUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.summa.client.widgets.SimpleCategorySelectionField;

import java.awt.event.ActionEvent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

public abstract class CreateNumberedElementRootNodeUserAction extends AbstractCreateNodeUserAction
{
   /**
    * Category set offered in the dialog's category field; the language field always uses
    * RFC_LANGUAGE regardless of this value.
    */
   private final SimpleCategories categories;

   protected CreateNumberedElementRootNodeUserAction(
      UIContext context , NodeCreationConfig config , SimpleCategories categories)
   {
      super(context , config);
      this.categories = categories;
   }

   protected void doExecute(ActionEvent e)
   {
      // getCreateName() supplies the dialog title.
      NewElementDialogResult result = NewElementDialogContent.showDialog(getUIContext() , getCreateName() , categories);
      // A cancelled dialog ends the action without any call to createInstance.
      if(!result.wasDialogCanceled())
         try
         {
            // The new element is always placed under the current parent node's object ID.
            // categoryId and languageId are object IDs of the chosen category members, not
            // indexes.
            createInstance(getParentNode().getObjectID() , result.categoryId , result.languageId , result.name);
         }
         catch (ServerAccessException ex)
         {
            // Creation failures are reported in the UI and swallowed, so the action itself never
            // throws ServerAccessException.
            ServerAccessUIUtil.showErrorMessage(getUIContext() , ex);
         }
   }

   /**
    * Subclasses perform the actual creation. Any ServerAccessException thrown here is caught and
    * displayed by doExecute.
    */
   protected abstract void createInstance(long parentId , long categoryId , long languageId , String name)
      throws ServerAccessException;

   // --- Nested classes ------------------------------------------------------------------------------------

   private static final class NewElementDialogResult extends DialogResult
   {
      /**
       * On cancel these hold -1, -1 and an empty name. doExecute checks wasDialogCanceled first,
       * so those placeholder values are not passed to createInstance.
       */
      private final long categoryId;
      private final long languageId;
      private final String name;

      private NewElementDialogResult(boolean wasCanceled , long categoryId , long languageId , String name)
      {
         super(wasCanceled);

         this.categoryId = categoryId;
         this.languageId = languageId;
         this.name = name;
      }
   }

   private static final class NewElementDialogContent extends AbstractNewElementDialogContent
   {
      private final SimpleCategories categories;
      private SimpleCategorySelectionField categoryField;
      private SimpleCategorySelectionField languageField;

      private static NewElementDialogResult showDialog(UIContext context , Data title , SimpleCategories categories)
      {
         NewElementDialogContent content = new NewElementDialogContent(context , title , categories);
         XOKCancelDialog dialog = AbstractNewElementDialogContent.createBuilder(context , content).create();
         dialog.show();

         // The outcome is read after show() returns. Selections are only dereferenced when the
         // dialog was not cancelled, relying on onCommit having rejected a missing category or
         // language.
         long categoryId = dialog.isCanceled() ? -1 : content.getCategorySelection().getObjectID();
         long languageId = dialog.isCanceled() ? -1 : content.getLanguageSelection().getObjectID();
         // The title comes from the base class's name field, converted with stringValue.
         String name = dialog.isCanceled() ? "" : content.getNewElementName().stringValue();

         return new NewElementDialogResult(dialog.isCanceled() , categoryId , languageId , name);
      }

      private NewElementDialogContent(
         UIContext context , Data title , SimpleCategories categories)
      {
         super(context , title , Symbol.NIL , () -> null);
         this.categories = categories;
         // Must run after categories is assigned, because the category field is built from it.
         initFields();
      }

      /**
       * Replaces the base class's label for the name field with "Titel:".
       */
      protected UIText getNameLabel()
      {
         return UIText.DE("Titel:");
      }

      private void initFields()
      {
         // Both selection fields are activated as soon as they are created, before the dialog is
         // shown.
         this.categoryField = SimpleCategorySelectionField.createForDialog(categories , getUIContext() , false);
         categoryField.activate();
         this.languageField =
            SimpleCategorySelectionField.createForDialog(SimpleCategories.RFC_LANGUAGE , getUIContext() , false);
         languageField.activate();

         addLabelWithComponentRow(UIText.DE("Kategorie:") , categoryField , FormAlignment.WEST , true);
         addLabelWithComponentRow(UIText.DE("Sprache:") , languageField , FormAlignment.WEST , true);
      }

      private SimpleCategoryMemberIdentifiableView getCategorySelection()
      {
         return (SimpleCategoryMemberIdentifiableView) categoryField.getSelectedItem();
      }

      private SimpleCategoryMemberIdentifiableView getLanguageSelection()
      {
         return (SimpleCategoryMemberIdentifiableView) languageField.getSelectedItem();
      }

      /**
       * Validation on OK: the category is checked before the language, so at most one error
       * message appears per attempt. When either is missing, super.onCommit is not called and
       * runWhenCommitted is not passed on, so the commit does not go ahead.
       */
      protected void onCommit(Runnable runWhenCommitted)
      {
         if(getCategorySelection() == null)
            LNOptionPane.showErrorMessage(getMainPanel().getXWindow() , UIText.DE("Bitte wählen Sie eine Kategorie!"));
         else if(getLanguageSelection() == null)
            LNOptionPane.showErrorMessage(getMainPanel().getXWindow() , UIText.DE("Bitte wählen Sie eine Sprache!"));
         else
            super.onCommit(runWhenCommitted);
      }
   }
}
