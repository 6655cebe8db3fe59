/*
 * Builds a localized store-selection page as one HTML string. A fixed table holds translated
 * texts, with one row per message and one column per language. A column is chosen from the game
 * language, then the OS language, then English. Each row's cell for that column, or the English
 * cell when it is empty, is passed to the builder. The builder wraps the texts in inline CSS for
 * landscape and portrait screens and two links that carry a fixed result value per store. The only
 * path is getShowPaymentLocalHTMLSource calling selectLanguage and then createHTMLSource; the code
 * only reads the table.
 */
package com.daldavel.module.hiveiap;

import android.content.Context;
import android.text.TextUtils;

import com.daldavel.module.manager.ModuleManager;

import java.util.Locale;

/**
 * Holds only static members and no instance state, so callers use the class directly without
 * creating it.
 */
class HiveIAPWardCatalog
{
    /**
     * Seven rows, each with sixteen columns. The column order must match the indices
     * selectLanguage returns: 0 is English, 1 Korean, and so on through 15.
     * getShowPaymentLocalHTMLSource reads rows by position. Row 0 becomes TITLE, row 1 the
     * heading, rows 2 and 3 the info paragraph, rows 4 and 5 the two button labels, and row 6 the
     * bottom notice. Adding a language means adding a cell at the same position in every row and a
     * branch in selectLanguage. A row shorter than the chosen index throws
     * ArrayIndexOutOfBoundsException. final fixes only the array reference, not the cells.
     */
    protected final static String hiveIAPWardCatalogArray[][] =
    {
        // Select Shop
        {
        	"Select Shop",
        	"상점선택",
        	"Sélectionne un shop",
        	"Wähle Shop",
			"ショップ選択",
			"计费方式选择",
			"商城選擇",
			"Выбрать магазин",
			"Seleccionar Tienda", 
			"Selecione Loja",
			"Pilih Toko",
			"Pilih Kedai",
			"Chọn Cửa Hàng",
			"เลือกร้านค้า",
			"Seleziona il negozio",
			"Mağaza Seç"
        },
        
        // Lebi Shop is only available in China.
        {
        	"Lebi Shop is only available in China.",
        	"러비는 중국대륙에서만 사용됩니다.",
        	"Le lebi shop est seulement disponible en Chine.",
        	"Lebi Shop ist nur in China verfügbar.",
        	"Lebiは中国でのみ使われます。",
        	"乐币仅限中国大陆地区使用。",
        	"大廳只在中國地區可以使用",
        	"Lebi используется только в Китае.",
        	"Tienda Lebi sólo está disponible en China.",
			"Loja Lebi só está disponível na China.",
			"Toko Lebi hanya bisa digunakan di Tiongkok.",
			"Kedai Lebi hanya digunakan di China.",
			"Cửa Hàng Lebi chỉ khả dụng ở Trung Quốc.",
			"ร้านค้า Lebi มีเฉพาะประเทศจีน",
			"Lebi Shop è disponibile solo in Cina.",
			"Lebi Mağazası sadeçe Çin'de mevcuttur.",
        },
        
        // Lebi can be used to buy items in all games.
        {
        	"Lebi can be used to buy items in all games.",
        	"러비는 모든 게임내 아이템 구매가 가능합니다.",
        	"Lebi peut être utilisé pour acheter des objets dans tous les jeux.",
        	"Lebi kann genutzt werden, um in allen Spielen Items zu kaufen.",
        	"Lebiでは全てのゲームのアイテムを購入できます。",
        	"乐币可用于购买乐币商店所有游戏的道具。",
        	"樂幣可用於購買樂幣商店內所有遊戲的道具。", 
        	"Все внутриигровые покупки в игре могут быть совершены через Lebi.",
        	"Lebi se puede usar para comprar artículos en todos los juegos.",
			"Lebi pode ser usada para comprar itens em todos os jogos.",
			"Lebi bisa digunakan untuk membeli item semua game.",
			"Lebi boleh digunakan untuk membeli barangan dalam semua permainan.",
			"Có thể dùng Lebi để mua vật phẩm trong tất cả các game.",
			"คุณสามารถใช้ Lebi ในการซื้อไอเท็มต่างๆ ได้ทุกเกม",
			"Puoi usare Lebi per acquistare oggetti in tutti i giochi.",
			"Lebi, tüm oyunlarda nesne satın alımı için kullanılır."
        },

        // Alipay, Tenpay, bank cards, and carrier pre-paid cards can be used to recharge Lebi.
        {
        	"Alipay, Tenpay, bank cards, and carrier pre-paid cards can be used to recharge Lebi.", 
        	"러비는 알리페이, 탠페이, 은행카드, 운영사 충전카드등 충전 방법을 지원합니다.",
        	"Alipay, Tenpay, les cartes bancaires, et les cartes prépayées des opérateurs peuvent être utilisés pour recharger Lebi.",
        	"Alipay, Tenpay, Bankkarten und Betreiber-Prepaidkarten können zur Aufladung von Lebi genutzt werden.",
        	"LebiはAlipay、Tenpay、銀行カード、プリペイドカードなどでチャージできます。",
        	"乐币支持支付宝、财付通、银行卡、手机充值卡等方式充值。",
        	"大廳內購買時可使用支付寶,財付通, 銀行核發卡, 預付卡..等方式加值",
        	"Пополнение Lebi может быть осуществлено с помощью Alipay, Tenpay, банковских карт, предоплаченных карт.",
        	"Alipay, Tenpay, tarjetas bancarias, y tarjetas portadores de prepago pueden ser utilizados para recargar Lebi.",
			"Alipay, Tenpay, cartão do banco, e cartão pré-pago do portador podem ser usados para recarregar Lebi.",
			"Alipay, Tenpay, kartu bank, dan kartu pre-paid provider bisa digunakan untuk isi ulang Lebi.",
			"Alipay, Tenpay, kad bank, dan kad pra-bayar pembawa boleh digunakan untuk caj semula Lebi.",
			"Có thể nạp tiền vào Lebi thông qua Alipay, Tenpay, thẻ ngân hàng và thẻ điện thoại trả trước.",
			"สามารถใช้ Alipay, Tenpay, บัตรเครดิตธนาคาร และบัตรเติมเงินของผู้ให้บริการต่างๆ ในการเติม Lebi ได้",
			"Puoi usare Alipay, Tenpay, carte bancarie e carte telefoniche prepagate per ricaricare Lebi.",
			"Alipay, Tenpay, banka kartları ve taşıyıcı ön ödemeli kartlar Lebi'nin dolumu için kullanılabilir."
        },

        // Lebi
        {
        	"Lebi",
        	"Lebi", // 러비
        	"Lebi",
        	"Lebi",
			"Lebi",
			"乐币", // 乐币
			"樂幣", //　樂幣
			"Lebi",
			"Lebi", 
			"Lebi",
			"Lebi",
			"Lebi", // Malay
			"Lebi",
			"Lebi",
			"Lebi",
			"Lebi"
        },

        // Google Play
        {
        	"Google Play",
        	"googleplay", // 영문대로 표기
        	"Google Play",
        	"Google Play",
			"Google Play",
			"Google Play",
			"googleplay", // 영문대로 표기
			"Google Play",
			"Google Play", 
			"Google Play",
			"Google Play",
			"Google Play",
			"Google Play",
			"Google Play",
			"Google Play",
			"Google Play"
        },

        // You can go to Settings to change the Shop later.
        {
        	"You can go to Settings to change the Shop later.",
        	"이후 상점변경은 설정에서 하실 수 있습니다. ",
        	"Tu peux aller dans les Paramètres pour changer le shop.",
        	"Der Shop kann später in den Einstellungen geändert werden.",
        	"ショップは設定で変更できます。",
        	"随时可在设置中变更计费方式。",
        	"變更商城內容資料可在設定完成",
        	"Стор может быть сменен в Настройках.",
        	"Puedes ir a la Configuraciones para cambiar la Tienda después.",
			"Você pode ir para Configuração para mudar a Loja depois.",
			"Silakan akses Settings Pengaturan untuk mengubah Toko.",
			"Sila pergi ke Penetapan untuk menukar Kedai nanti.",
			"Bạn có thể vào phần Cài đặt để thay đổi Cửa hàng sau.",
			"คุณสามารถไปที่ ตั้งค่าเกม เพื่อเปลี่ยนร้านค้าในภายหลังได้",
			"Puoi aprire le Impostazioni e scegliere un altro negozio in qualsiasi momento.",
			"Mağazayı sonra değiştirmek için Ayarlar'a gidebilirsin."
        },
    };

