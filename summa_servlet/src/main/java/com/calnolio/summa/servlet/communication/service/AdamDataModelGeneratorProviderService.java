/*
 * Tells the communication framework which server-side generator implementation to build for each
 * data model generator interface. Each entry maps an integer key, which getGeneratorKey derives
 * from the shared interface class, to a constructor reference that serves as an AccessCreator. The
 * map holds nine entries, one per interface. Every call builds a new map, so callers cannot share
 * or alter each other's results.
 */
package com.calnolio.summa.servlet.communication.service;

import com.calnolio.adam.servlet.communication.imdb.datamodel.AssignmentNodeDataModelGeneratorImpl;
import com.calnolio.adam.servlet.communication.imdb.datamodel.ExpenseCategoryDataModelGeneratorImpl;
import com.calnolio.adam.servlet.communication.imdb.datamodel.SimpleCategoryDataModelGeneratorImpl;
import com.calnolio.adam.servlet.communication.imdb.datamodel.SourceCodeStringDataModelGeneratorImpl;
import com.calnolio.adam.servlet.communication.imdb.datamodel.employee.EmployeeFormDataModelGeneratorImpl;
import com.calnolio.adam.servlet.communication.imdb.datamodel.employee.EmployeeFormEntryCategoryDataModelGeneratorImpl;
import com.calnolio.adam.servlet.communication.imdb.datamodel.employee.EmployeeFormEntryDataModelGeneratorImpl;
import com.calnolio.adam.servlet.communication.imdb.datamodel.employee.EmployeePositionDataModelGeneratorImpl;
import com.calnolio.adam.servlet.communication.imdb.datamodel.lucanetengage.CalnoLioEngageFormDataModelGeneratorImpl;
import com.calnolio.adam.shared.communication.datamodel.AssignmentNodeDataModelGenerator;
import com.calnolio.adam.shared.communication.datamodel.EmployeeFormDataModelGenerator;
import com.calnolio.adam.shared.communication.datamodel.EmployeeFormEntryCategoryDataModelGenerator;
import com.calnolio.adam.shared.communication.datamodel.EmployeeFormEntryDataModelGenerator;
import com.calnolio.adam.shared.communication.datamodel.EmployeePositionDataModelGenerator;
import com.calnolio.adam.shared.communication.datamodel.ExpenseCategoryDataModelGenerator;
import com.calnolio.adam.shared.communication.datamodel.CalnoLioEngageFormDataModelGenerator;
import com.calnolio.adam.shared.communication.datamodel.SimpleCategoryDataModelGenerator;
import com.calnolio.adam.shared.communication.datamodel.SourceCodeStringDataModelGenerator;
import com.calnolio.sarah.server.communication.framework.datamodel.ImdbAccessDataModelGenerator;
import com.calnolio.sarah.server.communication.framework.internal.AccessCreator;
import com.calnolio.sarah.server.communication.framework.service.DataModelGeneratorProviderService;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AdamDataModelGeneratorProviderService implements DataModelGeneratorProviderService {

    /**
     * Result keys are interface keys and values are factories; with a HashMap, registering one
     * interface twice would keep only the later entry.
     */
    @NotNull
    @Override
    public Map<Integer, AccessCreator<ImdbAccessDataModelGenerator>> getAccessCreators() {
        final Map<Integer, AccessCreator<ImdbAccessDataModelGenerator>> result = new HashMap<>();

        // The cast types each constructor reference as an AccessCreator of the common generator
        // type. That way implementations of different classes fit under one map value type, and
        // the key must come from the interface the implementation serves.
        result.put(getGeneratorKey(SourceCodeStringDataModelGenerator.class),
                   (AccessCreator<ImdbAccessDataModelGenerator>) SourceCodeStringDataModelGeneratorImpl::new);
        result.put(getGeneratorKey(ExpenseCategoryDataModelGenerator.class),
                   (AccessCreator<ImdbAccessDataModelGenerator>) ExpenseCategoryDataModelGeneratorImpl::new);
        result.put(getGeneratorKey(SimpleCategoryDataModelGenerator.class),
                   (AccessCreator<ImdbAccessDataModelGenerator>) SimpleCategoryDataModelGeneratorImpl::new);
        result.put(getGeneratorKey(AssignmentNodeDataModelGenerator.class),
                   (AccessCreator<ImdbAccessDataModelGenerator>) AssignmentNodeDataModelGeneratorImpl::new);
        // The four employee-related generators are registered under separate keys, each with its
        // own implementation.
        result.put(getGeneratorKey(EmployeeFormEntryCategoryDataModelGenerator.class),
                   (AccessCreator<ImdbAccessDataModelGenerator>) EmployeeFormEntryCategoryDataModelGeneratorImpl::new);
        result.put(getGeneratorKey(EmployeeFormEntryDataModelGenerator.class),
                   (AccessCreator<ImdbAccessDataModelGenerator>) EmployeeFormEntryDataModelGeneratorImpl::new);
        result.put(getGeneratorKey(EmployeePositionDataModelGenerator.class),
                   (AccessCreator<ImdbAccessDataModelGenerator>) EmployeePositionDataModelGeneratorImpl::new);
        result.put(getGeneratorKey(EmployeeFormDataModelGenerator.class),
                   (AccessCreator<ImdbAccessDataModelGenerator>) EmployeeFormDataModelGeneratorImpl::new);
        result.put(getGeneratorKey(CalnoLioEngageFormDataModelGenerator.class),
                   (AccessCreator<ImdbAccessDataModelGenerator>) CalnoLioEngageFormDataModelGeneratorImpl::new);

        // The map is returned as a mutable HashMap, and no entry depends on another.
        return result;
    }
}
