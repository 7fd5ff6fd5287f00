package com.garrobex.theming;

public final class R {
    public static final class attr {

        public static final int ThemeBaseColor = 0x7f0100a2;
        public static final int ThemeHighlightColor = 0x7f0100a3;
        public static final int ThemeBaseColorSelector = 0x7f0100a4;
    }

    public static final class color {

        public static final int Orange = 0x7f0d0087;
        public static final int Orange_50 = 0x7f0d0097;
        public static final int Orange_100 = 0x7f0d0093;
        public static final int Orange_200 = 0x7f0d0094;
        public static final int Orange_300 = 0x7f0d0095;
        public static final int Orange_400 = 0x7f0d0096;
        public static final int Orange_500 = 0x7f0d0098;
        public static final int Orange_600 = 0x7f0d0099;
        public static final int Orange_700 = 0x7f0d009a;
        public static final int Orange_800 = 0x7f0d009b;
        public static final int Orange_900 = 0x7f0d009c;
        public static final int FreshGreen = 0x7f0d0043;
        public static final int FreshGreen_50 = 0x7f0d0048;
        public static final int FreshGreen_100 = 0x7f0d0044;
        public static final int FreshGreen_200 = 0x7f0d0045;
        public static final int FreshGreen_300 = 0x7f0d0046;
        public static final int FreshGreen_400 = 0x7f0d0047;
        public static final int FreshGreen_500 = 0x7f0d0049;
        public static final int FreshGreen_600 = 0x7f0d004a;
        public static final int FreshGreen_700 = 0x7f0d004b;
        public static final int FreshGreen_800 = 0x7f0d004c;
        public static final int FreshGreen_900 = 0x7f0d004d;
        public static final int OrangeRust = 0x7f0d0088;
        public static final int OrangeRust_50 = 0x7f0d008d;
        public static final int OrangeRust_100 = 0x7f0d0089;
        public static final int OrangeRust_200 = 0x7f0d008a;
        public static final int OrangeRust_300 = 0x7f0d008b;
        public static final int OrangeRust_400 = 0x7f0d008c;
        public static final int OrangeRust_500 = 0x7f0d008e;
        public static final int OrangeRust_600 = 0x7f0d008f;
        public static final int OrangeRust_700 = 0x7f0d0090;
        public static final int OrangeRust_800 = 0x7f0d0091;
        public static final int OrangeRust_900 = 0x7f0d0092;
        public static final int EmeraldGreen = 0x7f0d0038;
        public static final int EmeraldGreen_50 = 0x7f0d003d;
        public static final int EmeraldGreen_100 = 0x7f0d0039;
        public static final int EmeraldGreen_200 = 0x7f0d003a;
        public static final int EmeraldGreen_300 = 0x7f0d003b;
        public static final int EmeraldGreen_400 = 0x7f0d003c;
        public static final int EmeraldGreen_500 = 0x7f0d003e;
        public static final int EmeraldGreen_600 = 0x7f0d003f;
        public static final int EmeraldGreen_700 = 0x7f0d0040;
        public static final int EmeraldGreen_800 = 0x7f0d0041;
        public static final int EmeraldGreen_900 = 0x7f0d0042;
        public static final int BurntYellow = 0x7f0d0017;
        public static final int BurntYellow_50 = 0x7f0d001c;
        public static final int BurntYellow_100 = 0x7f0d0018;
        public static final int BurntYellow_200 = 0x7f0d0019;
        public static final int BurntYellow_300 = 0x7f0d001a;
        public static final int BurntYellow_400 = 0x7f0d001b;
        public static final int BurntYellow_500 = 0x7f0d001d;
        public static final int BurntYellow_600 = 0x7f0d001e;
        public static final int BurntYellow_700 = 0x7f0d001f;
        public static final int BurntYellow_800 = 0x7f0d0020;
        public static final int BurntYellow_900 = 0x7f0d0021;
        public static final int SulphurYellow = 0x7f0d00b4;
        public static final int SulphurYellow_50 = 0x7f0d00b9;
        public static final int SulphurYellow_100 = 0x7f0d00b5;
        public static final int SulphurYellow_200 = 0x7f0d00b6;
        public static final int SulphurYellow_300 = 0x7f0d00b7;
        public static final int SulphurYellow_400 = 0x7f0d00b8;
        public static final int SulphurYellow_500 = 0x7f0d00ba;
        public static final int SulphurYellow_600 = 0x7f0d00bb;
        public static final int SulphurYellow_700 = 0x7f0d00bc;
        public static final int SulphurYellow_800 = 0x7f0d00bd;
        public static final int SulphurYellow_900 = 0x7f0d00be;
        public static final int HyperRed = 0x7f0d0066;
        public static final int HyperRed_50 = 0x7f0d006b;
        public static final int HyperRed_100 = 0x7f0d0067;
        public static final int HyperRed_200 = 0x7f0d0068;
        public static final int HyperRed_300 = 0x7f0d0069;
        public static final int HyperRed_400 = 0x7f0d006a;
        public static final int HyperRed_500 = 0x7f0d006c;
        public static final int HyperRed_600 = 0x7f0d006d;
        public static final int HyperRed_700 = 0x7f0d006e;
        public static final int HyperRed_800 = 0x7f0d006f;
        public static final int HyperRed_900 = 0x7f0d0070;
        public static final int CrimsonRed = 0x7f0d0022;
        public static final int CrimsonRed_50 = 0x7f0d0027;
        public static final int CrimsonRed_100 = 0x7f0d0023;
        public static final int CrimsonRed_200 = 0x7f0d0024;
        public static final int CrimsonRed_300 = 0x7f0d0025;
        public static final int CrimsonRed_400 = 0x7f0d0026;
        public static final int CrimsonRed_500 = 0x7f0d0028;
        public static final int CrimsonRed_600 = 0x7f0d0029;
        public static final int CrimsonRed_700 = 0x7f0d002a;
        public static final int CrimsonRed_800 = 0x7f0d002b;
        public static final int CrimsonRed_900 = 0x7f0d002c;
        public static final int Magenta = 0x7f0d007c;
        public static final int Magenta_50 = 0x7f0d0081;
        public static final int Magenta_100 = 0x7f0d007d;
        public static final int Magenta_200 = 0x7f0d007e;
        public static final int Magenta_300 = 0x7f0d007f;
        public static final int Magenta_400 = 0x7f0d0080;
        public static final int Magenta_500 = 0x7f0d0082;
        public static final int Magenta_600 = 0x7f0d0083;
        public static final int Magenta_700 = 0x7f0d0084;
        public static final int Magenta_800 = 0x7f0d0085;
        public static final int Magenta_900 = 0x7f0d0086;
        public static final int Purple = 0x7f0d009d;
        public static final int Purple_50 = 0x7f0d00a2;
        public static final int Purple_100 = 0x7f0d009e;
        public static final int Purple_200 = 0x7f0d009f;
        public static final int Purple_300 = 0x7f0d00a0;
        public static final int Purple_400 = 0x7f0d00a1;
        public static final int Purple_500 = 0x7f0d00a3;
        public static final int Purple_600 = 0x7f0d00a4;
        public static final int Purple_700 = 0x7f0d00a5;
        public static final int Purple_800 = 0x7f0d00a6;
        public static final int Purple_900 = 0x7f0d00a7;
        public static final int Indigo = 0x7f0d0071;
        public static final int Indigo_50 = 0x7f0d0076;
        public static final int Indigo_100 = 0x7f0d0072;
        public static final int Indigo_200 = 0x7f0d0073;
        public static final int Indigo_300 = 0x7f0d0074;
        public static final int Indigo_400 = 0x7f0d0075;
        public static final int Indigo_500 = 0x7f0d0077;
        public static final int Indigo_600 = 0x7f0d0078;
        public static final int Indigo_700 = 0x7f0d0079;
        public static final int Indigo_800 = 0x7f0d007a;
        public static final int Indigo_900 = 0x7f0d007b;
        public static final int Blue = 0x7f0d0001;
        public static final int Blue_50 = 0x7f0d0006;
        public static final int Blue_100 = 0x7f0d0002;
        public static final int Blue_200 = 0x7f0d0003;
        public static final int Blue_300 = 0x7f0d0004;
        public static final int Blue_400 = 0x7f0d0005;
        public static final int Blue_500 = 0x7f0d0007;
        public static final int Blue_600 = 0x7f0d0008;
        public static final int Blue_700 = 0x7f0d0009;
        public static final int Blue_800 = 0x7f0d000a;
        public static final int Blue_900 = 0x7f0d000b;
        public static final int Green = 0x7f0d004e;
        public static final int Green_50 = 0x7f0d0053;
        public static final int Green_100 = 0x7f0d004f;
        public static final int Green_200 = 0x7f0d0050;
        public static final int Green_300 = 0x7f0d0051;
        public static final int Green_400 = 0x7f0d0052;
        public static final int Green_500 = 0x7f0d0054;
        public static final int Green_600 = 0x7f0d0055;
        public static final int Green_700 = 0x7f0d0056;
        public static final int Green_800 = 0x7f0d0057;
        public static final int Green_900 = 0x7f0d0058;
        public static final int Cyan = 0x7f0d002d;
        public static final int Cyan_50 = 0x7f0d0032;
        public static final int Cyan_100 = 0x7f0d002e;
        public static final int Cyan_200 = 0x7f0d002f;
        public static final int Cyan_300 = 0x7f0d0030;
        public static final int Cyan_400 = 0x7f0d0031;
        public static final int Cyan_500 = 0x7f0d0033;
        public static final int Cyan_600 = 0x7f0d0034;
        public static final int Cyan_700 = 0x7f0d0035;
        public static final int Cyan_800 = 0x7f0d0036;
        public static final int Cyan_900 = 0x7f0d0037;
        public static final int Teal = 0x7f0d00bf;
        public static final int Teal_50 = 0x7f0d00c4;
        public static final int Teal_100 = 0x7f0d00c0;
        public static final int Teal_200 = 0x7f0d00c1;
        public static final int Teal_300 = 0x7f0d00c2;
        public static final int Teal_400 = 0x7f0d00c3;
        public static final int Teal_500 = 0x7f0d00c5;
        public static final int Teal_600 = 0x7f0d00c6;
        public static final int Teal_700 = 0x7f0d00c7;
        public static final int Teal_800 = 0x7f0d00c8;
        public static final int Teal_900 = 0x7f0d00c9;
        public static final int SkyBlue = 0x7f0d00a9;
        public static final int SkyBlue_50 = 0x7f0d00ae;
        public static final int SkyBlue_100 = 0x7f0d00aa;
        public static final int SkyBlue_200 = 0x7f0d00ab;
        public static final int SkyBlue_300 = 0x7f0d00ac;
        public static final int SkyBlue_400 = 0x7f0d00ad;
        public static final int SkyBlue_500 = 0x7f0d00af;
        public static final int SkyBlue_600 = 0x7f0d00b0;
        public static final int SkyBlue_700 = 0x7f0d00b1;
        public static final int SkyBlue_800 = 0x7f0d00b2;
        public static final int SkyBlue_900 = 0x7f0d00b3;
        public static final int Brown = 0x7f0d000c;
        public static final int Brown_50 = 0x7f0d0011;
        public static final int Brown_100 = 0x7f0d000d;
        public static final int Brown_200 = 0x7f0d000e;
        public static final int Brown_300 = 0x7f0d000f;
        public static final int Brown_400 = 0x7f0d0010;
        public static final int Brown_500 = 0x7f0d0012;
        public static final int Brown_600 = 0x7f0d0013;
        public static final int Brown_700 = 0x7f0d0014;
        public static final int Brown_800 = 0x7f0d0015;
        public static final int Brown_900 = 0x7f0d0016;
        public static final int Grey = 0x7f0d0059;
        public static final int Grey_50 = 0x7f0d0060;
        public static final int Grey_100 = 0x7f0d005a;
        public static final int Grey_150 = 0x7f0d005b;
        public static final int Grey_200 = 0x7f0d005c;
        public static final int Grey_300 = 0x7f0d005d;
        public static final int Grey_400 = 0x7f0d005e;
        public static final int Grey_450 = 0x7f0d005f;
        public static final int Grey_500 = 0x7f0d0061;
        public static final int Grey_600 = 0x7f0d0062;
        public static final int Grey_700 = 0x7f0d0063;
        public static final int Grey_800 = 0x7f0d0064;
        public static final int Grey_900 = 0x7f0d0065;
        public static final int SelectedItemOverlay = 0x7f0d00a8;
        public static final int bb_default_basecolor_selector = 0x7f0d0136;
        public static final int bb_raised_button_text_color = 0x7f0d0137;
    }

