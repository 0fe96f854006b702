package lol.vibeoverflow.jitters;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int face_bouncy = 2131034112;
        public static int face_calm = 2131034113;
        public static int face_eating = 2131034114;
        public static int face_jittery = 2131034115;
        public static int face_sleepy = 2131034116;
        public static int icon = 2131034123;
        public static int jitters_face = 2131034124;
        public static int splash = 2131034138;
    }

    public static final class id {
        private id() {}

        public static int face = 2131099691;
    }

    public static final class layout {
        private layout() {}

        public static int pocket = 2131230729;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131296257;
        public static int pocket_description = 2131296265;
    }

    public static final class style {
        private style() {}

        public static int Theme_Jitters = 2131361797;
    }

    public static final class xml {
        private xml() {}

        public static int pocket_info = 2131492864;
    }
}
