package com.ixdazo.camera_album;

public final class R {
    private R() {}

    public static final class id {
        public static int logListView = 2131231026;
        public static int main = 2131231031;
        public static int otgButton = 2131231135;
        public static int sonyButton = 2131231243;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class drawable {
        public static int ic_notification = 2131165343;
        private drawable() {}
    }

    public static final class xml {
        public static int device_filter = 2132017152;
        public static int provider_paths = 2132017157;
        private xml() {}
    }
}
