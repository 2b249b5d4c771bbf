/*
 * Turns the short category numbers of change events into German display texts, such as "Konto" for
 * 50. The switch covers selected numbers from 50 to 160, and every other value is handed unchanged
 * to SarahCategoryIDConverter. Many numbers share one text: fifteen of them map to "Ordner", and
 * others repeat "Summenzeile" or "Konsolidierungskreis". The returned text therefore does not
 * identify a category on its own. No state is kept, so calls need no order.
 * SummaChangeEventColumnValueConverter uses this class through convertCategoryID.
 */
package com.calnolio.summa.database.model.changeevent.util.converter;

import com.calnolio.sarah.database.model.changeevent.util.converter.SarahCategoryIDConverter;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

//
// konvertiert IDs von Kategorien
//
public final class SummaCategoryIDConverter {

    /**
     * The private constructor blocks instances; only the static convert method is meant to be
     * called.
     */
    private SummaCategoryIDConverter() {
    }

    /**
     * wandelt eine Kategoriennummer in einen dem Anwender verständlichen Text um
     *
     * @param value numerischen Kategoriennummer
     * @return UIText
     */
    @NotNull

    public static UIText convert(short value) {
        // The short value is widened to int for the switch, and every case constant from 50 to 160
        // fits in a short. For example, convert((short) 63) returns "Beleg". Numbers inside that
        // range with no case, such as 56, 57, 83, 93 to 103 or 133 to 139, reach the default
        // branch just like values outside the range.
        switch (value) {
            case 50:
                return UIText.DE("Konto");
            case 51:
                return UIText.DE("Position");
            case 52:
                return UIText.DE("Buchungskreis");
            case 53:
                return UIText.DE("Kostenstelle");
            case 54:
                return UIText.DE("Ist-Datenebene");
            case 55:
                return UIText.DE("Plan-Datenebene");
            case 58:
                return UIText.DE("Bewegungsart");
            case 59:
                return UIText.DE("Bewegungsartengruppe");
            case 60:
                return UIText.DE("Bewegungsartenkategorie");
            case 63:
                return UIText.DE("Beleg");
            case 64:
                return UIText.DE("historischer Kurs");
            case 67:
                return UIText.DE("Year-To-Date");
            case 68:
                return UIText.DE("Partner");
            case 69:
                return UIText.DE("Partnerordner");
            // Numbers 72 and 73, and many later ones such as 77, 81, 91 and 104 up to 159, all
            // give "Ordner". Code that must tell these folder categories apart has to compare the
            // number, not the text.
            case 72:
                return UIText.DE("Ordner");
            case 73:
                return UIText.DE("Ordner");
            case 74:
                return UIText.DE("Buchungskreis für Konsolidierungsbuchungen");
            case 75:
                return UIText.DE("Kostenstellengruppe");
            case 76:
                return UIText.DE("Summenzeile");
            case 77:
                return UIText.DE("Ordner");
            case 78:
                return UIText.DE("Referenz");
            case 79:
                return UIText.DE("Gruppe");
            // Number 80 gives "Summenzeile", the same text as 76 and 148.
            case 80:
                return UIText.DE("Summenzeile");
            case 81:
                return UIText.DE("Ordner");
            case 82:
                return UIText.DE("Konzern");
            case 84:
                return UIText.DE("Skripte");


            case 91:
                return UIText.DE("Ordner");


            case 92:
                return UIText.DE("Umsatz-/Vorsteuerkonfiguration");


            case 104:
                return UIText.DE("Ordner");


            case 106:
                return UIText.DE("Ordner");
            case 107:
                return UIText.DE("Zuordnungstabellen");
            case 108:
                return UIText.DE("Datenquellen");
            case 109:
                return UIText.DE("ETL-Prozesse (FSA)");
            case 110:
                return UIText.DE("DMS-Drilldowns");
            case 111:
                return UIText.DE("Kontenrahmen");
            case 112:
                return UIText.DE("Ordner");
            case 113:
                return UIText.DE("Datenimport");
            case 114:
                return UIText.DE("Audit Trail - Buchungen");
            case 115:
                return UIText.DE("Audit Trail - Wechselkurse");
            case 116:
                return UIText.DE("Ordner");
            case 118:
                return UIText.DE("Wechselkurstabellen");
            case 119:
                return UIText.DE("Bewertungsebenengruppe");
            case 120:
                return UIText.DE("Bewertungsebene");
            case 121:
                return UIText.DE("Ordner");
            case 123:
                return UIText.DE("Financial Cube");
            case 124:
                return UIText.DE("Financial Dimension Subset");
            case 125:
                return UIText.DE("Virtuelle Datenbank");
            case 126:
                return UIText.DE("Buchungsregeln");


            case 128:
                return UIText.DE("Kommentar");


            case 130:
                return UIText.DE("Ausführungskonfigurationen");
            case 131:
                return UIText.DE("Datentransformationen");
            case 132:
                return UIText.DE("Ordner");
            case 140:
                return UIText.DE("Konsolidierungsdimensionselement");
            case 141:
                return UIText.DE("Ordner");
            case 142:
                return UIText.DE("Ordner");
            case 143:
                return UIText.DE("Anzeigewährung");
            case 144:
                return UIText.DE("Transaktionswährung");
            case 145:
                return UIText.DE("Konsolidierungskreis");
            case 146:
                return UIText.DE("Konsolidierungseinheit");
            case 147:
                return UIText.DE("Konsolidierungseinheitengruppe");
            case 148:
                return UIText.DE("Summenzeile");
            case 149:
                return UIText.DE("Residualgröße");
            case 150:
                return UIText.DE("Konsolidierungsdimension");
            case 151:
                return UIText.DE("Assistent");
            case 152:
                return UIText.DE("Konzernabschluss");
            case 153:
                return UIText.DE("Ausführbarer Ordner");
            case 154:
                return UIText.DE("Partnergruppe");
            case 155:
                return UIText.DE("Einzelabschluss");
            case 156:
                return UIText.DE("Ansicht");
            case 157:
                return UIText.DE("Ordner");
            // Number 158 gives "Konsolidierungskreis", the same text as 145.
            case 158:
                return UIText.DE("Konsolidierungskreis");
            case 159:
                return UIText.DE("Ordner");
            case 160:
                return UIText.DE("Konsolidierungskonfiguration");


            // Any category number not listed above goes unchanged to SarahCategoryIDConverter, and
            // its result is returned as is.
            default:
                return SarahCategoryIDConverter.convert(value);
        }
    }
}
