/*
 * Supplies localized text for permission prompts and their dialog buttons, picking one of 17
 * language slots on each call. Every getter reads a parallel string array whose position order
 * must match the index returned by getCountryCode. That method maps the game language from
 * ModuleManager to 0–16, and for plain Chinese it also uses the device country. The three phone
 * and contacts messages embed an app name, so they live in instance arrays that are built when
 * getInstance first creates the singleton; the other texts are static and need no instance. Any
 * array whose length is not LANGUGAE_COUNT makes its getter fall back to slot 0, the English
 * entry.
 */
package com.daldavel.peppermint.util;

import com.daldavel.module.manager.ModuleManager;
import com.daldavel.peppermint.Peppermint;

import java.util.Locale;

/**
 * Instances exist only to hold the arrays that depend on the app name; every public entry point is
 * static.
 */
public class PeppermintLanguageResource {

	/**
	 * Singleton created by the first getInstance call. Later calls return it unchanged, so the app
	 * name passed first is the one built into the instance arrays.
	 */
	private static PeppermintLanguageResource mInstance = null;
	/**
	 * Number of language slots each string array is expected to hold, matching the 0–16 range
	 * getCountryCode can return; each getter compares an array's length against this before
	 * indexing it.
	 */
	private static final int LANGUGAE_COUNT = 17;
	/**
	 * App name read by the instance field initializers. It has to be assigned before construction,
	 * because those initializers concatenate it into the message strings while the object is being
	 * built.
	 */
	private static String appName = null;
	
	/**
	 * Returns the shared instance and creates it only when none exists yet. appName is assigned
	 * before the constructor runs because the instance arrays are initialized during construction
	 * and read appName at that moment; a null value would appear in the messages as the text null,
	 * as Java string concatenation renders it. An appname passed after creation has no effect:
	 * getInstance("A") followed by getInstance("B") returns messages that both contain A.
	 */
	public static PeppermintLanguageResource getInstance (String appname) {
		if(mInstance == null) {
			synchronized (PeppermintLanguageResource.class) {
				appName = appname;
				mInstance = new PeppermintLanguageResource();
			}
		}
		return mInstance;
	}
	
	/**
	 * Picks the phone-permission message for the current game language. The instance is fetched
	 * first because this array is an instance field that holds the app name. If the array's length
	 * differs from LANGUGAE_COUNT, the English slot 0 is returned instead of indexing, so an index
	 * of up to 16 from getCountryCode can never run past a shorter array.
	 */
	public static String getRequestPhoneText(String appname) {
		
		PeppermintLanguageResource peppermintLang = PeppermintLanguageResource.getInstance(appname);
		
		if(peppermintLang.PERMISSION_REQUEST_PHONE_TEXT.length != LANGUGAE_COUNT) {
			return peppermintLang.PERMISSION_REQUEST_PHONE_TEXT[0];
		} else {
			return peppermintLang.PERMISSION_REQUEST_PHONE_TEXT[getCountryCode()];
		}
		
	}
	/**
	 * Same lookup as getRequestPhoneText but over the contacts-permission array; on first use it
	 * also creates the singleton with this appname.
	 */
	public static String getRequestContactsText(String appname) {
		
		PeppermintLanguageResource peppermintLang = PeppermintLanguageResource.getInstance(appname);
		
		if(peppermintLang.PERMISSION_REQUEST_CONTACTS_TEXT.length != LANGUGAE_COUNT) {
			return peppermintLang.PERMISSION_REQUEST_CONTACTS_TEXT[0];
		} else {
			return peppermintLang.PERMISSION_REQUEST_CONTACTS_TEXT[getCountryCode()];
		}
		
	}
	/**
	 * Combined phone-and-contacts message, resolved the same way; for example, a game language of
	 * ko selects slot 1, the Korean sentence with the app name inserted.
	 */
	public static String getRequestPhoneNContactsText(String appname) {
		
		PeppermintLanguageResource peppermintLang = PeppermintLanguageResource.getInstance(appname);
		
		if(peppermintLang.PERMISSION_REQUEST_PHONE_CONTACTS_TEXT.length != LANGUGAE_COUNT) {
			return peppermintLang.PERMISSION_REQUEST_PHONE_CONTACTS_TEXT[0];
		} else {
			return peppermintLang.PERMISSION_REQUEST_PHONE_CONTACTS_TEXT[getCountryCode()];
		}
		
	}
	
