package com.calnolio.sarah.database.model.changeevent.util.converter;

public class SarahActionIDConverter {
}
