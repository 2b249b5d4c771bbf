/*
 * Turns the numeric action codes of change events into readable German texts via one static
 * lookup. Each known code from 5000 to 5047 maps to a fixed UIText built with UIText.DE, and every
 * other int is handed unchanged to SarahActionIDConverter, so this table only adds to or overrides
 * that converter's answers. No state is kept, so calls need no order and may run from any thread.
 * SummaChangeEventColumnValueConverter reaches this class through convertActionID.
 */
package com.calnolio.summa.database.model.changeevent.util.converter;

import com.calnolio.sarah.database.model.changeevent.util.converter.SarahActionIDConverter;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

//
// konvertiert IDs von Aktionen
//
public final class SummaActionIDConverter {

    /**
     * The private constructor blocks instances, so the static convert method is the only way to
     * use the class.
     */
    private SummaActionIDConverter() {
    }

    /**
     * wandelt einer numerischen Aktion in eine lesbare Ausgabe um
     *
     * @param value numerische Aktion
     * @return UIText
     */
    @NotNull
    public static UIText convert(int value) {
        // A known code returns its text directly. For example, convert(5004) returns "Zeitraum
        // geändert". The codes 5023 and 5038 have no case, so like any number below 5000 or above
        // 5047 they fall through to the default branch.
        switch (value) {
            case 5000:
                return UIText.DE("Umrechnung des Kontos mit historischen Kursen aktiviert");
            case 5001:
                return UIText.DE("Datenebene aktiviert");
            case 5002:
                return UIText.DE("Saldowechsel aktiviert");
            case 5003:
                return UIText.DE("Als Standard für Datenimporte festgelegt");
            case 5004:
                return UIText.DE("Zeitraum geändert");
            case 5005:
                return UIText.DE("Beleg endgültig abgeschlossen");
            case 5006:
                return UIText.DE("Periode geschlossen");
            case 5007:
                return UIText.DE("Datenebene geschlossen");
            case 5008:
                return UIText.DE("Umrechnung des Kontos mit historischen Kursen deaktiviert");
            case 5009:
                return UIText.DE("Partner deaktiviert");
            case 5010:
                return UIText.DE("Saldowechsel deaktiviert");
            case 5011:
                return UIText.DE("Als Standard für Datenimporte aufgehoben");
            case 5012:
                return UIText.DE("Datenebene deaktiviert");
            case 5013:
                return UIText.DE("Buchung geändert");
            case 5014:
                return UIText.DE("Periode geöffnet");
            case 5015:
                return UIText.DE("Datenebene geöffnet");
            case 5016:
                return UIText.DE("Konto verschmolzen");
            case 5017:
                return UIText.DE("Kostenstelle verschmolzen");
            case 5018:
                return UIText.DE("Bewertungsebene verschmolzen");
            case 5019:
                return UIText.DE("Partner gesetzt");
            case 5020:
                return UIText.DE("Plan-Datenebene mit Ist-Datenebene synchronisiert");
            case 5021:
                return UIText.DE("Details geändert");
            case 5022:
                return UIText.DE("Hilfedatei erzeugt");
            case 5024:
                return UIText.DE("Umrechnungsart der Kontenbewegungen geändert");
            case 5025:
                return UIText.DE("Beteiligungsverhältnis erzeugt");
            case 5026:
                return UIText.DE("Beteiligungsverhältnis verändert");
            case 5027:
                return UIText.DE("Beteiligungsverhältnis gelöscht");
            case 5028:
                return UIText.DE("Einbeziehungsart erzeugt");
            case 5029:
                return UIText.DE("Einbeziehungsart verändert");
            case 5030:
                return UIText.DE("Einbeziehungsart gelöscht");
            case 5031:
                return UIText.DE("Bewertungsebene mit vorbereitenden Buchungen hinzugefügt");
            case 5032:
                return UIText.DE("Bewertungsebene mit vorbereitenden Buchungen entfernt");
            case 5033:
                return UIText.DE("Ziel-Bewertungsebene hinzugefügt");
            case 5034:
                return UIText.DE("Ziel-Bewertungsebene entfernt");
            case 5035:
                return UIText.DE("Berichtsaufbau bearbeitet");
            case 5036:
                return UIText.DE("Berichtseinheit bearbeitet");
            case 5037:
                return UIText.DE("Taxonomie bearbeitet");
            case 5039:
                return UIText.DE("Phase und Status geändert");
            // Code 5040 returns the same text as 5035. A caller that only sees the text cannot
            // tell these two actions apart; it needs the number for that.
            case 5040:
                return UIText.DE("Berichtsaufbau bearbeitet");
            case 5041:
                return UIText.DE("Ausgeführt");
            case 5042:
                return UIText.DE("Status geändert");
            case 5043:
                return UIText.DE("Titel geändert");
            case 5044:
                return UIText.DE("Autor geändert");
            case 5045:
                return UIText.DE("Geplante Verschmelzung von Bewertungsebenen abgebrochen");
            case 5046:
                return UIText.DE("Verschmelzung von Bewertungsebenen beim Reimport geplant");
            case 5047:
                return UIText.DE("Unterschriften zurücksetzen");


            // Every code without a case here goes unchanged to SarahActionIDConverter, and that
            // converter's answer is returned as is. The @NotNull promise for these codes therefore
            // depends on what that converter returns.
            default:
                return SarahActionIDConverter.convert(value);
        }
    }
}