	/**
	 * Static lookup that needs neither an instance nor an app name. getCountryCode runs on every
	 * call, so the language setting is read again each time instead of being cached.
	 */
	public static String getBacktoGameText () {
		
		if(BACK_TO_GAME_TEXT.length != LANGUGAE_COUNT) {
			return BACK_TO_GAME_TEXT[0];
		} else {
			return BACK_TO_GAME_TEXT[getCountryCode()];
		}
		
	}
	
	/**
	 * Confirmation button label, taken from the static table with the same length check and slot
	 * lookup.
	 */
	public static String getPermissionOkText () {
		
		if(PERMISSION_OK_TEXT.length != LANGUGAE_COUNT) {
			return PERMISSION_OK_TEXT[0];
		} else {
			return PERMISSION_OK_TEXT[getCountryCode()];
		}
		
	}
	/**
	 * Label for the settings button, resolved the same way as the other static texts.
	 */
	public static String getPermissionSettingsText () {
		
		if(PERMISSION_SETTINGS_TEXT.length != LANGUGAE_COUNT) {
			return PERMISSION_SETTINGS_TEXT[0];
		} else {
			return PERMISSION_SETTINGS_TEXT[getCountryCode()];
		}
		
	}
	/**
	 * Explanation of why address-book access is wanted; no app name is embedded, so the caller
	 * does not need to have created the singleton first.
	 */
	public static String getPermissionAddressText () {
		
		if(PERMISSION_GET_ADDRESS_TEXT.length != LANGUGAE_COUNT) {
			return PERMISSION_GET_ADDRESS_TEXT[0];
		} else {
			return PERMISSION_GET_ADDRESS_TEXT[getCountryCode()];
		}
		
	}
	/**
	 * Prompt asking the user to choose allow, looked up by the same language slot.
	 */
	public static String getPermissionRemindAddressText () {
		
		if(PERMISSION_REMIND_ADDRESS_TEXT.length != LANGUGAE_COUNT) {
			return PERMISSION_REMIND_ADDRESS_TEXT[0];
		} else {
			return PERMISSION_REMIND_ADDRESS_TEXT[getCountryCode()];
		}
		
	}
	/**
	 * Text pointing the user to the settings to grant permission, resolved the same way.
	 */
	public static String getPermissionRquestAllowText () {
		
		if(PERMISSION_REQUEST_ALLOW_TEXT.length != LANGUGAE_COUNT) {
			return PERMISSION_REQUEST_ALLOW_TEXT[0];
		} else {
			return PERMISSION_REQUEST_ALLOW_TEXT[getCountryCode()];
		}
		
	}
	/**
	 * Title text for the permission request, taken from the static table.
	 */
	public static String getPermissionRquestText () {
		
		if(PERMISSION_REQUEST_TEXT.length != LANGUGAE_COUNT) {
			return PERMISSION_REQUEST_TEXT[0];
		} else {
			return PERMISSION_REQUEST_TEXT[getCountryCode()];
		}
		
	}
	
