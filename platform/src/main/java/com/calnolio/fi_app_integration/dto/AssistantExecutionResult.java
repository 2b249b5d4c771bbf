package com.calnolio.fi_app_integration.dto;

public class AssistantExecutionResult {
}
