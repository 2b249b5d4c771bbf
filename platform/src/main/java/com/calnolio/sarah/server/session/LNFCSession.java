package com.calnolio.sarah.server.session;

public class LNFCSession {
}
