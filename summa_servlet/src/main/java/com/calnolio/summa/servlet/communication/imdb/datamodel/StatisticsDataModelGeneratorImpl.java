/*
 * Serves position statistics trees by keeping one PositionStatisticsGenerator for each distinct
 * generator parameter. A read creates the generator for a parameter on first use and delegates to
 * it, and updates are gathered from all generators. Destroying a data model removes a generator
 * only once that generator reports that nothing is left. Every access to the shared map is
 * synchronized on the map itself.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.AbstractIMDBGenerator;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.DataModelUpdate;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.notification.PositionNotificationKey;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link StatisticsDataModelGenerator StatisticsDataModelGenerator}
 */
public class StatisticsDataModelGeneratorImpl
        extends AbstractIMDBGenerator<TreeDataModel>
        implements StatisticsDataModelGenerator {
    /**
     * Each instance serves one FinancialPositionModel, identified by the object id of its
     * parameter, and listens only to position notifications for that id.
     */
    private static class PositionStatisticsGenerator
            extends PositionDataModelGenerator {

        private long objectId;

        private PositionStatisticsGenerator(ObjectDataModelGeneratorParameter parameter) {
            objectId = parameter.getObjectID();
        }

        @Override
        protected TreeDataModel createTreeDataModel() {
            return super.getPositionTreeDataModel(loadPositionModel());
        }

        @Override
        protected NotificationKey[] getNotificationKeys() {
            return new NotificationKey[]{
                    new PositionNotificationKey(this.objectId)
            };
        }

        private FinancialPositionModel loadPositionModel() {
            // The model is loaded again on every tree build rather than cached, and an unknown id
            // raises a runtime exception instead of a checked one.
            return (FinancialPositionModel)
                    IdentifiableManager.current().getIdentifiableThrowRuntimeException(objectId);
        }
    }

    @Override
    public final TreeDataModel executeReadingDataModel(
            @NotNull DataModelGeneratorParameter parameter) throws ServerAccessException {
        // The generator is looked up under the lock, but its read runs outside the lock.
        return getOrCreateGenerator(parameter).executeReadingDataModel(parameter);
    }

    @Override
    public final DataModelUpdate[] getDataModelUpdates() {
        synchronized (this.generatorsByParameter) {
            List<DataModelUpdate> result = new ArrayList<>(1);

            for (PositionStatisticsGenerator pdmg : this.generatorsByParameter.values()) {
                DataModelUpdate[] updates = pdmg.getDataModelUpdates();
                if (updates != null) {
                    result.addAll(Arrays.asList(updates));
                }
            }
            if (!result.isEmpty()) {
                return result.toArray(new DataModelUpdate[result.size()]);
            }
            // Returns null rather than an empty array when no generator has updates, which
            // includes the case where there are no generators.
            return null;
        }
    }

    /**
     * Parameters are the map keys, so two parameters that are equal by equals and hashCode share
     * one generator.
     */
    private final Map<DataModelGeneratorParameter, PositionStatisticsGenerator>
            generatorsByParameter = new HashMap<>();

    @Override
    public final void destroy() {
        synchronized (this.generatorsByParameter) {
            // Child generators are destroyed and the map is cleared before this instance itself is
            // destroyed.
            for (PositionStatisticsGenerator pdmg : this.generatorsByParameter.values()) {
                pdmg.destroy();
            }
            this.generatorsByParameter.clear();
        }
        // destroy this instance
        super.destroy();
    }

    @Override
    public boolean destroyDataModel(DataModelGeneratorParameter parameter) {
        synchronized (this.generatorsByParameter) {
            // destroy generator
            PositionStatisticsGenerator pdmg = this.generatorsByParameter.get(parameter);

            if (pdmg != null && pdmg.destroyDataModel(parameter)) {
                // generator has no registered notification keys any more - destroy the generator
                pdmg.destroy();
                this.generatorsByParameter.remove(parameter);
            }
            // Returns true when no generators remain, which also holds for an unknown parameter if
            // the map is already empty. With generators for A and B, a successful destroy of A
            // returns false because B remains.
            return this.generatorsByParameter.size() == 0;
        }
    }

    private PositionStatisticsGenerator getOrCreateGenerator(DataModelGeneratorParameter parameter) {
        synchronized (this.generatorsByParameter) {
            PositionStatisticsGenerator result = this.generatorsByParameter.get(parameter);

            if (result == null) {
                // Only an ObjectDataModelGeneratorParameter is accepted here; any other parameter
                // type fails this cast. The generator is initialised with this session before it
                // is stored, so stored generators are already initialised.
                result = new PositionStatisticsGenerator((ObjectDataModelGeneratorParameter) parameter);
                result.init(getSession());
                this.generatorsByParameter.put(parameter, result);
            }

            return result;
        }
    }
}
