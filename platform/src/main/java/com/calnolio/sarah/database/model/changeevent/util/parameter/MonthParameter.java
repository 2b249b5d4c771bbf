package com.calnolio.sarah.database.model.changeevent.util.parameter;

public class MonthParameter {
}