	/**
	 * Entries are positional: slot i must hold the language that getCountryCode maps to i (0
	 * English, 1 Korean, 2 Simplified Chinese, 3 Traditional Chinese, and so on up to 16 Arabic),
	 * and the trailing comments label each slot. Adding or removing a row moves the length away
	 * from LANGUGAE_COUNT, and the getter then returns slot 0 for every language.
	 */
	private static final String BACK_TO_GAME_TEXT[] = { 
														 "Back to Game"						//ENG
														,"Back to Game"						//KOR
														,"返回游戏"							//CHN 中文(简体)
														,"返回遊戲"							//TWN 中文(繁體)
														,"ゲームへ戻る"						//JPN
														,"Назад к игре"  					//RUS
														,"Retour au jeu"					//FRE
														,"Zurück zum Spiel"					//GER
														,"Regresar al juego "				//SPA
														,"Retornar ao Jogo"					//POR
														,"Kembali ke Game"					//ID
														,"Kembali ke Permainan"				//MAL
														,"กลับไปยังเกม"							//THA
														,"Quay lại Game"					//VIE
														,"Torna al gioco"					//ITA
														,"Oyuna geri dön"					//TUR
														,"العودة الى اللعبة"			//AR
		
													};
	
	/**
	 * Static tables like this one are initialized once, when the class loads, and do not depend on
	 * appName.
	 */
	private static final String PERMISSION_OK_TEXT[] = { 
														  "OK" 		//ENG
														 ,"확인"		//KOR
														 ,"确认"		//CHN 中文(简体)
														 ,"確認"		//TWN 中文(繁體)
														 ,"OK"		//JPN
														 ,"OK"  	//RUS
														 ,"OK"		//FRE
														 ,"OK"		//GER
														 ,"OK"		//SPA
														 ,"OK"		//POR
														 ,"OK"		//ID
														 ,"OK"		//MAL
														 ,"ตกลง"	//THA
														 ,"OK"		//VIE
														 ,"Consenti"//ITA
														 ,"İzin ver"//TUR
														 ,"موافق"	//AR
		
													};
	
	/**
	 * Must keep the same 17-slot order as every other table.
	 */
	private static final String PERMISSION_SETTINGS_TEXT[] = { 
															      "Settings" 		//ENG
																 ,"설정"			//KOR
																 ,"设置"			//CHN 中文(简体)
																 ,"設置"			//TWN 中文(繁體)
																 ,"設定"			//JPN
																 ,"Настройки"  	//RUS
																 ,"Paramètres"		//FRE
																 ,"Einstellungen"	//GER
																 ,"Configuración"	//SPA
																 ,"Configuração"	//POR
																 ,"Pengaturan"		//ID
																 ,"Tetapan"			//MAL
																 ,"ตั้งค่า"	//THA
																 ,"Cài Đặt"			//VIE
																 ,"Impostazioni"	//ITA
																 ,"Ayarlar"			//TUR
																 ,"إعدادات"	//AR
		
													};	
	
	/**
	 * Static message with no app name; its slot order follows getCountryCode like the others.
	 */
	private static final String PERMISSION_GET_ADDRESS_TEXT[] = { 
																   "Request permission to access the address book to update the Friend List."	//ENG
																  ,"친구 목록 업데이트를 위해 주소록 접근 권한을 요청합니다."					//KOR
																  ,"为更新好友目录，将进行访问通讯录的权限申请。"								//CHN 中文(简体)
																  ,"為了新增好友目錄, 請允許存取通訊錄。"										//TWN 中文(繁體)
																  ,"友達リストをアップデートするために電話帳へのアクセスを要請します。"			//JPN
																  ,"Пожалуйста, выберите \"Разрешить\", чтобы обновить список друзей."		//RUS
																  ,"Demande de permission d'accès au répertoire pour mettre à jour la liste d'amis."		//FRE
																  ,"Erbitte Zugriff auf Kontakte, um die Freundesliste aktualisieren zu können."		//GER
																  ,"Solicitar permiso para accesar el libro de direcciones para actualizar la Lista de Amigos."		//SPA
																  ,"Solicite permissão para acessar o livro de endereço para atualizar a Lista de Amigos."		//POR
																  ,"Meminta izin untuk mengakses daftar kontak untuk update Daftar Teman."		//ID
																  ,"Meminta kebenaran untuk mengakses kenalan untuk mengemaskini Senarai Kawan."		//MAL
																  ,"ยื่นขออนุญาตในการเข้าใช้ สมุดรายชื่อเพื่ออัพเดตรายชื่อเพื่อน"				//THA
																  ,"Yêu cầu quyền truy cập vào danh bạ để tiến hành cập nhật Danh Sách Bạn Bè."	//VIE
																  ,"Richiesta di permesso di accedere ai contatti per aggiornare la lista amici."		//ITA
																  ,"Arkadaş listesini güncellemek için adres defterine erişim onayına ihtiyacımız var."		//TUR
																  ,"طلب إذن للوصول إلى دفتر العناوين لتحديث قائمة الأصدقاء."						//AR
																  
		
													};
	