    /**
     * Returns the whole page as one string. Each text argument is inserted verbatim between tags
     * with no escaping, so a table cell must already be text that is valid inside HTML; a literal
     * '<' or '&' would be read as markup. The arguments are positional Strings, so their order
     * must match the call in getShowPaymentLocalHTMLSource.
     */
    private static String createHTMLSource(final String TITLE, final String BODY_LINE1, final String BODY_LINE2, final String BODY_LINE3,
        final String LEBI, final String GOOGLEPLAY, final String WARNING_MSG)
    {
        // Each button's href is this prefix followed by a fixed lowercase result value. Tapping a
        // button therefore navigates to a URL whose result query parameter names the store. The
        // page has no script, so this navigation is the only way the choice leaves the page.
        final String SCHEME_SHOPSELECTRESULT = "c2s://marketSelectResult?result=";
        
        // Every line appended below ends with \r\n except the closing html tag, so the returned
        // string has no trailing line break.
        StringBuilder htmlSRC = new StringBuilder();
        
        // The lang attribute stays "en" whatever column was chosen; only the visible texts change
        // with the language.
        htmlSRC.append("<html lang=\"en\">\r\n");
        htmlSRC.append("<head>\r\n");
        htmlSRC.append("<meta charset=\"utf-8\" />\r\n");
        // Sets the layout width to the device width and pins the scale at 1.0 with zoom disabled,
        // so the px values in the CSS below map to device-independent pixels and the breakpoints
        // compare against them.
        htmlSRC.append("<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0; user-scalable=no;\" />\r\n");
        // Asks the browser not to turn digit runs in the texts into tappable phone links.
        htmlSRC.append("<meta name=\"format-detection\" content=\"telephone=no\" />\r\n");
        // This first style block applies when the screen is in landscape or its aspect ratio is at
        // least 13:9 (about 1.44). The rules below are base values, and the @media blocks inside
        // override them by screen height.
        htmlSRC.append("<style media=\"only screen and (orientation : landscape),(min-aspect-ratio: 13/9)\" >\r\n");
        htmlSRC.append("@charset \"utf-8\";\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("/* Daldavel HIVE Team. Author : Alex Morgan 2015-06-12. Edit : Alex Morgan 2015-06-12 */\r\n");
        // A root font-size of 62.5% of the 16px default gives 10px per rem. At base size the
        // 3.4rem heading is 34px, the 2.6rem paragraph 26px and the 3.2rem buttons 32px. Each
        // breakpoint below scales the whole text by changing only this percentage.
        htmlSRC.append("html\t{height:100%;-webkit-text-size-adjust:none;font-size:62.5%;}\r\n");
        htmlSRC.append("body\t\t{height:100%;margin:0;padding:0;font-family:HelveticaNeue, sans-serif;background:#bd1e00 url('http://images.example/markup/img/2015/iap/l_bg_body.png') no-repeat 0 0;background-size:100% auto;}\r\n");
        htmlSRC.append("\r\n");
        // The container fills the viewport. Its large top padding leaves room for the background
        // image drawn at the top left. border-box keeps that padding inside the 100% height, so
        // the page does not grow past the screen.
        htmlSRC.append("#HIVEselectshop\t{width:100%;height:100%;position:relative;margin:0;padding:228px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 60px 40px;background-size:140px 159px;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n");
        // The heading text is fully transparent, so only the logo background image shows. Absolute
        // positioning anchors it to the top-right corner of the relatively positioned container.
        htmlSRC.append("#HIVEselectshop h1\t{width:126px;height:22px;position:absolute;top:30px;right:30px;margin:0;padding:0;color:rgba(0,0,0,0);background:url('http://images.example/markup/img/2015/iap/logo_hive.png') no-repeat right top;background-size:100% auto;}\r\n");
        htmlSRC.append("#HIVEselectshop h2\t{margin:0 0 14px;padding:0 60px;font-size:3.4rem;font-weight:bold;line-height:130%;color:#fff;}\r\n");
        htmlSRC.append("#HIVEselectshop .inform\t{margin:0 0 38px;padding:0 60px;font-size:2.6rem;line-height:138%;color:#ffa08e;}\r\n");
        // The notice is absolutely positioned with bottom:0, so it sits at the bottom edge of the
        // container whatever the height of the text above. border-box keeps its 60px side padding
        // within the 100% width.
        htmlSRC.append("#HIVEselectshop .notice\t{width:100%;min-height:60px;position:absolute;bottom:0;left:0;margin:0;padding:16px 60px;font-size:2.0rem;line-height:140%;color:#fe8169;background-color:#892310;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop\t{padding:0 0 0 66px;}\r\n");
        // The empty block with clear:both after the floated links makes the select_shop container
        // stretch to include them.
        htmlSRC.append("#HIVEselectshop .select_shop:after\t{content:'';display:block;overflow:hidden;clear:both;}\r\n");
        // In landscape, both buttons are 25% wide and float left side by side. line-height equal
        // to height centers a single line of label text vertically. A label that wraps to two
        // lines would overflow the fixed height.
        htmlSRC.append("#HIVEselectshop .select_shop a\t{width:25%;height:76px;display:block;float:left;margin-right:20px;text-align:center;text-decoration:none;font-weight:bold;font-size:3.2rem;line-height:76px;color:#bd1e00;-webkit-border-radius:20px;border-radius:20px;background-color:#fff;}\r\n");
        htmlSRC.append("\r\n");
        // Every landscape breakpoint scales the base values by a fixed ratio, keyed to screen
        // height. This block uses 300/640: 62.5% × 300/640 ≈ 29.29%, the 228px top padding becomes
        // ≈ 106px, and the 76px buttons become ≈ 35px. Changing a base value means recomputing it
        // in every block.
        htmlSRC.append("@media (max-height:319px)\t{\r\n");
        htmlSRC.append("html\t{font-size:29.29%;}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("#HIVEselectshop\t{padding:106px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 28px 18px;background-size:65px 74px;}\r\n");
        htmlSRC.append("#HIVEselectshop h1\t{width:59px;height:10px;top:14px;right:14px;}\r\n");
        htmlSRC.append("#HIVEselectshop h2\t{margin:0 0 6px;padding:0 28px;}\r\n");
        htmlSRC.append("#HIVEselectshop .inform\t{margin:0 0 17px;padding:0 28px;}\r\n");
        htmlSRC.append("#HIVEselectshop .notice\t{min-height:28px;padding:7px 28px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop\t{padding:0 0 0 30px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop a\t{height:35px;margin-right:9px;line-height:35px;-webkit-border-radius:9px;border-radius:9px;}\r\n");
        htmlSRC.append("}\r\n");
        htmlSRC.append("\r\n");
        // Here the ratio is the range's lower bound over 640, 320/640 = 0.5: 31.25% root size,
        // 228px → 114px padding, 76px → 38px buttons, 20px → 10px radius.
        htmlSRC.append("@media (min-height:320px) and (max-height:345px)\t{\r\n");
        htmlSRC.append("html\t{font-size:31.25%;}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("#HIVEselectshop\t{padding:114px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 30px 20px;background-size:70px 79px;}\r\n");
        htmlSRC.append("#HIVEselectshop h1\t{width:63px;height:11px;top:15px;right:15px;}\r\n");
        htmlSRC.append("#HIVEselectshop h2\t{margin:0 0 7px;padding:0 30px;}\r\n");
        htmlSRC.append("#HIVEselectshop .inform\t{margin:0 0 19px;padding:0 30px;}\r\n");
        htmlSRC.append("#HIVEselectshop .notice\t{min-height:30px;padding:8px 30px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop\t{padding:0 0 0 33px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop a\t{height:38px;margin-right:10px;line-height:38px;-webkit-border-radius:10px;border-radius:10px;}\r\n");
        htmlSRC.append("}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("@media (min-height:346px) and (max-height:359px)\t{\r\n");
        htmlSRC.append("html\t{font-size:33.78%;}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("#HIVEselectshop\t{padding:123px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 32px 21px;background-size:75px 85px;}\r\n");
        htmlSRC.append("#HIVEselectshop h1\t{width:68px;height:11px;top:16px;right:16px;}\r\n");
        htmlSRC.append("#HIVEselectshop h2\t{margin:0 0 7px;padding:0 32px;}\r\n");
        htmlSRC.append("#HIVEselectshop .inform\t{margin:0 0 20px;padding:0 32px;}\r\n");
        htmlSRC.append("#HIVEselectshop .notice\t{min-height:32px;padding:8px 32px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop\t{padding:0 0 0 35px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop a\t{height:41px;margin-right:10px;line-height:41px;-webkit-border-radius:10px;border-radius:10px;}\r\n");
        htmlSRC.append("}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("@media (min-height:360px) and (max-height:374px)\t{\r\n");
        htmlSRC.append("html\t{font-size:35.15%;}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("#HIVEselectshop\t{padding:128px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 33px 22px;background-size:78px 89px;}\r\n");
        htmlSRC.append("#HIVEselectshop h1\t{width:70px;height:12px;top:16px;right:16px;}\r\n");
        htmlSRC.append("#HIVEselectshop h2\t{margin:0 0 7px;padding:0 33px;}\r\n");
        htmlSRC.append("#HIVEselectshop .inform\t{margin:0 0 21px;padding:0 33px;}\r\n");
        htmlSRC.append("#HIVEselectshop .notice\t{min-height:33px;padding:9px 33px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop\t{padding:0 0 0 37px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop a\t{height:42px;margin-right:11px;line-height:42px;-webkit-border-radius:11px;border-radius:11px;}\r\n");
        htmlSRC.append("}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("@media (min-height:375px) and (max-height:383px)\t{\r\n");
        htmlSRC.append("html\t{font-size:36.62%;}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("#HIVEselectshop\t{padding:133px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 35px 23px;background-size:82px 93px;}\r\n");
        htmlSRC.append("#HIVEselectshop h1\t{width:73px;height:12px;top:17px;right:17px;}\r\n");
        htmlSRC.append("#HIVEselectshop h2\t{margin:0 0 8px;padding:0 35px;}\r\n");
        htmlSRC.append("#HIVEselectshop .inform\t{margin:0 0 22px;padding:0 35px;}\r\n");
        htmlSRC.append("#HIVEselectshop .notice\t{min-height:35px;padding:9px 35px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop\t{padding:0 0 0 38px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop a\t{height:44px;margin-right:11px;line-height:44px;-webkit-border-radius:11px;border-radius:11px;}\r\n");
        htmlSRC.append("}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("@media (min-height:384px) and (max-height:399px)\t{\r\n");
        htmlSRC.append("html\t{font-size:37.5%;}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("#HIVEselectshop\t{padding:136px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 36px 24px;background-size:84px 95px;}\r\n");
        htmlSRC.append("#HIVEselectshop h1\t{width:75px;height:13px;top:18px;right:18px;}\r\n");
        htmlSRC.append("#HIVEselectshop h2\t{margin:0 0 8px;padding:0 36px;}\r\n");
        htmlSRC.append("#HIVEselectshop .inform\t{margin:0 0 22px;padding:0 36px;}\r\n");
        htmlSRC.append("#HIVEselectshop .notice\t{min-height:36px;padding:9px 36px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop\t{padding:0 0 0 39px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop a\t{height:45px;margin-right:12px;line-height:45px;-webkit-border-radius:12px;border-radius:12px;}\r\n");
        htmlSRC.append("}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("@media (min-height:400px) and (max-height:479px)\t{\r\n");
        htmlSRC.append("html\t{font-size:39.06%;}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("#HIVEselectshop\t{padding:142px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 37px 25px;background-size:87px 99px;}\r\n");
        htmlSRC.append("#HIVEselectshop h1\t{width:78px;height:13px;top:18px;right:18px;}\r\n");
        htmlSRC.append("#HIVEselectshop h2\t{margin:0 0 8px;padding:0 37px;}\r\n");
        htmlSRC.append("#HIVEselectshop .inform\t{margin:0 0 23px;padding:0 37px;}\r\n");
        htmlSRC.append("#HIVEselectshop .notice\t{min-height:37px;padding:10px 37px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop\t{padding:0 0 0 41px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop a\t{height:47px;margin-right:12px;line-height:47px;-webkit-border-radius:12px;border-radius:12px;}\r\n");
        htmlSRC.append("}\r\n");
        htmlSRC.append("\r\n");
        // With ratio 480/640 = 0.75: 228px → 171px top padding, 126px → 94px logo width, and 14px
        // → 10px heading margin (10.5 rounded down).
        htmlSRC.append("@media (min-height:480px) and (max-height:599px)\t{\r\n");
        htmlSRC.append("html\t{font-size:46.87%;}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("#HIVEselectshop\t{padding:171px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 45px 30px;background-size:105px 119px;}\r\n");
        htmlSRC.append("#HIVEselectshop h1\t{width:94px;height:16px;top:22px;right:22px;}\r\n");
        htmlSRC.append("#HIVEselectshop h2\t{margin:0 0 10px;padding:0 45px;}\r\n");
        htmlSRC.append("#HIVEselectshop .inform\t{margin:0 0 28px;padding:0 45px;}\r\n");
        htmlSRC.append("#HIVEselectshop .notice\t{min-height:45px;padding:12px 45px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop\t{padding:0 0 0 49px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop a\t{height:57px;margin-right:15px;line-height:57px;-webkit-border-radius:15px;border-radius:15px;}\r\n");
        htmlSRC.append("}\r\n");
        htmlSRC.append("\r\n");
        // This is the last landscape range, ending at 719px. A screen 720px or taller matches none
        // of these blocks and keeps the unscaled base values. Check: 600/640 = 0.9375 turns 76px
        // into 71px.
        htmlSRC.append("@media (min-height:600px) and (max-height:719px)\t{\r\n");
        htmlSRC.append("html\t{font-size:58.59%;}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("#HIVEselectshop\t{padding:213px 0 0;background:url('http://images.example/markup/img/2015/iap/l_bg_check.png') no-repeat 56px 37px;background-size:131px 149px;}\r\n");
        htmlSRC.append("#HIVEselectshop h1\t{width:118px;height:20px;top:28px;right:28px;}\r\n");
        htmlSRC.append("#HIVEselectshop h2\t{margin:0 0 13px;padding:0 56px;}\r\n");
        htmlSRC.append("#HIVEselectshop .inform\t{margin:0 0 35px;padding:0 56px;}\r\n");
        htmlSRC.append("#HIVEselectshop .notice\t{min-height:56px;padding:15px 56px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop\t{padding:0 0 0 61px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop a\t{height:71px;margin-right:18px;line-height:71px;-webkit-border-radius:18px;border-radius:18px;}\r\n");
        htmlSRC.append("}\r\n");
        htmlSRC.append("</style>\r\n");
        // The second style block applies in portrait or when the aspect ratio is at most 13:9. It
        // uses the same selectors, but its breakpoints below depend on screen width instead of
        // height.
        htmlSRC.append("<style media=\"only screen and (orientation : portrait),(max-aspect-ratio: 13/9)\" >\r\n");
        htmlSRC.append("@charset \"utf-8\";\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("/* Daldavel HIVE Team. Author : Alex Morgan 2015-06-12. Edit : Alex Morgan 2015-06-12 */\r\n");
        htmlSRC.append("html\t{height:100%;-webkit-text-size-adjust:none;font-size:62.5%;}\r\n");
        htmlSRC.append("body\t\t{height:100%;margin:0;padding:0;font-family:HelveticaNeue, sans-serif;background:#bd1e00 url('http://images.example/markup/img/2015/iap/p_bg_body.png') no-repeat 0 0;background-size:100% auto;}\r\n");
        htmlSRC.append("\r\n");
        // The portrait base layout uses a taller top padding and a larger check image than the
        // landscape base, because the image sits above the text in a narrower column.
        htmlSRC.append("#HIVEselectshop\t{width:100%;height:100%;position:relative;margin:0;padding:344px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 70px 66px;background-size:194px 219px;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n");
        htmlSRC.append("#HIVEselectshop h1\t{width:126px;height:22px;position:absolute;top:30px;right:30px;margin:0;padding:0;color:rgba(0,0,0,0);background:url('http://images.example/markup/img/2015/iap/logo_hive.png') no-repeat right top;background-size:100% auto;}\r\n");
        htmlSRC.append("#HIVEselectshop h2\t{margin:0 0 16px;padding:0 58px;font-size:3.4rem;font-weight:bold;line-height:130%;color:#fff;}\r\n");
        htmlSRC.append("#HIVEselectshop .inform\t{margin:0 0 78px;padding:0 58px;font-size:2.6rem;line-height:138%;color:#ffa08e;}\r\n");
        htmlSRC.append("#HIVEselectshop .notice\t{width:100%;min-height:60px;position:absolute;bottom:0;left:0;margin:0;padding:16px 40px;font-size:2.0rem;line-height:140%;color:#fe8169;background-color:#892310;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop\t{padding:0 70px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop:after\t{content:'';display:block;overflow:hidden;clear:both;}\r\n");
        // Portrait buttons are each 48% wide. Their float comes from the nth-child rules below, so
        // the two buttons split one row with a 4% gap between them.
        htmlSRC.append("#HIVEselectshop .select_shop a\t{width:48%;height:76px;display:block;text-align:center;text-decoration:none;font-weight:bold;font-size:3.2rem;line-height:76px;color:#bd1e00;-webkit-border-radius:20px;border-radius:20px;background-color:#fff;}\r\n");
        // nth-child counts the anchors inside select_shop, so their order in the markup decides
        // which goes left and which goes right. A third anchor would match neither rule and would
        // not float.
        htmlSRC.append("#HIVEselectshop .select_shop a:nth-child(1)\t{float:left;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop a:nth-child(2)\t{float:right;}\r\n");
        htmlSRC.append("\r\n");
        // Portrait breakpoints scale the base by lower width over 640. For 320/640: 31.25% root
        // size, 344px → 172px top padding, 76px → 38px buttons, 58px → 29px heading padding.
        htmlSRC.append("@media (max-width:359px) {\r\n");
        htmlSRC.append("html\t{font-size:31.25%;}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("#HIVEselectshop\t{padding:172px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 35px 33px;background-size:97px 109px;}\r\n");
        htmlSRC.append("#HIVEselectshop h1\t{width:63px;height:11px;top:15px;right:15px;}\r\n");
        htmlSRC.append("#HIVEselectshop h2\t{margin:0 0 8px;padding:0 29px;}\r\n");
        htmlSRC.append("#HIVEselectshop .inform\t{margin:0 0 39px;padding:0 29px;}\r\n");
        htmlSRC.append("#HIVEselectshop .notice\t{min-height:30px;padding:8px 20px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop\t{padding:0 35px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop a\t{height:38px;line-height:38px;-webkit-border-radius:10px;border-radius:10px;}\r\n");
        htmlSRC.append("}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("@media (min-width:360px) and (max-width:413px)    {\r\n");
        htmlSRC.append("html\t{font-size:35.16%;}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("#HIVEselectshop\t{padding:193px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 39px 37px;background-size:109px 123px;}\r\n");
        htmlSRC.append("#HIVEselectshop h1\t{width:70px;height:12px;top:16px;right:16px;}\r\n");
        htmlSRC.append("#HIVEselectshop h2\t{margin:0 0 9px;padding:0 32px;}\r\n");
        htmlSRC.append("#HIVEselectshop .inform\t{margin:0 0 43px;padding:0 32px;}\r\n");
        htmlSRC.append("#HIVEselectshop .notice\t{min-height:33px;padding:9px 22px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop\t{padding:0 39px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop a\t{height:42px;line-height:42px;-webkit-border-radius:11px;border-radius:11px;}\r\n");
        htmlSRC.append("}\r\n");
        htmlSRC.append("\r\n");
        // The ratio is 414/640 ≈ 0.647: 62.5% → 40.43%, 344px → 222px, and 194px × 219px image →
        // 125px × 141px.
        htmlSRC.append("@media (min-width:414px) and (max-width:479px)    {\r\n");
        htmlSRC.append("html\t{font-size:40.43%;}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("#HIVEselectshop\t{padding:222px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 45px 42px;background-size:125px 141px;}\r\n");
        htmlSRC.append("#HIVEselectshop h1\t{width:81px;height:14px;top:19px;right:19px;}\r\n");
        htmlSRC.append("#HIVEselectshop h2\t{margin:0 0 10px;padding:0 37px;}\r\n");
        htmlSRC.append("#HIVEselectshop .inform\t{margin:0 0 50px;padding:0 37px;}\r\n");
        htmlSRC.append("#HIVEselectshop .notice\t{min-height:38px;padding:10px 25px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop\t{padding:0 45px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop a\t{height:49px;line-height:49px;-webkit-border-radius:12px;border-radius:12px;}\r\n");
        htmlSRC.append("}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("@media (min-width:480px) and (max-width:599px)    {\r\n");
        htmlSRC.append("html\t{font-size:46.88%;}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("#HIVEselectshop\t{padding:258px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 52px 49px;background-size:145px 164px;}\r\n");
        htmlSRC.append("#HIVEselectshop h1\t{width:94px;height:16px;top:22px;right:22px;}\r\n");
        htmlSRC.append("#HIVEselectshop h2\t{margin:0 0 12px;padding:0 43px;}\r\n");
        htmlSRC.append("#HIVEselectshop .inform\t{margin:0 0 58px;padding:0 43px;}\r\n");
        htmlSRC.append("#HIVEselectshop .notice\t{min-height:45px;padding:12px 30px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop\t{padding:0 52px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop a\t{height:57px;line-height:57px;-webkit-border-radius:15px;border-radius:15px;}\r\n");
        htmlSRC.append("}\r\n");
        htmlSRC.append("\r\n");
        // This is the last portrait range, ending at 639px. Widths of 640px or more keep the base
        // values unchanged.
        htmlSRC.append("@media (min-width:600px) and (max-width:639px)    {\r\n");
        htmlSRC.append("html\t{font-size:58.59%;}\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("#HIVEselectshop\t{padding:322px 0 0;background:url('http://images.example/markup/img/2015/iap/p_bg_check.png') no-repeat 65px 61px;background-size:181px 205px;}\r\n");
        htmlSRC.append("#HIVEselectshop h1\t{width:118px;height:20px;top:28px;right:28px;}\r\n");
        htmlSRC.append("#HIVEselectshop h2\t{margin:0 0 15px;padding:0 54px;}\r\n");
        htmlSRC.append("#HIVEselectshop .inform\t{margin:0 0 73px;padding:0 54px;}\r\n");
        htmlSRC.append("#HIVEselectshop .notice\t{min-height:56px;padding:15px 37px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop\t{padding:0 65px;}\r\n");
        htmlSRC.append("#HIVEselectshop .select_shop a\t{height:71px;line-height:71px;-webkit-border-radius:18px;border-radius:18px;}\r\n");
        htmlSRC.append("}\r\n");
        htmlSRC.append("</style>\r\n");
        htmlSRC.append("<title> HIVE </title>\r\n");
        htmlSRC.append("</head>\r\n");
        htmlSRC.append("\r\n");
        htmlSRC.append("<body>\r\n");
        // The id and class names below must match the selectors in both style blocks; renaming one
        // side drops its styling.
        htmlSRC.append("<div id=\"HIVEselectshop\">\r\n");
        htmlSRC.append("\t<h1>HIVE</h1>\r\n");
        // The heading comes from table row 1.
        htmlSRC.append("\t<h2>").append(BODY_LINE1).append("</h2>\r\n");
        // Rows 2 and 3 share one paragraph joined by a single space. The space is inserted for
        // every language, including the Chinese and Japanese columns.
        htmlSRC.append("\t<p class=\"inform\">").append(BODY_LINE2).append(" ").append(BODY_LINE3).append("</p>\r\n");
        htmlSRC.append("\t<div class=\"select_shop\">\r\n");
        // The visible label comes from the table, but the result value appended to the scheme is a
        // fixed literal. Translating or editing a label never changes what the link reports.
        htmlSRC.append("\t\t<a href=\"").append(SCHEME_SHOPSELECTRESULT).append("lebi").append("\">").append(LEBI).append("</a>\r\n");
        htmlSRC.append("\t\t<a href=\"").append(SCHEME_SHOPSELECTRESULT).append("google").append("\">").append(GOOGLEPLAY).append("</a>\r\n");
        htmlSRC.append("\t</div>\r\n");
        // The notice text comes from row 6 and is drawn in the bar pinned to the bottom of the
        // container.
        htmlSRC.append("\t<p class=\"notice\">").append(WARNING_MSG).append("</p>\r\n");
        htmlSRC.append("</div>\r\n");
        htmlSRC.append("</body>\r\n");
        htmlSRC.append("</html>");
        
        // Builds the string fresh on each call; nothing is cached between calls.
        return htmlSRC.toString();
    }

    /**
     * Maps a language code to a table column, or returns -1 when nothing matches. The comparisons
     * are exact and case-sensitive, so only bare codes match. For example "fr" gives 2, but
     * "fr-fr" or "FR" gives -1. The only partial match is the "zh" prefix branch.
     */
    private static int selectLanguage(String lang, String country)
    {
        int arrIndex = -1;
        
        // TextUtils.equals treats null as unequal to any literal. The zh branch checks for null
        // itself, so a null lang falls through every test and returns -1.
        if (TextUtils.equals(lang, "en"))
            arrIndex = 0;
        else if (TextUtils.equals(lang, "ko"))
            arrIndex = 1;
        else if (TextUtils.equals(lang, "fr"))
            arrIndex = 2;
        else if (TextUtils.equals(lang, "de"))
            arrIndex = 3;
        else if (TextUtils.equals(lang, "ja"))
            arrIndex = 4;
        else if (TextUtils.equals(lang, "zh-hans"))
            arrIndex = 5;
        else if (TextUtils.equals(lang, "zh-hant"))
            arrIndex = 6;
        else if (lang != null && lang.length() >= 2 && TextUtils.equals(TextUtils.substring(lang, 0, 2), "zh"))
        {
        	// Characters 3 to 6 are the four letters after "zh" and its separator. "zh-hant-hk"
        	// gives "hant" and column 6. "zh_tw" is only 5 characters long, so the country
        	// decides: with "TW" it gives 6. "zh-cn" with country "CN" gives 5. "zh-hans-xx" gives
        	// 5 unless the country is TW, HK or MO. The country must be uppercase, which the
        	// caller ensures.
        	if ((lang.length() >= 7 && TextUtils.equals(TextUtils.substring(lang, 3, 7), "hant")) ||
        			TextUtils.equals(country, "TW") || TextUtils.equals(country, "HK") || TextUtils.equals(country, "MO"))
        		arrIndex = 6;
        	else
        		arrIndex = 5;
        }
        else if (TextUtils.equals(lang, "ru"))
            arrIndex = 7;
        else if (TextUtils.equals(lang, "es"))
            arrIndex = 8;
        else if (TextUtils.equals(lang, "pt"))
            arrIndex = 9;
        else if (TextUtils.equals(lang, "id"))
            arrIndex = 10;
        else if (TextUtils.equals(lang, "ms"))
            arrIndex = 11;
        else if (TextUtils.equals(lang, "vi"))
            arrIndex = 12;
        else if (TextUtils.equals(lang, "th"))
            arrIndex = 13;
        else if (TextUtils.equals(lang, "it"))
            arrIndex = 14;
        else if (TextUtils.equals(lang, "tr"))
            arrIndex = 15;
        
        // -1 means no column matched; the caller, not this method, picks the fallback.
        return arrIndex;
    }

    /**
     * Returns the selection page for the current device and game settings. It reads the language
     * data from ModuleManager on every call, so a changed language shows up the next time the page
     * is built.
     */
    protected static String getShowPaymentLocalHTMLSource(Context context)
    {
        /*
              API OS Version / 플랫폼언어
         1. 'en' : 영어             2. 'ko' : 한국
         3. 'fr' : 프랑스            4. 'de' : 독일
         5. 'ja' : 일본             6. 'zh-hans' : 중국본토
         7. 'zh-hant' : 대만, 홍콩   8. 'ru' : 러시아
         9. 'es' : 스페인           10. 'pt' : 브라질, 포루투칼
        11. 'id' : 인도네시아       12. 'ms' : 말레이지아
        13. 'vi' : 베트남           14. 'th' : 태국
        15. 'it' : 이탈리아         16. 'tr' : 터키
         
         위에 해당하지 않는 그 외 국가는 영어로 표기 됩니다.
         */
        
        String OS_language = ModuleManager.getDatas(context).getLanguage();
        // The country is uppercased below so that the TW, HK and MO checks in selectLanguage match
        // whatever case is stored. The OS language is lowercased, but the game language is passed
        // on as stored, so it matches only if it is already lowercase.
        String country = ModuleManager.getDatas(context).getCountry();
        String game_lang = ModuleManager.getDatas(context).getGameLanguage();
        
        // A null value is replaced with "" so selectLanguage receives a string. "" matches no
        // branch and yields -1, so the next fallback is used.
        if (OS_language != null)
            OS_language = OS_language.toLowerCase(Locale.US);
        else
            OS_language = "";
        
        if (country != null)
            country = country.toUpperCase(Locale.US);
        else
            country = "";
        
        // The game language wins over the OS language, and English is the last resort. Game "ko"
        // with OS "fr" gives 1. Game null with OS "FR" gives "fr" and 2. Game "xx" with OS "en-us"
        // gives -1 twice and ends at 0.
        int arrIndex = selectLanguage(game_lang, country);
        
        // The same uppercased country is used for both attempts, so a Chinese OS language can
        // still be split into columns 5 and 6 by region.
        if (arrIndex == -1)
            arrIndex = selectLanguage(OS_language, country);
        
        // From here on arrIndex is always between 0 and 15, the range every table row covers.
        if (arrIndex == -1)
            arrIndex = 0;
        

        // Each of the seven lookups falls back to the English cell in column 0 when the chosen
        // cell is null or "". Blanking a translation therefore shows English for that one message
        // instead of an empty element.
        final String TITLE =
            TextUtils.isEmpty(hiveIAPWardCatalogArray[0][arrIndex]) ? hiveIAPWardCatalogArray[0][0] :
                hiveIAPWardCatalogArray[0][arrIndex];

        // Becomes the h2 heading.
        final String BODY_LINE1 =
            TextUtils.isEmpty(hiveIAPWardCatalogArray[1][arrIndex]) ? hiveIAPWardCatalogArray[1][0] :
                hiveIAPWardCatalogArray[1][arrIndex];
        
        // Rows 2 and 3 are looked up separately, so each falls back to English on its own, and the
        // paragraph can mix a translated half with an English half.
        final String BODY_LINE2 =
            TextUtils.isEmpty(hiveIAPWardCatalogArray[2][arrIndex]) ? hiveIAPWardCatalogArray[2][0] :
                hiveIAPWardCatalogArray[2][arrIndex];

        final String BODY_LINE3 =
            TextUtils.isEmpty(hiveIAPWardCatalogArray[3][arrIndex]) ? hiveIAPWardCatalogArray[3][0] :
                hiveIAPWardCatalogArray[3][arrIndex];
        
        // The first button label; its link result value is fixed in createHTMLSource.
        final String LEBI =
            TextUtils.isEmpty(hiveIAPWardCatalogArray[4][arrIndex]) ? hiveIAPWardCatalogArray[4][0] :
                hiveIAPWardCatalogArray[4][arrIndex];
        
        // The second button label. Its Korean and Traditional Chinese cells are written as one
        // lowercase word, so those columns show it that way.
        final String GOOGLEPLAY =
            TextUtils.isEmpty(hiveIAPWardCatalogArray[5][arrIndex]) ? hiveIAPWardCatalogArray[5][0] :
                hiveIAPWardCatalogArray[5][arrIndex];
        
        // Shown in the notice bar at the bottom of the page.
        final String WARNING =
            TextUtils.isEmpty(hiveIAPWardCatalogArray[6][arrIndex]) ? hiveIAPWardCatalogArray[6][0] :
                hiveIAPWardCatalogArray[6][arrIndex];

        // The seven arguments are all Strings matched only by position, so swapping two of them
        // still compiles and would put texts in the wrong elements.
        return createHTMLSource(TITLE, BODY_LINE1, BODY_LINE2, BODY_LINE3, LEBI, GOOGLEPLAY, WARNING);
    }
}
