package com.calnolio.sarah.database.model.state;

public interface State {
}
