/*
 * Defines the fixed set of satisfaction factors that can be rated, each bound to exactly one
 * SatisfactionCategory and carrying three texts: a short display name, a label caption and a
 * longer instruction text. The constants are grouped by category in declaration order, and
 * getByCategory relies on that order to return a category's factors. Callers look up the factors
 * of a category, then show each one's name or caption and its instruction text. getDescription
 * builds that instruction text into a MediaDocument on request; the other getters return the
 * stored values directly.
 */
package com.calnolio.adam.shared.employee;

import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TranslatableTextContent;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Verschiedene Zufriedenheitsfactoren.
 *
 */
public enum SatisfactionFactor {

    /**
     * The eight constants from here to WORK_LIFE_BALANCE belong to FEEL. Each label caption
     * repeats the display name with a trailing colon, so changing a name usually means changing
     * both texts.
     */
    LEAD_BEHAVIOUR(SatisfactionCategory.FEEL, UIName.DE("Verhalten der Führungskräfte"), UIText.DE("Verhalten der Führungskräfte:"), UIText.DE("In dieser Kategorie bewertest Du, wie sich Deine Führungskräfte (vom TeamL bis zum Vorstand) in Konfliktfällen verhalten, ob sie motivieren und inspirieren, realistische Ziele setzen, klare und nachvollziehbare Entscheidungen treffen und ob sie bei Entscheidungen die Mitarbeiter einbeziehen.")), 
    COLLEGUES(SatisfactionCategory.FEEL, UIName.DE("Kollegenzusammenhalt"), UIText.DE("Kollegenzusammenhalt:"), UIText.DE("In dieser Kategorie bewertest Du, ob Deine Kollegen gut zusammenarbeiten und ehrlich und direkt miteinander umgehen.")), 
    TASKS(SatisfactionCategory.FEEL, UIName.DE("Interessante Aufgaben"), UIText.DE("Interessante Aufgaben:"), UIText.DE("In dieser Kategorie bewertest Du, ob die Arbeitsbelastung gerecht aufgeteilt ist und ob Du Einfluss auf die Gestaltung deines Aufgabengebiets hat.")), 
    ATMOSPHERE(SatisfactionCategory.FEEL, UIName.DE("Arbeitsatmosphäre"), UIText.DE("Arbeitsatmosphäre:"), UIText.DE("In dieser Kategorie bewertest Du typische Einflussfaktoren auf die Arbeitsatmosphäre: Loben die Führungskräfte? Geben die Führungskräfte konstruktives Feedback? Trägt Musterfirma dazu bei, dass ein von Fairness, Vertrauen und von gegenseitiger Wertschätzung geprägtes Betriebsklima herrscht?")), 
    COMMUNICATION(SatisfactionCategory.FEEL, UIName.DE("Kommunikation"), UIText.DE("Kommunikation:"), UIText.DE("In dieser Kategorie bewertest Du, ob Du in regelmäßigen Meetings über Ergebnisse, Erfolge und Gewinne informiert wirst oder ob Du alle notwendige Informationen für deine Arbeit erhältst.")), 
    WORKING_CONDITIONS(SatisfactionCategory.FEEL, UIName.DE("Arbeitsbedingungen"), UIText.DE("Arbeitsbedingungen:"), UIText.DE("In dieser Kategorie bewertest Du die Arbeitsbedingungen bei Musterfirma. Entsprechen die Räume und Computer den Aufgaben? Sind sie auf dem neuesten Stand der Technik? Sind Belüftung, Beleuchtung und Lärmpegel angenehm?")), 
    ENVIRONMENT_AND_SOCIAL(SatisfactionCategory.FEEL, UIName.DE("Umwelt- und Sozialbewusstsein"), UIText.DE("Umwelt- und Sozialbewusstsein:"), UIText.DE("In dieser Kategorie bewertest Du das Bewusstsein für Umwelt und Soziales bei Musterfirma. Wird auf Umwelt- und Klimaschutz geachtet? Unterstützt das Unternehmen fairen Handel (\"fair trade\")?")), 
    WORK_LIFE_BALANCE(SatisfactionCategory.FEEL, UIName.DE("Work-Life-Balance"), UIText.DE("Work-Life-Balance:"), UIText.DE("In dieser Kategorie bewertest Du die Balance von Arbeit und Freizeit (\"work-life-balance\"). Kann jederzeit Urlaub genommen werden? Bewegen sich die Arbeitszeiten im normalen Rahmen? Wird auf die Familie Rücksicht genommen? Herrscht Gruppenzwang bzgl. der Arbeitszeiten? Trägt unsere Vertrauensarbeitszeit und unsere Kernarbeitszeit zur Work-Life-Balance bei?")), 