	private static final String PERMISSION_REMIND_ADDRESS_TEXT[] = { 
																   	 "Please select \"Allow\" to update the Friend List."	//ENG
																	,"친구 목록을 업데이트 하려면 허용을 선택해주세요."							//KOR
																	,"若要更新好友目录，请选择允许。"										//CHN 中文(简体)
																	,"如果要新增好友, 請選擇\"同意\"。"									//TWN 中文(繁體)
																	,"友達リストをアップデートするために\"許可\"を選択してください。"			//JPN
																	,"Пожалуйста, выберите \"Разрешить\", чтобы обновить список друзей."	//RUS
																	,"Selectionne \"j'accepte\" pour mettre à jour la liste d'amis."	//FRE
																	,"Bitte wähle „Zulassen\", um deine Freundesliste zu aktualisieren."	//GER
																	,"Favor de seleccionar \"Permitir\" para actualizar su Lista de Amigos."	//SPA
																	,"Por favor, selecione \"Permitir\" para atualizar a Lista de Amigos."	//POR
																	,"Harap pilih \"Izinkan\" untuk update Daftar Teman."		//ID
																	,"Sila pilih \"Benarkan\" untuk mengemaskini Senarai Kawan."		//MAL
																	,"กรุณาเลือก \"อนุญาต\" เพื่ออัพเดตรายชื่อเพื่อน"			//THA
																	,"Vui lòng chọn \"Cho phép\" để cập nhật Danh Sách Bạn Bè."		//VIE
																	,"Tocca \"Consenti\" per aggiornare la tua lista amici."		//ITA
																	,"Lütfen 'İzin ver' butonuna basarak arkadaş listeni güncelle."				//TUR
																	,"يرجى إختيار \"قبول\" لتحديث قائمة الأصدقاء."								//AR
		
													};
	
	private static final String PERMISSION_REQUEST_ALLOW_TEXT[] = { 
															        "Please give permission in the settings."	//ENG
																	,"설정에서 권한 승인을 해주세요." 						//KOR
																	,"请在设置中进行权限允许。"						//CHN 中文(简体)
																	,"請在\"設定\"開啟權限以便遊戲順利進行。"			//TWN 中文(繁體)
																	,"設定で権限承認を行ってください。" 				//JPN
																	,"Пожалуйста, дайте разрешение в настройках."			//RUS
																	,"Donne la permission dans les paramètres." //FRE
																	,"Bitte erteile die Erlaubnis in den Einstellungen." //GER
																	,"Favor de dar permiso en las configuraciones."//SPA
																	,"Por favor, dê permissão nas configurações." //POR
																	,"Harap beri izin di pengaturan."		//ID
																	,"Sila berikan kebenaran dalam tetapan."		//MAL
																	,"กรุณาอนุญาตเข้าใช้งานใน การตั้งค่า"				//THA
																	,"Vui lòng cấp quyền ở mục cài đặt."			//VIE
																	,"Preghiamo di dare il permesso nelle impostazioni."	//ITA
																	,"Lütfen onay ayarlarını tamamla."			//TUR
																	,"يرجى إعطاء الإذن في الإعدادات."			//AR
		
													};
	
