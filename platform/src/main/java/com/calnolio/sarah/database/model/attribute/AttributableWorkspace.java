package com.calnolio.sarah.database.model.attribute;

public interface AttributableWorkspace {
}
