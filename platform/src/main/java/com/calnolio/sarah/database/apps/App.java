package com.calnolio.sarah.database.apps;

public class App {
}
