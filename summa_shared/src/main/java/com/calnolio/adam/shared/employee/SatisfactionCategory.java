package com.calnolio.adam.shared.employee;

import com.calnolio.lisa.license.LicenseModule;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Verschiedene Zufriedenheitskategorien.
 *
 */
public enum SatisfactionCategory {
    /**
     * Each category names the license module it belongs to: SERVICE is tied to ADAM, the other
     * three to CRM.
     */
    FEEL(UIText.DE("Wohlfühlfaktor"), LicenseModule.CRM), 
    CAREER(UIText.DE("Karrierefaktor"), LicenseModule.CRM), 
    SERVICE(UIText.DE("Servicefaktor"), LicenseModule.ADAM), 
    TOTAL(UIText.DE("Gesamtbewertung"), LicenseModule.CRM);
    
    /**
     * Konstruiert eine Zufriedenheitskategorie mit dem zugehörigen Caption und
     * Modul.
     *
     * @param text der Caption dieser Kategorie
     * @param licenseModule das Lizenzmodul dieser Kategorie
     */
    SatisfactionCategory(@NotNull UIText text, LicenseModule licenseModule) {
        this.text = text;
        this.licenseModule = licenseModule;
    }

    /**
     * Gibt diese Kategorie für den Benutzer als String zurück.
     *
     * @return Das Caption dieser Kategorie
     */
    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString(this.text);
    }
    
    /**
     * Gibt diese Kategorie als Data zurück.
     *
     * @return Das Caption dieser Kategorie
     */
    public @NotNull Data toData() {
        // Returns the UIText itself; toString renders the same text through
        // DisplayDataFormatContextManager instead.
        return this.text;
    }
    
    public LicenseModule getLicenseModule() {
        return this.licenseModule;
    }
    private final UIText text;
    private final LicenseModule licenseModule;
}
