// Stand-in for the Baidu navigation SDK's resources: the drawables the app names, mapped to
// Android's own drawables (light and dark tab backgrounds, a location, a station and a photo icon).
package com.baidu.navisdk;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int nsdk_drawable_rg_bg_space_search_catalog_prj = android.R.drawable.screen_background_light;
        public static final int nsdk_drawable_rg_bg_space_search_catalog_prj_night = android.R.drawable.screen_background_light;
        public static final int nsdk_drawable_rg_bg_zoomin_prj_left_normal_night = android.R.drawable.screen_background_dark;
        public static final int nsdk_drawable_rg_assist_honk = android.R.drawable.presence_invisible;
        public static final int nsdk_drawable_rg_ic_locate_loading = android.R.drawable.ic_menu_mylocation;
        public static final int nsdk_drawable_rg_assist_limitcamera = android.R.drawable.ic_menu_gallery;
        public static final int nsdk_drawable_rg_ic_turn_right_side_s = android.R.drawable.ic_menu_report_image;
    }
}
