package moe.banana.support;

public final class R {
    public final static class anim {
        public static final int toast_enter = 2131034130;
        public static final int toast_exit = 2131034131;
    }

    public final static class style {
        public static final int ToastCompat = 2131296602;
        public static final int ToastCompat_Animation = 2131296603;
    }
}
