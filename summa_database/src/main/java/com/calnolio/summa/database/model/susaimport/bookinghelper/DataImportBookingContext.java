package com.calnolio.summa.database.model.susaimport.bookinghelper;

import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Callbacks the booking helpers use to set the period, build names, locate partner models and
 * record company names.
 */
public interface DataImportBookingContext {

    /**
     * Set by book() before any business event is built. The analysis helper passes the span from
     * the first to the last booking month.
     */
    void setBookingPeriod(@NotNull MonthRange p);

    /**
     * Hook method for the creation of the name of the imported value. For example a prefix to the given name can be returned.
     *
     * @param financialArea : The financial area
     * @param companyId     : The company id, may be null.
     * @param originalName  : The original name, contained in the import document.
     */
    Name getImportName(@NotNull FinancialArea financialArea, @Nullable String companyId, @Nullable String originalName);

    /**
     * Gives the target location for the partner model, where the given fi area and referenceNumber should be saved to.
     *
     * @param financialArea
     * @param referenceNumber
     * @param companyName
     */
    @NotNull
    MasterCapable getMasterCapable(@NotNull FinancialArea financialArea, @Nullable String referenceNumber, @Nullable String companyName);

    /**
     * Called once per imported entry, so the same area and reference arrive repeatedly, possibly
     * with different categories.
     */
    void registerCompanyName(@NotNull FinancialArea financialArea, @Nullable String reference, @Nullable String category);

    /**
     * @return - The document used for imported descriptions, may be null.
     */
    @Nullable
    PersistentMediaDocument getPersistentDescriptionDocument();
}
