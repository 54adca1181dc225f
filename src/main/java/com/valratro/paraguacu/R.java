package com.valratro.paraguacu;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int amarelo = 0x7f05001b;

    public static int fundo = 0x7f050034;

    public static int texto = 0x7f050059;

    public static int texto_2 = 0x7f05005a;

    public static int verde = 0x7f05005d;

    public static int verde_escuro = 0x7f05005e;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f07005f;

    public static int ic_sem_conexao = 0x7f070060;
  }

  public static final class id {
    private id() {}

    public static int btn_tentar = 0x7f080041;

    public static int offline = 0x7f08006f;

    public static int progresso = 0x7f080074;

    public static int raiz = 0x7f080076;

    public static int swipe = 0x7f080096;

    public static int tela_cheia = 0x7f0800a5;

    public static int web = 0x7f0800b9;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;

    public static int sem_conexao_texto = 0x7f0d0025;

    public static int sem_conexao_titulo = 0x7f0d0026;

    public static int tentar_de_novo = 0x7f0d0028;
  }

  public static final class style {
    private style() {}

    public static int Theme_ValraTro = 0x7f0e0114;

    public static int Theme_ValraTro_Splash = 0x7f0e0115;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f100000;

    public static int network_security_config = 0x7f100001;
  }
}