	private static final String PERMISSION_REQUEST_TEXT[] = { 
															   "Request Permission"	///ENG
															  ,"권한 요청"				//KOR
															  ,"权限申请"				//CHN 中文(简体)
															  ,"權限申請"				//TWN 中文(繁體)
															  ,"要請許可"				//JPN
															  ,"Требуется разрешение"	//RUS
															  ,"Demande de permission"	//FRE
															  ,"Erlaubnis anfragen"		//GER
															  ,"Solicitar Permiso"		//SPA
															  ,"Solicitar Permissão"	//POR
															  ,"Meminta Izin"			//ID
															  ,"Meminta Kebenaran"		//MAL
															  ,"\u0e22\u0e37\u0e48\u0e19\u0e02\u0e2d\u0e2d\u0e19\u0e38\u0e38\u0e0d\u0e32\u0e15"	//THA
															  ,"Yêu Cầu Cấp Quyền"		//VIE
															  ,"Richiesta di permesso"	//ITA
															  ,"İzin talebi"			//TUR
															  ,"طلب إذن"			//AR
															  
		
													  };
	
	/**
	 * An instance field rather than a static one, so that appName, set by getInstance just before
	 * construction, is concatenated into each entry. The resulting strings stay fixed for the life
	 * of the singleton.
	 */
	private String PERMISSION_REQUEST_PHONE_TEXT[] = { 
																"Allow access to the phone to connect it with "+appName+"."  	//ENG
																,"주소록 연동을 위해 "+appName+"의 전화 권한을 허용해주세요."		//KOR
																,"为同步通讯录，请允许"+appName+"的电话访问权限。"					//CHN 中文(简体)
																,"為同步通訊錄，請允許"+appName+"的電話讀取權限。"					//TWN 中文(繁體)
																,"電話帳の連動のため "+appName+"の電話へのアクセスを許可します。"		//JPN
																,"Подтвердите доступ к Вашему устройству для соединения с "+appName+"."	//RUS
																,"Autorise l'accès de "+appName+" au téléphone pour permettre l'accès au répertoire."	//FRE
																,"Zugriff auf das Gerät erlauben, um dieses mit "+appName+" zu verbinden."			//GER
																,"Permitir acceso al teléfono para conectarlo al "+appName+"."			//SPA
																,"Permitir acesso ao telefone para conectar com "+appName+"."			//POR
																,"Izinkan akses ke perangkat untuk menyambungkan dengan "+appName+"."		//ID
																,"Benarkan akses kepada\u00a0telefon untuk menyambungkannya kepada "+appName+"."		//MAL
																,"อนุญาตให้เข้าถึง โทรศัพท์ เพื่อเชื่อมต่อกับ "+appName+"."		//THA
																,"Cho phe\u0301p truy c\u00e2\u0323p \u0111i\u00ea\u0323n thoa\u0323i \u0111\u00ea\u0309 k\u00ea\u0301t n\u00f4\u0301i v\u01a1\u0301i "+appName+"."		//VIE
																,"Dai il permesso d'accesso al telefono per collegarti con "+appName+"."		//ITA
																,"Adres defteri senkronu için lütfen telefon özelliğine erişim izni ver. "+appName		//TUR
																,"السماح بالوصول إلى الهاتف لتوصيله ب "+appName+"."			//AR
													  
														    };
	