    public static final class dimen {

        public static final int action_button_min_height_material = 0x7f090057;
        public static final int action_button_min_width_material = 0x7f090058;
    }

    public static final class drawable {

        public static final int bb_button_drawable = 0x7f020056;
        public static final int bb_button_shape = 0x7f020057;
        public static final int list_item_selected_overlay = 0x7f020093;
        public static final int navbar_selectable_background = 0x7f020094;
    }

    public static final class style {

        public static final int BBActionbar = 0x7f0a00ab;
        public static final int BBAlertDialog = 0x7f0a00ac;
        public static final int BBDialog = 0x7f0a00ad;
        public static final int BBFlatButton = 0x7f0a00ae;
        public static final int BBFlatButtonTextAppearance = 0x7f0a00af;
        public static final int BBFlatImageButton = 0x7f0a00b0;
        public static final int BBRaisedButton = 0x7f0a00b1;
        public static final int BBRaisedButtonTextAppearance = 0x7f0a00b2;
        public static final int BBToolbar = 0x7f0a00b3;
        public static final int BlackBerryTheme = 0x7f0a00e1;
        public static final int TextAppearance_BlackBerry_Button_Flat = 0x7f0a013d;
        public static final int TextAppearance_BlackBerry_Button_Raised = 0x7f0a013e;
        public static final int Theme_BlackBerry_Light = 0x7f0a015b;
        public static final int Theme_BlackBerry_Light_Dialog = 0x7f0a015c;
        public static final int Theme_BlackBerry_Light_Dialog_Alert = 0x7f0a015d;
        public static final int Widget_BlackBerry_Light_ActionBar_Solid = 0x7f0a01b8;
        public static final int Widget_BlackBerry_Light_Button = 0x7f0a01b9;
        public static final int Widget_BlackBerry_Light_Button_Borderless = 0x7f0a01ba;
        public static final int Widget_BlackBerry_Light_ImageButton = 0x7f0a01bb;
        public static final int Widget_BlackBerry_Toolbar = 0x7f0a01bc;
    }

    public static final class styleable {
        public static final int[] BlackBerry_Styleables = new int[]{
                0x7f0100a2, 0x7f0100a3, 0x7f0100a4
        };
        public static final int BlackBerry_Styleables_ThemeBaseColor = 0;
        public static final int BlackBerry_Styleables_ThemeHighlightColor = 1;
        public static final int BlackBerry_Styleables_ThemeBaseColorSelector = 2;
    }
}
