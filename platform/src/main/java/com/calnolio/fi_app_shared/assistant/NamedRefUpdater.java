package com.calnolio.fi_app_shared.assistant;

public class NamedRefUpdater {
}
