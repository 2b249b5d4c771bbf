package com.calnolio.app_client_base;

public class UIComponentEntryPoint {
}