    /**
     * Five factors in CAREER. Their position after the FEEL group decides their ordinal and their
     * order in getByCategory results.
     */
    EQUALITY(SatisfactionCategory.CAREER, UIName.DE("Gleichberechtigung"), UIText.DE("Gleichberechtigung:"), UIText.DE("In dieser Kategorie bewertest Du, ob Frauen und Männer dieselben Aufstiegschancen haben, als Mitarbeiter gleichermaßen geschätzt werden und ob Wiedereinsteiger benachteiligt werden.")), 
    AGE(SatisfactionCategory.CAREER, UIName.DE("Umgang mit Kollegen 45+"), UIText.DE("Umgang mit Kollegen 45+:"), UIText.DE("In dieser Kategorie bewertest Du, ob ältere Arbeitnehmer eingestellt werden und ob ältere Kollegen geschätzt und gefördert werden.")), 
    CAREER_AND_EDUCATION(SatisfactionCategory.CAREER, UIName.DE("Karriere und Weiterbildung"), UIText.DE("Karriere und Weiterbildung:"), UIText.DE("In dieser Kategorie bewertest Du die Karriereperspektiven bei Musterfirma, ob die Kriterien für beruflichen Aufstieg bekannt sind, Mitarbeiter durch Weiterbildung gefördert werden und ob Musterfirma gute Möglichkeit zur Persönlichkeitsentwicklung bietet.")), 
    WAGE_AND_BENEFITS(SatisfactionCategory.CAREER, UIName.DE("Gehalt und Sozialleistungen"), UIText.DE("Gehalt und Sozialleistungen:"), UIText.DE("In dieser Kategorie bewertest Du die monetären Aspekte bei Musterfirma. Entsprechen die Löhne und Gehälter der Verantwortung? Zahlt Musterfirma ein zufriedenstellendes Gehalt? Werden Sozialleistungen und Benefits geboten? Werden die Gehälter pünktlich bezahlt?")), 
    IMAGE(SatisfactionCategory.CAREER, UIName.DE("Image"), UIText.DE("Image:"), UIText.DE("In dieser Kategorie bewertest Du das Image von Musterfirma. Reden die Mitarbeiter gut über Musterfirma? Stimmt das Image mit der Realität überein?")), 

    /**
     * Seven factors in SERVICE. SatisfactionCategory ties SERVICE to LicenseModule.ADAM, while
     * FEEL, CAREER and TOTAL use LicenseModule.CRM. These factors therefore depend on a different
     * license module than the rest.
     */
    TEAM_DOC(SatisfactionCategory.SERVICE, UIName.DE("TeamDoc"), UIText.DE("TeamDoc:"), UIText.DE("In dieser Kategorie bewertest Du, wie zufrieden Du mit den Dienstleistungen von und der Zusammenarbeit mit TeamDoc bist.")), 
    TEAM_FIN(SatisfactionCategory.SERVICE, UIName.DE("TeamFinLegal"), UIText.DE("TeamFinLegal:"), UIText.DE("In dieser Kategorie bewertest Du, wie zufrieden Du mit den Dienstleistungen von und der Zusammenarbeit mit TeamFin bist.")), 
    TEAM_IT(SatisfactionCategory.SERVICE, UIName.DE("TeamIT"), UIText.DE("TeamIT:"), UIText.DE("In dieser Kategorie bewertest Du, wie zufrieden Du mit den Dienstleistungen von und der Zusammenarbeit mit TeamIT bist.")), 
    TEAM_OFFICE(SatisfactionCategory.SERVICE, UIName.DE("TeamOffice"), UIText.DE("TeamOffice:"), UIText.DE("In dieser Kategorie bewertest Du, wie zufrieden Du mit den Dienstleistungen von und der Zusammenarbeit mit TeamOffice bist.")), 
    TEAM_PS(SatisfactionCategory.SERVICE, UIName.DE("TeamHR"), UIText.DE("TeamHR:"), UIText.DE("In dieser Kategorie bewertest Du, wie zufrieden Du mit den Dienstleistungen von und der Zusammenarbeit mit TeamHROps bist.")), 
    TEAM_RFCEDITOR(SatisfactionCategory.SERVICE, UIName.DE("TeamRFCEditor"), UIText.DE("TeamRFCEditor:"), UIText.DE("In dieser Kategorie bewertest Du, wie zufrieden Du mit den Dienstleistungen von und der Zusammenarbeit mit TeamRFCEditor bist.")), 
    TEAM_BPS(SatisfactionCategory.SERVICE, UIName.DE("TeamBPS"), UIText.DE("TeamBPS:"), UIText.DE("In dieser Kategorie bewertest Du, wie zufrieden Du mit den Dienstleistungen von und der Zusammenarbeit mit TeamBPS bist.")),

