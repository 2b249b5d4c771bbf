/*
 * Builds a typed ChangeEventParameter from a stored parameter by switching on its numeric key.
 * Each known key from 5003 to 5039 picks one parameter class, which is given the stored value
 * unchanged; how that value is read is left to that class. Keys without a case here, including the
 * gaps in that range, go to SarahChangeEventParameterConverter, so this table extends or overrides
 * that converter. The class keeps no state, so the order of calls does not matter.
 * SummaChangeEventColumnValueConverter reaches this class through convertParameter.
 */
package com.calnolio.summa.database.model.changeevent.util.converter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.changeevent.server.PersistentChangeEventParameter;
import com.calnolio.sarah.database.model.changeevent.util.converter.SarahChangeEventParameterConverter;
import com.calnolio.summa.database.model.changeevent.util.parameter.AuditTrailUnlockedParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.BaseContextualBEFolderValuationLevelParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.ConversionTypeParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.CounterBookingTypeParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.CurrencyRateParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.DecimalDigitsParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.DurationRateParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.IDParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.InstantRateParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.LegacyMonthRangeParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.LegalEntityPartnerParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.MonthRangeParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.NegativeParentParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.NegativePositionParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.PhaseParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.PhaseStateParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.PositiveParentParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.PositivePositionParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.RFCAuthorParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.RFCStateParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.RFCTitleParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.ReasonParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.ShareOwnerParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.ShareOwnerShipParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.TargetAccountParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.TargetBusinessUnitParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.TargetContextualBEFolderValuationLevelParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.TargetValuationLevelParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.TemplateParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.TransactionCategoryParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.YTDBeginParameter;
import com.calnolio.summa.database.model.changeevent.util.parameter.YTDRateParameter;

//
// konvertiert Parameter von Änderungsereignissen
//
public final class SummaChangeEventParameterConverter {

    /**
     * The constructor always throws IllegalStateException. This makes even reflective
     * instantiation fail, so only the static convert method can be used.
     */
    private SummaChangeEventParameterConverter() {
        throw new IllegalStateException("snh");
    }

    /**
     * The key decides the parameter class, and the value is passed on untouched. A null argument
     * fails with NullPointerException at the first getKey call, before any converter is chosen. A
     * new object is created on every call, so callers never share a returned parameter.
     */
    public static ChangeEventParameter convert(PersistentChangeEventParameter persistentChangeEventParameter) {
        // Parameter keys are a separate set of numbers from action IDs. For example, key 5005 here
        // builds an IDParameter, while action 5005 in SummaActionIDConverter means "Beleg
        // endgültig abgeschlossen". The cases are not in numeric order, but each label is unique,
        // so their order has no effect on which one matches.
        switch (persistentChangeEventParameter.getKey()) {
            case 5005:
                return new IDParameter(persistentChangeEventParameter.getValue());
            case 5012:
                return new TargetAccountParameter(persistentChangeEventParameter.getValue());
            case 5014:
                return new TargetValuationLevelParameter(persistentChangeEventParameter.getValue());
            case 5013:
                return new TargetBusinessUnitParameter(persistentChangeEventParameter.getValue());
            case 5011:
                return new ReasonParameter(persistentChangeEventParameter.getValue());
            case 5015:
                return new TemplateParameter(persistentChangeEventParameter.getValue());
            case 5016:
                return new TransactionCategoryParameter(persistentChangeEventParameter.getValue());
            case 5008:
                return new NegativeParentParameter(persistentChangeEventParameter.getValue());
            case 5019:
                return new NegativePositionParameter(persistentChangeEventParameter.getValue());
            case 5010:
                return new PositiveParentParameter(persistentChangeEventParameter.getValue());
            case 5018:
                return new PositivePositionParameter(persistentChangeEventParameter.getValue());
            case 5020:
                return new CurrencyRateParameter(persistentChangeEventParameter.getValue());
            case 5006:
                return new InstantRateParameter(persistentChangeEventParameter.getValue());
            case 5004:
                return new DurationRateParameter(persistentChangeEventParameter.getValue());
            // Keys 5021 and 5007 both describe month ranges but build different classes:
            // MonthRangeParameter and LegacyMonthRangeParameter. A stored key therefore decides
            // which parser reads the same kind of value.
            case 5021:
                return new MonthRangeParameter(persistentChangeEventParameter.getValue());
            case 5007:
                return new LegacyMonthRangeParameter(persistentChangeEventParameter.getValue());
            case 5003:
                return new DecimalDigitsParameter(persistentChangeEventParameter.getValue());
            case 5028:
                return new CounterBookingTypeParameter(persistentChangeEventParameter.getValue());
            case 5022:
                return new LegalEntityPartnerParameter(persistentChangeEventParameter.getValue());
            case 5027:
                return new YTDBeginParameter(persistentChangeEventParameter.getValue());
            // Key 5023 builds a YTDRateParameter, while the neighbouring key 5027 builds a
            // YTDBeginParameter. The two year-to-date values are told apart only by their key.
            case 5023:
                return new YTDRateParameter(persistentChangeEventParameter.getValue());
            case 5026:
                return new ConversionTypeParameter(persistentChangeEventParameter.getValue());
            case 5025:
                return new AuditTrailUnlockedParameter(persistentChangeEventParameter.getValue());
            case 5030:
                return new ShareOwnerShipParameter(persistentChangeEventParameter.getValue());
            case 5031:
                return new ShareOwnerParameter(persistentChangeEventParameter.getValue());
            case 5033:
                return new TargetContextualBEFolderValuationLevelParameter(persistentChangeEventParameter.getValue());
            case 5034:
                return new BaseContextualBEFolderValuationLevelParameter(persistentChangeEventParameter.getValue());
            case 5035:
                return new PhaseParameter(persistentChangeEventParameter.getValue());
            case 5036:
                return new PhaseStateParameter(persistentChangeEventParameter.getValue());
            case 5037:
                return new RFCStateParameter(persistentChangeEventParameter.getValue());
            case 5038:
                return new RFCTitleParameter(persistentChangeEventParameter.getValue());
            case 5039:
                return new RFCAuthorParameter(persistentChangeEventParameter.getValue());
            // Keys 5009, 5017, 5024, 5029 and 5032 have no case here. Like every key below 5003 or
            // above 5039, they are handed in full to SarahChangeEventParameterConverter, and its
            // result is returned as is.
            default:
                return SarahChangeEventParameterConverter.convert(persistentChangeEventParameter);
        }
    }
}
