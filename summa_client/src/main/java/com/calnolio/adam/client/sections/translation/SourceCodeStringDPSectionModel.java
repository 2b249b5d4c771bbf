/*
 * Detail model for the source code string currently focused in the explorer. loadData fetches a
 * fresh container from the server by its original text. It copies the flags, description,
 * occurrence report and one translation per translatable locale into model keys, using each
 * locale's key as the field name. doCommitChanges sends the description, the flags and the
 * translations the user may edit back through the servlet, then passes the returned map to
 * JiraCommentPoster and reloads. selectedLocaleKey is only stored here for the section to read.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.SourceCodeStringContainer;
import com.calnolio.adam.shared.TranslationContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.SourceCodeStringServlet;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ln.base_log.Logger;

public final class SourceCodeStringDPSectionModel extends AbstractDPSectionModel {

    /**
     * Field keys share one namespace with the per-locale keys that loadData and doCommitChanges
     * use.
     */
    final static String REPORT_FIELD = "IncidentSimpleTableReport";
    final static String ORIGINAL_TEXT_FIELD = "OriginalText";
    final static String TRANSLATION_NECESSARY_FIELD = "TranslationNecessary";
    final static String DEVIANT_GERMAN_FIELD = "DeviantGermanText";
    final static String APPLY_TO_SOURCE_FIELD = "ApplyToSourceCode";
    final static String DESCRIPTION_FIELD = "Description";

    private SourceCodeStringContainer container;
    private List<UILocale> locales = new ArrayList<>();         // translatable locales, one model key per locale
    private String selectedLocaleKey;

    public SourceCodeStringDPSectionModel() {
        super();
        // Covers every translatable locale; the commit later filters them by permission.
        final UILocale[] allLocales = TranslationUtil.getAllTranslatableUILocales();
        locales.addAll(Arrays.asList(allLocales));
    }

    public void loadData() throws LoadDataException {
        try {
            final Object focusedObject = context.getCurrentExplorerNode();

            // Any other focused object clears the container; the early return below then leaves
            // the previous field values in place.
            if (focusedObject instanceof SourceCodeStringContainer) {
                // Reloaded from the server by original text; a failure shows an error and raises
                // LoadDataException.
                container = fetchContainer((SourceCodeStringContainer)focusedObject);
            } else {
                container = null;
            }

            if (container == null) return;

            set(ORIGINAL_TEXT_FIELD, container.getOriginalText());
            set(TRANSLATION_NECESSARY_FIELD, container.isTranslationNecessary());
            set(DEVIANT_GERMAN_FIELD, container.hasDeviantGermanText());
            set(APPLY_TO_SOURCE_FIELD, container.isApplyDeviantTextToSourceCode());
            set(DESCRIPTION_FIELD, container.getDescription());

            set(REPORT_FIELD, loadOccurrencesReport());

            for (final UILocale locale : locales) {
                final String targetLocaleKey = locale.getKey();
                final TranslationContainer translationContainer = container.getTranslationContainer(targetLocaleKey);
                // A missing translation becomes "" rather than null, so every locale key holds a
                // String.
                final String translatedText = translationContainer != null ? translationContainer.getTranslatedText() : "";
                set(targetLocaleKey, translatedText);
            }

            // Marks the model unchanged, so values set during loading do not count as user edits.
            propHasChanged().set(false);

        } catch (final LoadDataException e) {
            throw e;
        }
    }

    /**
     * A server failure shows an error and returns an empty report, so loading carries on.
     */
    private SimpleTableReport loadOccurrencesReport() {
        try {
            return ServletAccess.get(SourceCodeStringServlet.class).readOccurrencesReport(container.getOriginalText());
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(context, e);
        }

        return SimpleTableReport.EMPTY;
    }

    public void activate() {
    }

    public void deactivate() {
    }

    public void lockPanelData() {
    }

    protected void doAbortChanges() {
    }

    protected boolean doCommitChanges() {
        // The updates are separate calls; if one fails, those already sent stay applied and the
        // method returns false.
        try {
            // update description
            ServletAccess.get(SourceCodeStringServlet.class).updateDescription(container.getOriginalText(),
                    (MediaDocument) get(DESCRIPTION_FIELD));

            ServletAccess.get(SourceCodeStringServlet.class).updateTranslationNecessary(container.getOriginalText(),
                    (Boolean) get(TRANSLATION_NECESSARY_FIELD));

            ServletAccess.get(SourceCodeStringServlet.class).updateHasDeviantGermanText(container.getOriginalText(),
                    (Boolean) get(DEVIANT_GERMAN_FIELD));

            ServletAccess.get(SourceCodeStringServlet.class).updateApplyDeviantTextToSourceCode(container.getOriginalText(),
                    (Boolean) get(APPLY_TO_SOURCE_FIELD));

            // Parallel lists matched by index. Locales without translation permission are left
            // out, so edits under their keys are not sent.
            final List<String> localeList = new ArrayList<>();
            final List<String> translationList = new ArrayList<>();
            for (final UILocale uiLocale: locales) {
                final String targetLocaleKey = uiLocale.getKey();
                if (com.calnolio.permission.SecurityManager.current().hasPermission(TranslationUtil.createLanguageTranslationPermission(targetLocaleKey))) {
                    localeList.add(targetLocaleKey);
                    translationList.add((String) get(targetLocaleKey));
                }
            }
            final Map<String, java.util.List<SourceCodeStringContainer>> updateMap =
                    ServletAccess.get(SourceCodeStringServlet.class).updateText(container.getOriginalText(),
                            localeList, translationList);

            // Passes on the map the server returned from the text update.
            JiraCommentPoster.commentOnIssues(context, updateMap);

            try {
                // Reloads so the panel shows the stored state; a reload failure is only logged and
                // the commit still counts as successful.
                loadData();
            } catch (final LoadDataException e) {
                Logger.fatal(e);
            }

            return true;
        } catch (final ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(context, e);
            return false;
        }
    }

    String getSelectedLocaleKey() {
        return selectedLocaleKey;
    }

    void setSelectedLocaleKey(final String selectedLocaleKey) {
        this.selectedLocaleKey = selectedLocaleKey;
    }

    /**
     * The parameter hides the field of the same name; only its original text is used, as the
     * lookup key.
     */
    private SourceCodeStringContainer fetchContainer(final SourceCodeStringContainer container) throws LoadDataException {
        try {
            return ServletAccess.get(SourceCodeStringServlet.class).readSourceCodeStringContainer(container.getOriginalText());
        } catch (final ServerAccessException sae) {
            ServerAccessUIUtil.showErrorMessage(context, sae);
            throw new LoadDataException(sae);
        }
    }

}
