package com.calnolio.fi_api.datalevel;

public class PlanningDataLevelRef {
}
