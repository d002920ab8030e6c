package com.lorbevan.aichat;

public final class R {
    private R() {}

    public static final class drawable {
        public static int icon_l1_alice_margatroid = 0x7f040006;
        public static int icon_l1_aunn_komano = 0x7f040007;
        public static int icon_l1_aya_shameimaru = 0x7f040008;
        public static int icon_l1_benben_tsukumo = 0x7f040009;
        public static int icon_l1_byakuren_hijiri = 0x7f04000a;
        public static int icon_l1_chen = 0x7f04000b;
        public static int icon_l1_chimata_tenkyuu = 0x7f04000c;
        public static int icon_l1_chiyari_tenkajin = 0x7f04000d;
        public static int icon_l1_cirno = 0x7f04000e;
        public static int icon_l1_clownpiece = 0x7f04000f;
        public static int icon_l1_daiyousei = 0x7f040010;
        public static int icon_l1_doremy_sweet = 0x7f040011;
        public static int icon_l1_eika_ebisu = 0x7f040012;
        public static int icon_l1_eirin_yagokoro = 0x7f040013;
        public static int icon_l1_enoko_mitsugashira = 0x7f040014;
        public static int icon_l1_eternity_larva = 0x7f040015;
        public static int icon_l1_flandre_scarlet = 0x7f040016;
        public static int icon_l1_fujiwara_no_mokou = 0x7f040017;
        public static int icon_l1_hata_no_kokoro = 0x7f040018;
        public static int icon_l1_hatate_himekaidou = 0x7f040019;
        public static int icon_l1_hecatia_lapislazuli = 0x7f04001a;
        public static int icon_l1_hieda_no_akyuu = 0x7f04001b;
        public static int icon_l1_hina_kagiyama = 0x7f04001c;
        public static int icon_l1_hong_meiling = 0x7f04001d;
        public static int icon_l1_ibaraki_douji_s_arm = 0x7f04001e;
        public static int icon_l1_ichirin_kumoi = 0x7f04001f;
        public static int icon_l1_iku_nagae = 0x7f040020;
        public static int icon_l1_joon_yorigami = 0x7f040021;
        public static int icon_l1_junko = 0x7f040022;
        public static int icon_l1_kagerou_imaizumi = 0x7f040023;
        public static int icon_l1_kaguya_houraisan = 0x7f040024;
        public static int icon_l1_kanako_yasaka = 0x7f040025;
        public static int icon_l1_kasen_ibaraki = 0x7f040026;
        public static int icon_l1_keiki_haniyasushin = 0x7f040027;
        public static int icon_l1_keine_kamishirasawa = 0x7f040028;
        public static int icon_l1_kisume = 0x7f040029;
        public static int icon_l1_koakuma = 0x7f04002a;
        public static int icon_l1_kogasa_tatara = 0x7f04002b;
        public static int icon_l1_koishi_komeiji = 0x7f04002c;
        public static int icon_l1_komachi_onozuka = 0x7f04002d;
        public static int icon_l1_kosuzu_motoori = 0x7f04002e;
        public static int icon_l1_kutaka_niwatari = 0x7f04002f;
        public static int icon_l1_kyouko_kasodani = 0x7f040030;
        public static int icon_l1_letty_whiterock = 0x7f040031;
        public static int icon_l1_lily_white = 0x7f040032;
        public static int icon_l1_luna_child = 0x7f040033;
        public static int icon_l1_lunasa_prismriver = 0x7f040034;
        public static int icon_l1_lyrica_prismriver = 0x7f040035;
        public static int icon_l1_mai_teireida = 0x7f040036;
        public static int icon_l1_mamizou_futatsuiwa = 0x7f040037;
        public static int icon_l1_marisa_kirisame = 0x7f040038;
        public static int icon_l1_mayumi_joutouguu = 0x7f040039;
        public static int icon_l1_medicine_melancholy = 0x7f04003a;
        public static int icon_l1_megumu_iizunamaru = 0x7f04003b;
        public static int icon_l1_merlin_prismriver = 0x7f04003c;
        public static int icon_l1_mike_goutokuji = 0x7f04003d;
        public static int icon_l1_minamitsu_murasa = 0x7f04003e;
        public static int icon_l1_minoriko_aki = 0x7f04003f;
        public static int icon_l1_misumaru_tamatsukuri = 0x7f040040;
        public static int icon_l1_momiji_inubashiri = 0x7f040041;
        public static int icon_l1_momoyo_himemushi = 0x7f040042;
        public static int icon_l1_mononobe_no_futo = 0x7f040043;
        public static int icon_l1_mystia_lorelei = 0x7f040044;
        public static int icon_l1_narumi_yatadera = 0x7f040045;
        public static int icon_l1_nazrin = 0x7f040046;
        public static int icon_l1_nemuno_sakata = 0x7f040047;
        public static int icon_l1_nitori_kawashiro = 0x7f040048;
        public static int icon_l1_nue_houjuu = 0x7f040049;
        public static int icon_l1_okina_matara = 0x7f04004a;
        public static int icon_l1_parsee_mizuhashi = 0x7f04004b;
        public static int icon_l1_patchouli_knowledge = 0x7f04004c;
        public static int icon_l1_raiko_horikawa = 0x7f04004d;
        public static int icon_l1_ran_yakumo = 0x7f04004e;
        public static int icon_l1_reimu_hakurei = 0x7f04004f;
        public static int icon_l1_reisen = 0x7f040050;
        public static int icon_l1_reisen_udongein_inaba = 0x7f040051;
        public static int icon_l1_remilia_scarlet = 0x7f040052;
        public static int icon_l1_rin_kaenbyou = 0x7f040053;
        public static int icon_l1_ringo = 0x7f040054;
        public static int icon_l1_rumia = 0x7f040055;
        public static int icon_l1_sagume_kishin = 0x7f040056;
        public static int icon_l1_saki_kurokoma = 0x7f040057;
        public static int icon_l1_sakuya_izayoi = 0x7f040058;
        public static int icon_l1_sanae_kochiya = 0x7f040059;
        public static int icon_l1_sannyo_komakusa = 0x7f04005a;
        public static int icon_l1_satono_nishida = 0x7f04005b;
        public static int icon_l1_satori_komeiji = 0x7f04005c;
        public static int icon_l1_seiga_kaku = 0x7f04005d;
        public static int icon_l1_seija_kijin = 0x7f04005e;
        public static int icon_l1_seiran = 0x7f04005f;
        public static int icon_l1_sekibanki = 0x7f040060;
        public static int icon_l1_shiki_eiki_yamaxanadu = 0x7f040061;
        public static int icon_l1_shinmyoumaru_sukuna = 0x7f040062;
        public static int icon_l1_shion_yorigami = 0x7f040063;
        public static int icon_l1_shizuha_aki = 0x7f040064;
        public static int icon_l1_shou_toramaru = 0x7f040065;
        public static int icon_l1_soga_no_tojiko = 0x7f040066;
        public static int icon_l1_son_biten = 0x7f040067;
        public static int icon_l1_star_sapphire = 0x7f040068;
        public static int icon_l1_suika_ibuki = 0x7f040069;
        public static int icon_l1_sumireko_usami = 0x7f04006a;
        public static int icon_l1_sunny_milk = 0x7f04006b;
        public static int icon_l1_suwako_moriya = 0x7f04006c;
        public static int icon_l1_takane_yamashiro = 0x7f04006d;
        public static int icon_l1_tenshi_hinanawi = 0x7f04006e;
        public static int icon_l1_tewi_inaba = 0x7f04006f;
        public static int icon_l1_toyosatomimi_no_miko = 0x7f040070;
        public static int icon_l1_tsukasa_kudamaki = 0x7f040071;
        public static int icon_l1_urumi_ushizaki = 0x7f040072;
        public static int icon_l1_utsuho_reiuji = 0x7f040073;
        public static int icon_l1_wakasagihime = 0x7f040074;
        public static int icon_l1_watatsuki_no_toyohime = 0x7f040075;
        public static int icon_l1_watatsuki_no_yorihime = 0x7f040076;
        public static int icon_l1_wriggle_nightbug = 0x7f040077;
        public static int icon_l1_yachie_kicchou = 0x7f040078;
        public static int icon_l1_yamame_kurodani = 0x7f040079;
        public static int icon_l1_yatsuhashi_tsukumo = 0x7f04007a;
        public static int icon_l1_yoshika_miyako = 0x7f04007b;
        public static int icon_l1_youmu_konpaku = 0x7f04007c;
        public static int icon_l1_yukari_yakumo = 0x7f04007d;
        public static int icon_l1_yukari_yakumo_costume_youkai_that_lurks_in_fantasy = 0x7f04007e;
        public static int icon_l1_yuugi_hoshiguma = 0x7f04007f;
        public static int icon_l1_yuuka_kazami = 0x7f040080;
        public static int icon_l1_yuuma_toutetsu = 0x7f040081;
        public static int icon_l1_yuyuko_saigyouji = 0x7f040082;
        public static int oip_c = 0x7f040090;
        public static int oip_c_1 = 0x7f040091;
        public static int oip_c_2 = 0x7f040092;
        public static int oip_c_3 = 0x7f040093;
        public static int oip_c_4 = 0x7f040094;
        public static int wp = 0x7f040095;
        public static int wp_1 = 0x7f040096;
        public static int wp_2 = 0x7f040097;

        private drawable() {}
    }

    public static final class font {
        public static int msyh = 0x7f050000;

        private font() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;

        private xml() {}
    }
}
