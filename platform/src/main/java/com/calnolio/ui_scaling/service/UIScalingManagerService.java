package com.calnolio.ui_scaling.service;

public class UIScalingManagerService {
}
