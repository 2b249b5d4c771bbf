/*
 * Maps each daily ETL task type to a builder class name held as a plain string, so this module has
 * no compile-time link to that class.
 */
package com.calnolio.adam.shared;

public enum ETLDailyTaskBuilderType {
    
    WORKINGHOURS("com.calnolio.adam.server.etl.WorkingHoursETLDailyTaskBuilder"),
    PROJECTOVERVIEW("com.calnolio.adam.server.etl.ProjectOverviewETLDailyTaskBuilder");
    
    private final String builderClass;
    
    private ETLDailyTaskBuilderType(String builderClass) {
        this.builderClass = builderClass;
    }
    
    public String getBuilderClass() {
        return builderClass;
    }
    
}
