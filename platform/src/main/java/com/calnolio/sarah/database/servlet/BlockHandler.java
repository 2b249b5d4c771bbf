package com.calnolio.sarah.database.servlet;

public interface BlockHandler {
}
