package com.calnolio.app_base;

public class AppContext {
}
