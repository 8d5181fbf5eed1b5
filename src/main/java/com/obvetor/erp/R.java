package com.obvetor.erp;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050021;

    public static int purple_200 = 0x7f05004c;

    public static int purple_500 = 0x7f05004d;

    public static int purple_700 = 0x7f05004e;

    public static int teal_200 = 0x7f05005b;

    public static int teal_700 = 0x7f05005c;

    public static int white = 0x7f050061;

    private color() {}
  }

  public static final class drawable {
    public static int app_logo = 0x7f07004f;

    public static int ic_launcher_background = 0x7f07005e;

    public static int ic_launcher_foreground = 0x7f07005f;

    public static int scan = 0x7f07006d;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;

    public static int author = 0x7f0e001e;

    public static int book_title = 0x7f0e001f;

    public static int copyright_recognition = 0x7f0e0029;

    public static int isbn = 0x7f0e0030;

    public static int isbn_input_hint = 0x7f0e0031;

    public static int joint_venture_price = 0x7f0e0032;

    public static int manual_pricing = 0x7f0e0075;

    public static int price = 0x7f0e0078;

    public static int product_archive_title = 0x7f0e0079;

    public static int publication_date = 0x7f0e007a;

    public static int publisher = 0x7f0e007b;

    public static int scan_barcode_button = 0x7f0e007e;

    public static int scraped_avg_price = 0x7f0e007f;

    public static int scraped_inventory = 0x7f0e0080;

    public static int scraped_sales = 0x7f0e0081;

    public static int upload_image = 0x7f0e008d;

    private string() {}
  }

  public static final class style {
    public static int Theme_MyApplication = 0x7f0f010f;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f110000;

    public static int data_extraction_rules = 0x7f110001;

    public static int file_paths = 0x7f110002;

    public static int network_security_config = 0x7f110003;

    private xml() {}
  }
}
