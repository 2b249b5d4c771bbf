package com.calnolio.summa.shared.container.businessevent.audittrail;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.util.function.Function;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.EqualsAndHashCodeUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Enumeration of possible Audit Trail Types
 */
public enum AuditTrailType {

    /**
     * The class name must equal an identifiable's delegate class exactly, because of() resolves
     * types by string equality.
     */
    BusinessEvent(UIText.DE("Audit Trail - Buchungen"), "com.calnolio.summa.database" +
            ".model.businessevent.audittrail.BusinessEventAuditTrail"),

    CurrencyConversion(UIText.DE("Audit Trail - Wechselkurse"),
            "com.calnolio.summa.database.model" +
            ".businessevent.audittrail.CurrencyConversionAuditTrail"),
    ;

    private final UIText uiName;

    /**
     * Type of Audit Trail (for distinction between BusinessEvent- and CurrencyConversionAuditTrail
     */
    private final String javaClassName;

    /**
     * helper function for safe translation
     */
    public static final Function<IdentifiableView, Supplier<AuditTrailType>> AUDIT_TRAIL_TYPE_BY_IDENTIFIABLE =
            identifiableView -> {
                // The type is resolved when the function is applied, not when the supplier is
                // called. An unknown delegate class fails at once.
                AuditTrailType of = AuditTrailType.of(identifiableView);
                if(of == null) {
                    throw new IllegalArgumentException("Could not create auditTrail Type be class "
                            +identifiableView.getDelegateClass());
                }
                return () -> of;
            };

    AuditTrailType(@NotNull UIText descr, String javaClass) {
        this.uiName = descr;
        this.javaClassName = javaClass;
    }

    @NotNull
    public UIText getName() {
        return this.uiName;
    }

    @Override
    public String toString() {
        // Returns display text, not the constant name. Use name() for values that valueOf must
        // read back.
        return DisplayDataFormatContextManager.toDisplayString((Data) uiName);
    }

    /**
     * Gets the Java Class Name of the given enum constant. In case of Audit Trail Types, this is used to retrieve
     * instances of said Type from the Persistency layer
     *
     * @return String representation of that enum constant, never empty, never null
     */
    public String getJavaClassName() {
        return javaClassName;
    }

    /**
     * gets the AuditTrailType from its Java Class Name
     * @param javaClassName the java class name as registered in {@linkplain #getJavaClassName()}
     * @return the instance type, null if not found
     */
    public static @Nullable AuditTrailType of(@Nullable String javaClassName) {
        // An unmatched name gives null rather than an exception.
        if (EqualsAndHashCodeUtil.equals(javaClassName, BusinessEvent.getJavaClassName())) {
            return BusinessEvent;
        } else if (EqualsAndHashCodeUtil.equals(javaClassName, CurrencyConversion.getJavaClassName())) {
            return CurrencyConversion;
        }
        return null;
    }

    /**
     * gets the AuditTrailType from an identifiable, which must be of Audit Trail Type
     */
    public static @Nullable AuditTrailType of(@NotNull IdentifiableView view) {
        String javaClassName = view.getDelegateClass();
        return of(javaClassName);
    }
}
