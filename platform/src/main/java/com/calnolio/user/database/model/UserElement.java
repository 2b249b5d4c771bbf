package com.calnolio.user.database.model;

public interface UserElement extends com.calnolio.identifiable.database.model.Identifiable {
}
