package com.calnolio.sarah.database.model.workspace;

public interface DescriptionEditable {
}
