/*
 * Defines one mail notification per feature status, each turning a feature name, and for the body
 * also its internal URL, into a German subject line and an HTML body. Every constant builds a
 * UIText or UITextBlock template, fills its placeholders with VarChar values and renders it
 * through DisplayDataFormatContextManager with the data format context from BaseLocaleManager. In
 * subjects %1 is the feature name, whereas in bodies %1 is the link target and %2 the escaped
 * name. escapeHtml is the one helper they share.
 */
package com.calnolio.adam.database.model.emailnotification;

import com.calnolio.lisa.applicationframe.navigation.InternalURL;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.VarChar;
import ln.base_locale.BaseLocaleManager;

import org.jetbrains.annotations.Nullable;

/**
 * every value has text parameter (%1 %2) that placed in body text
 * %1 = internal URL of object
 * %2 = name of object
 * %3  = variable to add usefull information in text
 */
public enum StatusKey {

    /**
     * Sent when grooming starts; the body lists three things to have in place by its end, and
     * param is not read.
     */
    GROOMING_IN_PROGRESS {
        // The name is inserted into the subject as given; only getText passes it through
        // escapeHtml.
        @Override
        public String getSubject(String name){
            return  DisplayDataFormatContextManager
                    .toDisplayString(
                            UIText.textDE("Grooming für %1 wurde begonnen.")
                                  .param("%1",VarChar.valueOf(name))
                                  .build(),
                            BaseLocaleManager.getDataFormatContext());
        }

        // The URL from toInternalForm(true) becomes the href and the escaped name the link text,
        // so a name of A<B shows as A&lt;B inside the anchor.
        @Override
        public String getText(InternalURL internalURL, String name, @Nullable String param){
            return  DisplayDataFormatContextManager
                    .toDisplayString(
                            UITextBlock.textDE("Das Grooming für das Feature <a href=\"%1\">%2</a> wurde begonnen. "
                                    + "Achte darauf, dass am Ende des Groomings:"
                                    + "<ul><li>Alle beteiligten Personen auf dem Feature eingetragen werden</li>"
                                    + "<li>Für alle Tickets Zeiten geschätzt werden</li>"
                                    + "<li>Der Cpt für jedes Ticket eingetragen wird</li></ul>")
                                       .param("%1",VarChar.valueOf(internalURL.toInternalForm(true)))
                                       .param("%2",VarChar.valueOf(escapeHtml(name)))
                                       .build(),
                            BaseLocaleManager.getDataFormatContext());
        }
    },
    /**
     * Sent when the function spec is complete; the body says the feature is ready for grooming
     * with all affected teams.
     */
    FUNCTION_SPEC_VALID {
        @Override
        public String getSubject(String name){
            return  DisplayDataFormatContextManager
                    .toDisplayString(
                            UIText.textDE("FunctionSpec für %1 ist gültig.")
                                  .param("%1",VarChar.valueOf(name))
                                  .build(),
                            BaseLocaleManager.getDataFormatContext());
        }

        // The link and name follow the same %1 and %2 scheme as every other body, so changing the
        // placeholders means changing all constants.
        @Override
        public String getText(InternalURL internalURL, String name, @Nullable String param){
            return  DisplayDataFormatContextManager
                    .toDisplayString(
                            UITextBlock.textDE("Die FunctionSpec für das Feature <a href =\"%1\">%2</a> wurde fertig gestellt. Das Feature ist bereit für das Grooming mit allen betroffenen Teams.")
                                       .param("%1",VarChar.valueOf(internalURL.toInternalForm(true)))
                                       .param("%2",VarChar.valueOf(escapeHtml(name)))
                                       .build(),
                            BaseLocaleManager.getDataFormatContext());
        }
    },
    /**
     * Sent when grooming ends; the body repeats the three grooming checks as things to verify and
     * points to moving the feature into the backlog.
     */
    FEATURE_GROOMED {
        @Override
        public String getSubject(String name){
            return  DisplayDataFormatContextManager
                    .toDisplayString(
                            UIText.textDE("Grooming für %1 wurde beendet")
                                  .param("%1",VarChar.valueOf(name))
                                  .build(),
                            BaseLocaleManager.getDataFormatContext());
        }

        @Override
        public String getText(InternalURL internalURL, String name, @Nullable String param){
            // The body is one template joined from string pieces with ul and li markup, so it
            // reads correctly only when rendered as HTML, as the HTML mail part in
            // EMailNotification does.
            return  DisplayDataFormatContextManager
                    .toDisplayString(
                            UITextBlock.textDE("Das Grooming für das Feature <a href=\"%1\">%2</a> wurde beendet. Das Feature kann in das Backlog für die Umsetzung verschoben werden. "
                                    + "Prüfe noch einmal, dass:"
                                    + "<ul><li>Alle beteiligten Personen auf dem Feature eingetragen sind</li>"
                                    + "<li>Für alle Tickets Zeiten geschätzt sind</li>"
                                    + "<li>Der Cpt für jedes Ticket eingetragen ist</li></ul>")
                                       .param("%1",VarChar.valueOf(internalURL.toInternalForm(true)))
                                       .param("%2",VarChar.valueOf(escapeHtml(name)))
                                       .build(),
                            BaseLocaleManager.getDataFormatContext());
        }
    },
    /**
     * Sent when development is finished; the body says quality assurance can start.
     */
    ALL_DEV_FINISHED {
        @Override
        public String getSubject(String name){
            return  DisplayDataFormatContextManager
                    .toDisplayString(
                            UIText.textDE("Das Feature %1 wurde fertig entwickelt.")
                                  .param("%1",VarChar.valueOf(name))
                                  .build(),
                            BaseLocaleManager.getDataFormatContext());
        }

        @Override
        public String getText(InternalURL internalURL, String name, @Nullable String param){
            return  DisplayDataFormatContextManager
                    .toDisplayString(
                            UITextBlock.textDE("Das Feature <a href=\"%1\">%2</a> wurde fertig entwickelt. Die Qualitätssicherung  kann durchgeführt werden.")
                                       .param("%1",VarChar.valueOf(internalURL.toInternalForm(true)))
                                       .param("%2",VarChar.valueOf(escapeHtml(name)))
                                       .build(),
                            BaseLocaleManager.getDataFormatContext());
        }
    },
    /**
     * Sent when quality assurance is finished; the body says documentation can begin.
     */
    ALL_QUALITY_FINISHED {
        @Override
        public String getSubject(String name){
            return  DisplayDataFormatContextManager
                    .toDisplayString(
                            UIText.textDE("Die Qualitätssicherung für %1 wurde fertig gestellt")
                                  .param("%1",VarChar.valueOf(name))
                                  .build(),
                            BaseLocaleManager.getDataFormatContext());
        }

        @Override
        public String getText(InternalURL internalURL, String name, @Nullable String param){
            return  DisplayDataFormatContextManager
                    .toDisplayString(
                            UITextBlock.textDE("Die Qualitätssicherung für das Feature <a href=\"%1\">%2</a> wurde fertig gestellt. Die Dokumentation für das Feature kann begonnen werden.")
                                       .param("%1",VarChar.valueOf(internalURL.toInternalForm(true)))
                                       .param("%2",VarChar.valueOf(escapeHtml(name)))
                                       .build(),
                            BaseLocaleManager.getDataFormatContext());
        }
    },
    /**
     * Sent when the integrate step is done; the body says the feature can be documented.
     */
    ALL_INTEGRATE_FINISHED {
        @Override
        public String getSubject(String name){
            return  DisplayDataFormatContextManager
                    .toDisplayString(
                            UIText.textDE("Integrate für %1 wurde durchgeführt")
                                  .param("%1",VarChar.valueOf(name))
                                  .build(),
                            BaseLocaleManager.getDataFormatContext());
        }

        @Override
        public String getText(InternalURL internalURL, String name, @Nullable String param){
            return  DisplayDataFormatContextManager
                    .toDisplayString(
                            UITextBlock.textDE("Integrate für das Feature <a href=\"%1\">%2</a> wurde durchgeführt. Das Feature kann dokumentiert werden.")
                                       .param("%1",VarChar.valueOf(internalURL.toInternalForm(true)))
                                       .param("%2",VarChar.valueOf(escapeHtml(name)))
                                       .build(),
                            BaseLocaleManager.getDataFormatContext());
        }
    },
    /**
     * Sent when the feature is finished; the body lists the six completed stages and the duration
     * in days.
     */
    ALL_DOC_FINISHED {
        @Override
        public String getSubject(String name){
            // The subject carries no day count; only the body does.
            return  DisplayDataFormatContextManager
                    .toDisplayString(
                            UIText.textDE("Das Feature %1 wurde beendet")
                                  .param("%1",VarChar.valueOf(name))
                                  .build(),
                            BaseLocaleManager.getDataFormatContext());
        }

        // This is the only getText that reads param, filling %3 with the number of days; a null
        // param passes through escapeHtml as null before it reaches VarChar.valueOf.
        @Override
        public String getText(InternalURL internalURL, String name, @Nullable String param){
            return  DisplayDataFormatContextManager
                    .toDisplayString(
                            UITextBlock.textDE("Herzlichen Glückwunsch, das Feature <a href=\"%1\">%2</a> wurde erfolgreich beendet. "
                                    + "Die folgenden Status wurden durchlaufen:"
                                    + "<ul><li>FunctionSpec fertig gestellt</li>"
                                    + "<li>Grooming beendet</li>"
                                    + "<li>Entwicklung beendet</li>"
                                    + "<li>Qualitätssicherung beendet</li>"
                                    + "<li>Integrate beendet</li>"
                                    + "<li>Dokumentation beendet</li></ul>"
                                    + "Die Umsetzung des Features dauerte: %3 Tage")
                                       .param("%1",VarChar.valueOf(internalURL.toInternalForm(true)))
                                       .param("%2",VarChar.valueOf(escapeHtml(name)))
                                       .param("%3",VarChar.valueOf(escapeHtml(param))) // days param
                                       .build(),
                            BaseLocaleManager.getDataFormatContext());
        }
    };

    /**
     * Each constant overrides both methods; getSubject takes only the name, while getText also
     * takes the link target and an optional extra value.
     */
    public abstract String getSubject(String name);
    public abstract String getText(InternalURL internalURL, String name, @Nullable String param);

    /**
     * Replaces the five HTML-special characters one at a time, so a replacement is never escaped
     * again. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Null input returns null.
     */
    private static String escapeHtml(@Nullable String text) {
        if (text == null) {
            return null;
        }
        // The initial capacity is the input length; each escaped character adds 3 to 5 extra
        // characters, so the builder may grow.
        StringBuilder sb = new StringBuilder(text.length());
        // Works one char at a time, so a surrogate pair is copied as its two halves unchanged.
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                // All other characters, including non-ASCII ones, are copied as they are.
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