    /**
     * OVERALL is the only factor in TOTAL, so getByCategory(SatisfactionCategory.TOTAL) returns a
     * one-element list.
     */
    OVERALL(SatisfactionCategory.TOTAL, UIName.DE("Gesamtbewertung"), UIText.DE("Gesamtbewertung:"), UIText.DE("In dieser Kategorie bewertest Du, wie zufrieden Du insgesamt mit Musterfirma bist."));

    /**
     * The category is set once in the constructor. It is the only field getByCategory filters on.
     */
    private final SatisfactionCategory category;
    private final UIName uiName;
    /**
     * The caption used as a field label, as opposed to uiName, which is the plain display name.
     */
    private final UIText labelCaption;
    /**
     * The instruction text is kept as UIText. Outside the enum it is only reachable through
     * getDescription, which wraps it in a document.
     */
    private final UIText description;
    
    
    /**
     * Holt für eine Kategorie alle enthaltenen Faktoren.
     * 
     * @param category die Kategorie
     * @return die Faktoren dieser Kategorie.
     */
    public static List<SatisfactionFactor> getByCategory(SatisfactionCategory category) {
    	// The method streams over values() and keeps each factor whose category is identical to
    	// the argument, so the result follows declaration order. It builds a new list on every
    	// call. A category with no factors, or null (every constant has a non-null category),
    	// gives an empty list.
    	return Arrays.asList(SatisfactionFactor.values()).stream().filter(factor -> factor.getCategory() == category).collect(Collectors.toList());
    }
    
    /**
     * Konstruiert einen Zufriedenheitsfaktor, mit der zugehörigen Zufriedenheitskategorie,
     * Beschreibung und Anleitungstext.
     *
     * @param category die Kategorie des Faktors (z.B. <code>FEEL</code> oder <code>CAREER</code>)
     * @param uiName der Anzeigename des Faktors
     * @param labelCaption die Beschriftung des Faktors
     * @param description der Anleitungstext des Faktors
     */
    SatisfactionFactor(@NotNull SatisfactionCategory category, @NotNull UIName uiName, @NotNull UIText labelCaption, @NotNull UIText description) {
        // All four arguments come from the constant declarations above and are stored unchanged.
        // Nothing is copied, so the same UIText and UIName instances are shared by every caller of
        // the getters.
        this.category = category;
        this.uiName = uiName;
        this.labelCaption = labelCaption;
        this.description = description;
    }

    /**
     * Gibt den UIName-Namen zurück.
     * 
     * @return UIName dieses Faktors
     */
    public @NotNull UIName getUIName() {
        // Returns the stored instance itself.
        return this.uiName;
    }
    
    /**
     * Gibt den Label-Caption zurück.
     * 
     * @return Label-Caption dieses Faktors
     */
    public @NotNull UIText getLabelCaption() {
        // Returns the stored caption text, which ends with a colon for every constant.
        return this.labelCaption;
    }
    
    /**
     * Gibt die Kategorie zurück.
     * 
     * @return Kategorie dieses Faktors
     */
    public @NotNull SatisfactionCategory getCategory() {
        // Returns the category given at declaration; it never changes for a constant.
        return this.category;
    }
    
        
    /**
     * Gibt die Beschreibung zurück.
     * 
     * @return Beschreibung dieses Faktors
     */
    public MediaDocument getDescription() {
        // A fresh document is built on each call, so a caller that adds blocks to the result
        // cannot affect what later callers get.
        MediaDocument mediaDoc = new MediaDocument();
        // The document holds one paragraph block whose content is the stored UIText, passed as
        // translatable content rather than as an already rendered string.
        mediaDoc.addBlock(new ParagraphBlock(new TranslatableTextContent(this.description)));
        return mediaDoc;
    }
}