	/**
	 * Built at the same moment as the phone array and from the same appName, so both always name
	 * the same app.
	 */
	private String PERMISSION_REQUEST_CONTACTS_TEXT[] = { 
															"Allow access to the address book to connect it with "+appName+"."		//ENG
															,"주소록 연동을 위해 "+appName+"의 주소록 권한을 허용해주세요."				//KOR
															,"为同步通讯录，请允许"+appName+"的通讯录访问权限。"							//CHN 中文(简体)
															,"為同步通訊錄，請允許"+appName+"的通訊錄讀取權限。"							//TWN 中文(繁體)
															,"電話帳の連動のため"+appName+"の電話帳へのアクセスを許可します。"			//JPN
															,"Подтвердите доступ к Вашим контактам для соединения с "+appName+"."		//RUS
															,"Autorise l'accès de "+appName+" au répertoire pour y permettre l'accès."	//FRE
															,"Zugriff auf die Kontaktliste erlauben, um diese mit "+appName+" zu verbinden."	//GER
															,"Permitir acceso al libro de contactos para conectarlo con "+appName+"."	//SPA
															,"Permitir acesso ao livro de endereços para conectar com "+appName+"."	//POR
															,"Izinkan akses ke Kontak untuk menyambungkan dengan "+appName+"."	//ID
															,"Benarkan akses kepada kenalan untuk menyambungkannya kepada "+appName+"."	//MAL
															,"อนุญาตให้เข้าถึง สมุดรายชื่อ เพื่อเชื่อมต่อกับ "+appName	//THA
															,"Cho phe\u0301p truy c\u00e2\u0323p danh ba\u0323 \u0111\u00ea\u0309 k\u00ea\u0301t n\u00f4\u0301i v\u01a1\u0301i "+appName+"."	//VIE
															,"Dai il permesso d'accesso ai contatti per collegarti con "+appName	//ITA
															,"Adres defteri senkronu için lütfen adres defterine erişim izni ver. "+appName				//TUR
															,"السماح بالوصول إلى دفتر العناوين لتوصيله ب "+appName+"."	//AR
																	   
													};
	
	/**
	 * Third app-name array; like the other two, it is reached only through getInstance.
	 */
	private String PERMISSION_REQUEST_PHONE_CONTACTS_TEXT[] = { 
																"Allow access to the address book and phone to connect it with "+appName+"."		//ENG
																,"주소록 연동을 위해 "+appName+"의 전화, 주소록 권한을 허용해주세요."						//KOR
																,"为同步通讯录，请允许"+appName+"的电话、通讯录访问权限。"								//CHN 中文(简体)
																,"為同步通訊錄，請允許"+appName+"的電話、通訊錄讀取權限。"								//TWN 中文(繁體)
																,"電話帳の連動のため "+appName+"の電話と電話帳へのアクセスを許可します。"				//JPN
																,"Подтвердите доступ к Вашим контактам и устройству для соединения с "+appName+"."	//RUS
																,"Autorise l'accès de "+appName+" au répertoire et au téléphone pour permettre l'accès au répertoire."	//FRE
																,"Zugriff auf die Kontaktliste und das Gerät erlauben, um diese mit "+appName+" zu verbinden."	//GER
																,"Permitir acceso al libro de contactos y el teléfono para conectarlo al "+appName+"."	//SPA
																,"Permitir acesso ao livro de endereços e telefone para conectar com "+appName+"."	//POR
																,"Izinkan akses ke Kontak dan perangkat untuk menyambungkan dengan "+appName+"."	//ID
																,"Benarkan akses kepada kenalan dan telefon\u00a0untuk menyambungkannya kepada "+appName+"."	//MAL
																,"อนุญาตให้เข้าถึง สมุดรายชื่อและโทรศัพท์ เพื่อเชื่อมต่อกับ "+appName+"."	//THA
																,"Cho phe\u0301p truy c\u00e2\u0323p danh ba\u0323 va\u0300 \u0111i\u00ea\u0323n thoa\u0323i \u0111\u00ea\u0309 k\u00ea\u0301t n\u00f4\u0301i v\u01a1\u0301i "+appName+"."	//VIE
																,"Dai il permesso d'accesso al telefono e ai contatti per collegarti con "+appName+"."	//ITA
																,"Adres defteri senkronu için lütfen telefon özelliği ve adres defterine erişim izni ver. "+appName	//TUR
																,"\u0627\u0644\u0633\u0645\u0627\u062d \u0628\u0627\u0644\u0648\u0635\u0648\u0644 \u0625\u0644\u0649 \u0627\u0644\u0647\u0627\u062a\u0641 \u0648 \u062f\u0641\u062a\u0631\u0627\u0644\u0639\u0646\u0627\u0648\u064a\u0646 \u0644\u062a\u0648\u0635\u064a\u0644\u0647 \u0628 "+appName+"."	//AR
																
																				   
															    };

