package com.pelbeno.mu;

public final class R {

    public static final class drawable {
        public static final int fondo_rise = 2130837506;
        public static final int ic_mu = 2130837507;
        public static final int ic_notificacion = 2130837508;
        public static final int logo_rise = 2130837515;
        public static final int boton_lava = 2130837504;
        public static final int niebla_baja = 2130837516;
        public static final int dialogo_fondo = 2130837505;
        public static final int ic_social_web = 2130837513;
        public static final int ic_social_tiktok = 2130837512;
        public static final int ic_social_instagram = 2130837511;
        public static final int ic_social_discord = 2130837509;
        public static final int ic_social_facebook = 2130837510;
        public static final int ic_social_youtube = 2130837514;
    }

    public static final class color {
        public static final int icono_fondo = 2130771968;
    }

    public static final class xml {
        public static final int network_security_config = 2131034112;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
        public static final int ic_launcher_foreground = 2130903041;
        public static final int ic_launcher_round = 2130903042;
    }

    public static final class style {
        public static final int AppTheme = 2130968576;
        public static final int MuDialogo = 2130968577;
    }
}
