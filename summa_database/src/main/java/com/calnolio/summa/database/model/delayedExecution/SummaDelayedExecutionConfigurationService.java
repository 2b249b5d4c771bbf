/*
 * Maps each delayed-execution configuration type to the parameter configuration class that stores
 * it and to the validator that checks it before the delayed request runs.
 * buildParameterConfigFromXML restores a configuration from a stored XML element.
 * createParameterConfig builds one from a shared request parameter. validate checks that a
 * scheduled parameter can still be executed. The three switches are keyed on the same
 * DelayedExecutionConfigurationType, so a new type needs a case in each to be stored, restored and
 * validated. A type without a case yields null from the builders and false from validate.
 */
package com.calnolio.summa.database.model.delayedExecution;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.delayedexecution.DefaultParameterConfiguration;
import com.calnolio.sarah.database.model.delayedexecution.DelayedExecutionConfigurationService;
import com.calnolio.sarah.database.model.delayedexecution.LegacyFailParameterConfiguration;
import com.calnolio.sarah.database.model.delayedexecution.ParameterConfiguration;
import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;
import com.calnolio.summa.database.model.delayedExecution.validation.CreateTimeLevelValidator;
import com.calnolio.summa.database.model.delayedExecution.validation.MergeElementsValidator;
import com.calnolio.summa.database.model.delayedExecution.validation.TimeLevelSynchConfigValidator;
import com.calnolio.summa.shared.delayedexecution.CreateTimeLevelParameter;
import com.calnolio.summa.shared.delayedexecution.MergeParameter;
import com.calnolio.summa.shared.delayedexecution.PasteOrganizationElementsParameter;
import com.calnolio.summa.shared.delayedexecution.PastePositionsOrAccountsParameter;
import com.calnolio.summa.shared.delayedexecution.SetTimeLevelIntervalParameter;
import com.calnolio.summa.shared.delayedexecution.SynchronizeTimeLevelParameter;
import com.calnolio.summa.shared.delayedexecution.UpdateTimeLevelParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.xml.LNElement;

public class SummaDelayedExecutionConfigurationService implements DelayedExecutionConfigurationService {

    /**
     * Rebuilds a configuration by handing the XML tag to the constructor of the class that matches
     * the type. SYNCHRONIZE_ALL_TIME_LEVELS has no dedicated class and uses
     * DefaultParameterConfiguration. LEGACY_FAIL is restored as a
     * LegacyFailParameterConfiguration, and this is the only method that builds that class.
     */
    @Override
    public ParameterConfiguration buildParameterConfigFromXML(DelayedExecutionConfigurationType conftype,
            LNElement parameterTag) {
        switch (conftype) {
        case MERGE:
            return new PersistentMergeElementsParameter(parameterTag);
        case SYNCHRONIZE_TIME_LEVEL:
            return new PersistentSynchronizeTimeLevelParameter(parameterTag);
        case SYNCHRONIZE_ALL_TIME_LEVELS:
            return new DefaultParameterConfiguration(parameterTag);
        case CREATE_TIME_LEVEL:
            return new PersistentCreateTimeLevelParameter(parameterTag);
        case SET_TIME_LEVEL_MONTH_INTERVAL:
            return new PersistentSetTimeLevelIntervalParameter(parameterTag);
        case UPDATE_TIME_LEVEL:
            return new PersistentUpdateTimeLevelParameter(parameterTag);
        case PASTE_POSITIONS_OR_ACCOUNTS:
            return new PersistentPastePositionsOrAccountsParameter(parameterTag);
        case PASTE_ORGANIZATION_ELEMENTS:
            return new PersistentPasteOrganizationElementsParameter(parameterTag);
        case LEGACY_FAIL:
            return new LegacyFailParameterConfiguration(parameterTag);
        default:
            break;
        }
        // Reached only for a type without a case, so callers receive null rather than an exception
        // and must handle it.
        return null;
    }

    /**
     * Wraps a request parameter in its persistent form. Each cast assumes getType() agrees with
     * the parameter's concrete class, so MERGE must come with a MergeParameter, otherwise a
     * ClassCastException is thrown. LEGACY_FAIL has no case here, so it falls to default and
     * returns null, as any other unlisted type does.
     */
    @Override
    public ParameterConfiguration createParameterConfig(SchedulableRequestMethodParameter param) {
        switch (param.getType()) {
        case MERGE:
            return new PersistentMergeElementsParameter((MergeParameter) param);
        case SYNCHRONIZE_TIME_LEVEL:
            return new PersistentSynchronizeTimeLevelParameter((SynchronizeTimeLevelParameter) param);
        case SYNCHRONIZE_ALL_TIME_LEVELS:
            return new DefaultParameterConfiguration(param);
        case CREATE_TIME_LEVEL:
            return new PersistentCreateTimeLevelParameter((CreateTimeLevelParameter) param);
        case SET_TIME_LEVEL_MONTH_INTERVAL:
            return new PersistentSetTimeLevelIntervalParameter((SetTimeLevelIntervalParameter) param);
        case UPDATE_TIME_LEVEL:
            return new PersistentUpdateTimeLevelParameter((UpdateTimeLevelParameter) param);
        case PASTE_POSITIONS_OR_ACCOUNTS:
            return new PersistentPastePositionsOrAccountsParameter((PastePositionsOrAccountsParameter) param);
        case PASTE_ORGANIZATION_ELEMENTS:
            return new PersistentPasteOrganizationElementsParameter((PasteOrganizationElementsParameter) param);
        default:
            break;
        }
        return null;
    }

    /**
     * Returns true when the parameter passes and false only for a type with no case. A failed
     * check is reported by the validator throwing IllegalUserActionException, not by the return
     * value. A fresh validator is created on each call; the validators shown keep no fields.
     */
    @Override
    public boolean validate(SchedulableRequestMethodParameter param) {
        switch (param.getType()) {
        case MERGE:
            new MergeElementsValidator().validate((MergeParameter) param);
            break;
        case SYNCHRONIZE_TIME_LEVEL:
            new TimeLevelSynchConfigValidator().validate((SynchronizeTimeLevelParameter) param);
            break;
        case CREATE_TIME_LEVEL:
            new CreateTimeLevelValidator().validate((CreateTimeLevelParameter) param);
            break;
        // These five types have no validator and pass without any check.
        case SYNCHRONIZE_ALL_TIME_LEVELS:
        case SET_TIME_LEVEL_MONTH_INTERVAL:
        case UPDATE_TIME_LEVEL:
        case PASTE_POSITIONS_OR_ACCOUNTS:
        case PASTE_ORGANIZATION_ELEMENTS:
            break;
        // A LEGACY_FAIL request is always rejected with a message telling the user that the action
        // cannot run as planned because of a system update and must be scheduled again.
        case LEGACY_FAIL:
            throw new IllegalUserActionException(
                    (Data) UIText.DE(
                            "Die Aktion kann aufgrund eines System-Updates nicht wie geplant ausgeführt werden. Bitte planen Sie die Aktion neu!"));
        default:
            return false;
        }
        return true;
    }

}
