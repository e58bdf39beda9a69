package com.dalranex.magicianstoolkit2;

public final class R {
    public static final class array {
        public static final int delay_array=0x7f060000;
        public static final int exit_mode_array=0x7f060001;
        public static final int image_category=0x7f060002;
        public static final int image_position_array=0x7f060003;
        public static final int move_image_array=0x7f060004;
        public static final int reveal_array=0x7f060005;
        public static final int size_array=0x7f060006;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int Black=0x7f070000;
        public static final int LightGrey=0x7f070001;
        public static final int White=0x7f070002;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int pic0=0x7f020001;
        public static final int pic0_1=0x7f020002;
        public static final int pic0_2=0x7f020003;
        public static final int pic0_3=0x7f020004;
        public static final int pic0_4=0x7f020005;
        public static final int pic0_5=0x7f020006;
        public static final int pic0_6=0x7f020007;
        public static final int pic0_7=0x7f020008;
        public static final int pic0_8=0x7f020009;
        public static final int pic1_1=0x7f02000a;
        public static final int pic1_2=0x7f02000b;
        public static final int pic1_3=0x7f02000c;
        public static final int pic2_1=0x7f02000d;
        public static final int pic2_2=0x7f02000e;
        public static final int pic2_3=0x7f02000f;
        public static final int pic2_4=0x7f020010;
        public static final int pic2_5=0x7f020011;
        public static final int pic2_6=0x7f020012;
        public static final int pic2_7=0x7f020013;
        public static final int pic2_8=0x7f020014;
        public static final int pic3_1=0x7f020015;
        public static final int pic3_2=0x7f020016;
        public static final int pic3_3=0x7f020017;
        public static final int pic3_4=0x7f020018;
        public static final int pic3_5=0x7f020019;
        public static final int pic4_1=0x7f02001a;
        public static final int pic4_2=0x7f02001b;
    }
    public static final class id {
        public static final int ExitModeSpinner=0x7f0a001a;
        public static final int ImagePosition=0x7f0a0016;
        public static final int MoveImageSpinner=0x7f0a0018;
        public static final int ScrollView01=0x7f0a0000;
        public static final int button1=0x7f0a0001;
        public static final int category1=0x7f0a0003;
        public static final int category2=0x7f0a0005;
        public static final int delay1=0x7f0a000e;
        public static final int delay2=0x7f0a0014;
        public static final int delaytext1=0x7f0a000d;
        public static final int delaytext2=0x7f0a0013;
        public static final int exitmodetext=0x7f0a0019;
        public static final int full_widget=0x7f0a001b;
        public static final int imageButton0=0x7f0a0006;
        public static final int imageButton1=0x7f0a0007;
        public static final int imageButton2=0x7f0a0008;
        public static final int imagecategorytext1=0x7f0a0002;
        public static final int imagecategorytext2=0x7f0a0004;
        public static final int imagesizetext1=0x7f0a0009;
        public static final int imagesizetext2=0x7f0a000f;
        public static final int imagestartpositiontext=0x7f0a0015;
        public static final int logo=0x7f0a001c;
        public static final int menu_settings=0x7f0a001d;
        public static final int moveimagetext=0x7f0a0017;
        public static final int reveal1=0x7f0a000c;
        public static final int reveal2=0x7f0a0012;
        public static final int revelationactiontext1=0x7f0a000b;
        public static final int revelationactiontext2=0x7f0a0011;
        public static final int size1=0x7f0a000a;
        public static final int size2=0x7f0a0010;
    }
    public static final class layout {
        public static final int activity_settings=0x7f030000;
        public static final int appwidget_layout=0x7f030001;
        public static final int display_card_activity=0x7f030002;
    }
    public static final class menu {
        public static final int activity_settings=0x7f090000;
    }
    public static final class string {
        public static final int ExitModePrompt=0x7f080000;
        public static final int ImagePositionText=0x7f080001;
        public static final int MoveImagePrompt=0x7f080002;
        public static final int app_name=0x7f080003;
        public static final int delay1prompt=0x7f080004;
        public static final int delay2prompt=0x7f080005;
        public static final int delaytext=0x7f080006;
        public static final int go_button=0x7f080007;
        public static final int image_content=0x7f080008;
        public static final int img_cat1prompt=0x7f080009;
        public static final int img_cat2prompt=0x7f08000a;
        public static final int menu_settings=0x7f08000b;
        public static final int reveal1prompt=0x7f08000c;
        public static final int reveal2prompt=0x7f08000d;
        public static final int revealtext=0x7f08000e;
        public static final int size1prompt=0x7f08000f;
        public static final int size2prompt=0x7f080010;
        public static final int sizetext=0x7f080011;
        public static final int widget_name=0x7f080012;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
        public static final int SpinnerItem=0x7f050002;
        public static final int SpinnerItem_DropDownItem=0x7f050003;
        public static final int TextViewStyle=0x7f050004;
    }
    public static final class xml {
        public static final int appwidget=0x7f040000;
    }
}
