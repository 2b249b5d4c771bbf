package com.calnolio.fi_app_integration;

public class AssistantWorkerApi {
}
