package com.garvorix.shield;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_gamu_shield = 2131165306;
    }
}
