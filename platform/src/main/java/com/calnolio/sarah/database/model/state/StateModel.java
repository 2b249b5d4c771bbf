package com.calnolio.sarah.database.model.state;

public abstract class StateModel {
}
