package com.garvorix.usage;

public final class R {
    private R() {}
}
