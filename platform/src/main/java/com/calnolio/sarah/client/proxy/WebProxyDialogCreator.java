package com.calnolio.sarah.client.proxy;

public class WebProxyDialogCreator {
}
