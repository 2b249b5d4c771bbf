package com.calnolio.sarah.database.model.changeevent;

public class ChangeEventUserDelegateImpl {
}
