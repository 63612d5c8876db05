package com.jalvorix.valhalla;

public final class R {
    private R() {}
}
