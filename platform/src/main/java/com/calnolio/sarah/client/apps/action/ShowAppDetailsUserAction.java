package com.calnolio.sarah.client.apps.action;

public class ShowAppDetailsUserAction {
}
