package io.github.obnoza;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int app_background = 0x7f020002;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_bridge = 0x7f040000;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_ObnoZa = 0x7f090007;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f0b0000;
    }
}
