package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.HelpLanguageContainer;
import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.SourceCodeStringServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.DialogBoundsConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.panelwidgets.DetailPanelDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;

/**
 * UserActions possible for a row of a help topic translation.
 */
public final class TranslationUserActions {

    /**
     * UserAction to translate a paragraph.
     */
    private static class TranslateParagraphAction extends ClientUserAction {
        /**
         * Tree path of the row; its object ID is sent to the server together with the topic name.
         */
        private final IdentifiableView view;
        private final String helpTopicName;
        private final String originalText;

        private TranslateParagraphAction(UIContext uiContext, IdentifiableView view, String helpTopicName,
                                         String originalText, boolean alreadyTranslated, boolean buttonsEnabled) {
            // Rows that already have a translation get the edit label instead of the translate
            // label.
            super(uiContext, alreadyTranslated ? UIText.DE("Absatz bearbeiten") : UIText.DE("Absatz übersetzen"));
            this.view = view;
            this.helpTopicName = helpTopicName;
            this.originalText = originalText;
            // The action is disabled when the caller passes true, i.e. when no row is selected or
            // an error occurred.
            setEnabled(!buttonsEnabled);
        }

        @Override
        protected void doExecute(ActionEvent e) {

            // A null result means the server call failed and the error has already been shown, so
            // no dialog is opened.
            SourceCodeStringContainer sourceCodeStringContainer = fetchOriginalString();
            if (sourceCodeStringContainer == null) {
                return;
            }

            // The dialog is modal and starts in edit mode. It works on the container the server
            // just returned, not on any local copy.
            DetailPanelDialogCreator.Config config =
                new DetailPanelDialogCreator.Config.ConfigBuilder(getUIContext().getUiContainer().getXWindow(),
                    getUIContext(),
                    getUIContext().getAppFrameViewConfig(),
                    new ParagraphDialogConfigurator(originalText),
                    sourceCodeStringContainer,
                    UIText.DE("Absatz übersetzen")).
                    modal(true).
                    enterEditModeOnStart(true).
                    buildConfig();
            DetailPanelDialogCreator.showDialog(DialogBoundsConfig.Type.FlyingDetailPanel,
                                                config,
                                                getUIContext(),
                                                DetailPanelDialogCreator.DialogSizeConfig.onlyPack());
        }

        /**
         * Returns null instead of throwing so that doExecute can stop quietly after the error
         * message.
         */
        private SourceCodeStringContainer fetchOriginalString() {
            try {
                SourceCodeStringServlet servlet = ServletAccess.get(SourceCodeStringServlet.class);
                return servlet.updateHelpTopicOriginalString(helpTopicName, view.getObjectID());
            }
            catch (ServerAccessException ex) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
                return null;
            }
        }

    }

    /**
     * DetailPanelController which configures for a given {@link SourceCodeStringContainer} and a given source code
     * string to display the original text next to the translation.
     */
    private static class ParagraphDialogConfigurator extends SourceCodeStringDetailPanelController {

        private final String sourceCodeString;


        /**
         * The string given here is applied as the selected locale key once the base configuration
         * has run.
         */
        private ParagraphDialogConfigurator(String sourceCodeString) {
            this.sourceCodeString = sourceCodeString;
        }

        @Override
        public void configureDPSectionModel(DPSectionModel sectionModel, boolean expand) {
            // The base configuration must run first so that the selection set below is not
            // overwritten by it.
            super.configureDPSectionModel(sectionModel, expand);
            // This assumes the controller only ever receives a SourceCodeStringDPSectionModel; any
            // other model fails with a ClassCastException.
            SourceCodeStringDPSectionModel typedSectionModel = (SourceCodeStringDPSectionModel) sectionModel;
            typedSectionModel.setSelectedLocaleKey(sourceCodeString);
        }

    }

    /**
     * UserAction to mark or unmark a help section as not necessary to translate.
     */
    private static class NoTranslationNeededAction extends ClientUserAction {

        /**
         * createUserActionList passes true for MISSING rows and false for UNNECESSARY rows.
         */
        private final boolean translationNotNeeded;
        private final String helpTopicName;
        private final IdentifiableView view;

        private NoTranslationNeededAction(UIContext uiContext, IdentifiableView view, String helpTopicName,
                                          boolean translationNotNeeded, boolean buttonsEnabled) {
            super(uiContext, UIText.DE("Muss nicht übersetzt werden"));
            setCheckBox(true);
            // The checkbox is shown checked only for rows already marked as unnecessary (flag
            // false).
            setSelected(!translationNotNeeded);
            this.helpTopicName = helpTopicName;
            this.view = view;
            this.translationNotNeeded = translationNotNeeded;
            // The action is disabled when the caller passes true, i.e. when no row is selected or
            // an error occurred.
            setEnabled(!buttonsEnabled);
        }

        @Override
        protected void doExecute(ActionEvent e) {

            try {
                SourceCodeStringServlet servlet = ServletAccess.get(SourceCodeStringServlet.class);
                // Sends the inverse of the current flag, so each execution asks the server for the
                // opposite of the row's present state.
                servlet.updateTranslationNecessaryAddHelpTopic(helpTopicName, view.getObjectID(),
                                                               !translationNotNeeded);
            }
            catch (ServerAccessException ex) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
            }

        }

    }

    /**
     * Throwing here also stops instantiation through reflection.
     */
    private TranslationUserActions() {
        throw new UnsupportedOperationException("no instance necessary");
    }

    /**
     * Creates a list of UserActions depending on the given parameters. If the given
     * {@link HelpLanguageContainer.TranslationState} is valid, a single {@link TranslateParagraphAction} will be
     * created, if missing, a {@link TranslateParagraphAction} and a {@link NoTranslationNeededAction} will be created,
     * if unnecessary, a single {@link NoTranslationNeededAction} will be created.
     *
     * @param uiContext             the uiContext for error handling in the UserActions
     * @param helpTopicName         the name of the helpTopic to which the given row format id belongs
     * @param translationState      denotes if the given row format is already translated, not translated but marked as
     *                              not necessary to translate or not translated and necessary
     * @param view                  the identifiable view of the selected row format
     * @param originalText          the original string to display next to the translation in the popup-dialog
     * @param noSelectedRowsOrError if true, the created UserActions are disabled
     */
    public static UserActionList createUserActionList(UIContext uiContext, String helpTopicName,
                                                      HelpLanguageContainer.TranslationState translationState,
                                                      IdentifiableView view,
                                                      String originalText, boolean noSelectedRowsOrError) {
        UserActionList list = new UserActionList();

        // A null state throws a NullPointerException here. An enum value without a case leaves the
        // list empty.
        switch (translationState) {
            case VALID: {
                list.add(new TranslateParagraphAction(uiContext, view, helpTopicName, originalText,
                                                      true, noSelectedRowsOrError));
                break;
            }
            case MISSING: {
                // For MISSING rows the checkbox comes first and the translate action second.
                list.add(new NoTranslationNeededAction(uiContext, view, helpTopicName, true, noSelectedRowsOrError));
                list.add(new TranslateParagraphAction(uiContext, view, helpTopicName, originalText,
                                                      false, noSelectedRowsOrError));
                break;
            }
            case UNNECESSARY: {
                list.add(new NoTranslationNeededAction(uiContext, view, helpTopicName, false, noSelectedRowsOrError));
                break;
            }
        }

        return list;

    }

}