	/**
	 * Maps the game language to a slot index from 0 to 16, which every getter uses. The language
	 * comes from the ModuleManager data for the Peppermint main activity. The default Locale
	 * country is used only to split plain zh between Simplified and Traditional Chinese. Matching
	 * ignores case but compares the whole string, so a value such as pt-BR or en-US does not equal
	 * pt or en and falls to the default 0.
	 */
	private static int getCountryCode() {
		
		// Starts at 0 so that any language not listed below yields English.
		int countryCode = 0;
		
		// Read on each call, so a change to the game's language setting takes effect at the next
		// lookup.
		String language = ModuleManager.getDatas(Peppermint.getPeppermintMainActivity()).getGameLanguage();
		PeppermintLog.i("getCountryCode getLanguage : " + language);
		
		// Logged on every call but affects the result only in the zh branch.
		String country = Locale.getDefault().getCountry();
		PeppermintLog.i("getCountryCode getCountry : " + country);

		// A missing language setting is treated as English. Without this step, the first
		// equalsIgnoreCase call below would throw NullPointerException on a null value.
		if (language == null)
			language = "en";
		
		//영어
		if (language.equalsIgnoreCase("en")) {
			countryCode = 0;
		//한국어
		} else if (language.equalsIgnoreCase("ko")) {
			countryCode = 1;
		//중국어 간체
		} else if (language.equalsIgnoreCase("zh-hans")) {
			countryCode = 2;
		//중국어 번체
		} else if (language.equalsIgnoreCase("zh-hant")) {
			countryCode = 3;
		//중국어 (국가 코드로 간체/번체 결정)
		} else if (language.equalsIgnoreCase("zh")) {
			// Bare zh carries no script, so the country decides: TW, HK or MO give the Traditional
			// slot 3, and any other country, for example CN or SG, gives the Simplified slot 2.
			if 	   (country.equalsIgnoreCase("tw")
					||country.equalsIgnoreCase("hk")
					||country.equalsIgnoreCase("mo"))
				countryCode = 3;
			else
				countryCode = 2;
		//일본어
		} else if (language.equalsIgnoreCase("ja")) {
			countryCode = 4;
		//러시아어
		} else if (language.equalsIgnoreCase("ru")) {
			countryCode = 5;
		//프랑스어
		} else if (language.equalsIgnoreCase("fr")) {
			countryCode = 6;
		//독일어
		} else if (language.equalsIgnoreCase("de")) {
			countryCode = 7;
		//스페인어
		} else if (language.equalsIgnoreCase("es")) {
			countryCode = 8;
		//포루투갈어
		} else if (language.equalsIgnoreCase("pt")) {
			countryCode = 9;
		//인도네시아어
		} else if (language.equalsIgnoreCase("in") || language.equalsIgnoreCase("id")) {
			// Both in and id lead here. Java's Locale has historically reported Indonesian as in,
			// so accepting both codes covers either form of the setting.
			countryCode = 10;
		//말레시아어
		} else if (language.equalsIgnoreCase("ms")) {
			countryCode = 11;
		//타이어
		} else if (language.equalsIgnoreCase("th")) {
			countryCode = 12;
		//베트남어
		} else if (language.equalsIgnoreCase("vi")) {
			countryCode = 13;
		//이탈리아어
		} else if (language.equalsIgnoreCase("it")) {
			countryCode = 14;
		//터키어
		} else if (language.equalsIgnoreCase("tr")) {
			countryCode = 15;
		//아랍어
		} else if (language.equalsIgnoreCase("ar")) {
			countryCode = 16;
		} else {
			//지정된 언어가 없을경우 (영어로 출력)
			countryCode = 0;
		}
		
		// Every branch assigns a value from 0 to 16, so indexing an array that holds
		// LANGUGAE_COUNT entries stays in range.
		return countryCode;
	}
	
}
