/*
 * Builds a fixed table from zone names such as "Eastern Standard Time" to zone ids, mostly in
 * Area/City form, once when the class initializes, and answers lookups against it through one
 * static method. The static block is the table's one writer in this code, and the lookup only
 * reads it. No call order is needed beyond the class being initialized, which happens before the
 * method first runs. The block repeats many keys, and a map keeps one value per key, so each name
 * resolves to the id of its last put rather than to the first or to a list. Names missing from the
 * table come back as null.
 */
package com.belritra.mobile1.framework;

import java.util.Hashtable;
import java.util.Map;

/**
 * Holds only static members, the lookup table and its reader, so instances carry no state, and
 * final rules out subclasses.
 */
public final class TimeZoneUtility {

	/**
	 * Keyed by the zone name a caller passes to getOlsonTimeZoneIdForWindowsId and valued by the
	 * id that call returns. Hashtable refuses null keys and null values with a
	 * NullPointerException, so every stored value is a non-null string, and a null from the lookup
	 * can only mean the key is absent. Its methods are synchronized. Being private, it is reached
	 * only from this class, which writes it only inside the static block below.
	 */
	private static final Map<String, String> windowsToOlsonTimeZone = new Hashtable<String, String>();
	
	static {
		// Puts run top to bottom, and a put on a key already present replaces its old value. The
		// three Samoa puts here leave "Samoa Standard Time" mapped to Pacific/Pago_Pago. Inserting
		// a new line after another with the same key therefore changes what that key returns.
		windowsToOlsonTimeZone.put("Samoa Standard Time","Pacific/Apia");
		windowsToOlsonTimeZone.put("Samoa Standard Time","Pacific/Niue");
		windowsToOlsonTimeZone.put("Samoa Standard Time","Pacific/Pago_Pago");
		// Eight puts share this key, so a lookup of "Hawaiian Standard Time" yields America/Adak
		// from the last of them. The Pacific ids written before it do not stay in the table under
		// this key.
		windowsToOlsonTimeZone.put("Hawaiian Standard Time","Pacific/Midway");
		windowsToOlsonTimeZone.put("Hawaiian Standard Time","Pacific/Fakaofo");
		windowsToOlsonTimeZone.put("Hawaiian Standard Time","Pacific/Honolulu");
		windowsToOlsonTimeZone.put("Hawaiian Standard Time","Pacific/Johnston");
		windowsToOlsonTimeZone.put("Hawaiian Standard Time","Pacific/Rarotonga");
		windowsToOlsonTimeZone.put("Hawaiian Standard Time","Pacific/Tahiti");
		windowsToOlsonTimeZone.put("Hawaiian Standard Time","Pacific/Marquesas");
		windowsToOlsonTimeZone.put("Hawaiian Standard Time","America/Adak");
		// Same rule: five puts, and the group ends on America/Anchorage, which is what "Alaskan
		// Standard Time" returns.
		windowsToOlsonTimeZone.put("Alaskan Standard Time","America/Juneau");
		windowsToOlsonTimeZone.put("Alaskan Standard Time","America/Nome");
		windowsToOlsonTimeZone.put("Alaskan Standard Time","America/Yakutat");
		windowsToOlsonTimeZone.put("Alaskan Standard Time","Pacific/Gambier");
		windowsToOlsonTimeZone.put("Alaskan Standard Time","America/Anchorage");
		// Keys match by exact string equality, so "Pacific Standard Time (Mexico)" and "Pacific
		// Standard Time" are unrelated entries. The first ends on America/Tijuana, and the second,
		// after five puts, ends on America/Los_Angeles.
		windowsToOlsonTimeZone.put("Pacific Standard Time (Mexico)","America/Santa_Isabel");
		windowsToOlsonTimeZone.put("Pacific Standard Time (Mexico)","America/Tijuana");
		windowsToOlsonTimeZone.put("Pacific Standard Time","America/Dawson");
		windowsToOlsonTimeZone.put("Pacific Standard Time","America/Vancouver");
		windowsToOlsonTimeZone.put("Pacific Standard Time","America/Whitehorse");
		windowsToOlsonTimeZone.put("Pacific Standard Time","Pacific/Pitcairn");
		windowsToOlsonTimeZone.put("Pacific Standard Time","America/Los_Angeles");
		// The "(Mexico)" mountain key is written once and keeps America/Chihuahua. "Mountain
		// Standard Time" is written ten times and ends on America/Yellowknife, and "US Mountain
		// Standard Time" ends on America/Phoenix.
		windowsToOlsonTimeZone.put("Mountain Standard Time (Mexico)","America/Chihuahua");
		windowsToOlsonTimeZone.put("Mountain Standard Time","America/Boise");
		windowsToOlsonTimeZone.put("Mountain Standard Time","America/Cambridge_Bay");
		windowsToOlsonTimeZone.put("Mountain Standard Time","America/Dawson_Creek");
		windowsToOlsonTimeZone.put("Mountain Standard Time","America/Denver");
		windowsToOlsonTimeZone.put("Mountain Standard Time","America/Edmonton");
		windowsToOlsonTimeZone.put("Mountain Standard Time","America/Hermosillo");
		windowsToOlsonTimeZone.put("Mountain Standard Time","America/Inuvik");
		windowsToOlsonTimeZone.put("Mountain Standard Time","America/Mazatlan");
		windowsToOlsonTimeZone.put("Mountain Standard Time","America/Shiprock");
		windowsToOlsonTimeZone.put("Mountain Standard Time","America/Yellowknife");
		windowsToOlsonTimeZone.put("US Mountain Standard Time","America/Ojinaga");
		windowsToOlsonTimeZone.put("US Mountain Standard Time","America/Phoenix");
		// Puts for one key need not be adjacent. "Central America Standard Time" is written here
		// and again after the Cancun line, finishing at America/Guatemala. "Central Standard Time
		// (Mexico)" starts with Cancun but is overwritten further down by Mexico_City and then
		// Monterrey, so America/Monterrey is its result.
		windowsToOlsonTimeZone.put("Central America Standard Time","America/Belize");
		windowsToOlsonTimeZone.put("Central Standard Time (Mexico)","America/Cancun");
		windowsToOlsonTimeZone.put("Central America Standard Time","America/Costa_Rica");
		windowsToOlsonTimeZone.put("Central America Standard Time","Pacific/Easter");
		windowsToOlsonTimeZone.put("Central America Standard Time","Pacific/Galapagos");
		windowsToOlsonTimeZone.put("Central America Standard Time","America/El_Salvador");
		windowsToOlsonTimeZone.put("Central America Standard Time","America/Guatemala");
		// "Central Standard Time" runs through fifteen consecutive puts and returns
		// America/Winnipeg. America/Chicago, the first of them, is replaced by the very next put.
		windowsToOlsonTimeZone.put("Central Standard Time","America/Chicago");
		windowsToOlsonTimeZone.put("Central Standard Time","America/Indiana/Knox");
		windowsToOlsonTimeZone.put("Central Standard Time","America/Indiana/Tell_City");
		windowsToOlsonTimeZone.put("Central Standard Time","America/Managua");
		windowsToOlsonTimeZone.put("Central Standard Time","America/Matamoros");
		windowsToOlsonTimeZone.put("Central Standard Time","America/Menominee");
		windowsToOlsonTimeZone.put("Central Standard Time","America/Merida");
		windowsToOlsonTimeZone.put("Central Standard Time","America/North_Dakota/Center");
		windowsToOlsonTimeZone.put("Central Standard Time","America/North_Dakota/New_Salem");
		windowsToOlsonTimeZone.put("Central Standard Time","America/Rainy_River");
		windowsToOlsonTimeZone.put("Central Standard Time","America/Rankin_Inlet");
		windowsToOlsonTimeZone.put("Central Standard Time","America/Regina");
		windowsToOlsonTimeZone.put("Central Standard Time","America/Swift_Current");
		windowsToOlsonTimeZone.put("Central Standard Time","America/Tegucigalpa");
		windowsToOlsonTimeZone.put("Central Standard Time","America/Winnipeg");
		windowsToOlsonTimeZone.put("Central Standard Time (Mexico)","America/Mexico_City");
		windowsToOlsonTimeZone.put("Central Standard Time (Mexico)","America/Monterrey");
		// "US Eastern Standard Time" ends on America/Indiana/Winamac after six puts, and "SA
		// Pacific Standard Time" ends on America/Panama after four.
		windowsToOlsonTimeZone.put("US Eastern Standard Time","America/Indiana/Indianapolis");
		windowsToOlsonTimeZone.put("US Eastern Standard Time","America/Indiana/Marengo");
		windowsToOlsonTimeZone.put("US Eastern Standard Time","America/Indiana/Petersburg");
		windowsToOlsonTimeZone.put("US Eastern Standard Time","America/Indiana/Vevay");
		windowsToOlsonTimeZone.put("US Eastern Standard Time","America/Indiana/Vincennes");
		windowsToOlsonTimeZone.put("US Eastern Standard Time","America/Indiana/Winamac");
		windowsToOlsonTimeZone.put("SA Pacific Standard Time","America/Bogota");
		windowsToOlsonTimeZone.put("SA Pacific Standard Time","America/Havana");
		windowsToOlsonTimeZone.put("SA Pacific Standard Time","America/Lima");
		windowsToOlsonTimeZone.put("SA Pacific Standard Time","America/Panama");
		// "Eastern Standard Time" receives eighteen puts in a row. A lookup returns
		// America/Toronto, the last one, not America/New_York.
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/Atikokan");
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/Cayman");
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/Detroit");
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/Grand_Turk");
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/Guayaquil");
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/Iqaluit");
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/Jamaica");
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/Kentucky/Louisville");
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/Kentucky/Monticello");
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/Montreal");
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/Nassau");
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/New_York");
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/Nipigon");
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/Pangnirtung");
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/Port-au-Prince");
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/Resolute");
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/Thunder_Bay");
		windowsToOlsonTimeZone.put("Eastern Standard Time","America/Toronto");
		// Keys written once keep their only value: Venezuela gives America/Caracas and Paraguay
		// gives America/Asuncion. Among the keys that follow, "SA Western Standard Time" ends on
		// America/Manaus, "Central Brazilian Standard Time" on America/Rio_Branco and "Pacific SA
		// Standard Time" on America/Santiago.
		windowsToOlsonTimeZone.put("Venezuela Standard Time","America/Caracas");
		windowsToOlsonTimeZone.put("Paraguay Standard Time","America/Asuncion");
		windowsToOlsonTimeZone.put("SA Western Standard Time","America/La_Paz");
		windowsToOlsonTimeZone.put("SA Western Standard Time","America/Manaus");
		windowsToOlsonTimeZone.put("Central Brazilian Standard Time","America/Curacao");
		windowsToOlsonTimeZone.put("Central Brazilian Standard Time","America/Cuiaba");
		windowsToOlsonTimeZone.put("Central Brazilian Standard Time","America/Porto_Velho");
		windowsToOlsonTimeZone.put("Central Brazilian Standard Time","America/Puerto_Rico");
		windowsToOlsonTimeZone.put("Central Brazilian Standard Time","America/Rio_Branco");
		windowsToOlsonTimeZone.put("Pacific SA Standard Time","America/Anguilla");
		windowsToOlsonTimeZone.put("Pacific SA Standard Time","America/Barbados");
		windowsToOlsonTimeZone.put("Pacific SA Standard Time","America/Dominica");
		windowsToOlsonTimeZone.put("Pacific SA Standard Time","America/Santiago");
		// "Atlantic Standard Time" takes twenty-seven puts and ends on America/Thule. It comes
		// after Antarctica/Palmer and Atlantic/Bermuda, so the area prefix of the result depends
		// only on which line is last.
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Antigua");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Aruba");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Blanc-Sablon");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Boa_Vista");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Campo_Grande");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Eirunepe");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Glace_Bay");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Goose_Bay");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Grenada");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Guadeloupe");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Guyana");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Halifax");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Marigot");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Martinique");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Moncton");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Montserrat");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Port_of_Spain");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Santo_Domingo");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/St_Barthelemy");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/St_Kitts");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/St_Lucia");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/St_Thomas");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/St_Vincent");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Tortola");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","Antarctica/Palmer");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","Atlantic/Bermuda");
		windowsToOlsonTimeZone.put("Atlantic Standard Time","America/Thule");
		windowsToOlsonTimeZone.put("Newfoundland Standard Time","America/St_Johns");
		// "E. South America Standard Time" is spread across this region: Araguaina first, then
		// Bahia, Belem, Maceio, Miquelon, Santarem and finally Sao_Paulo. Its lookup returns
		// America/Sao_Paulo. Without that last put it would return America/Santarem.
		windowsToOlsonTimeZone.put("E. South America Standard Time","America/Araguaina");
		// Twelve America/Argentina puts here are followed further down by two more for the same
		// key, Antarctica/Rothera and Atlantic/Stanley. So "Argentina Standard Time" returns
		// Atlantic/Stanley, not any America/Argentina id.
		windowsToOlsonTimeZone.put("Argentina Standard Time","America/Argentina/Buenos_Aires");
		windowsToOlsonTimeZone.put("Argentina Standard Time","America/Argentina/Catamarca");
		windowsToOlsonTimeZone.put("Argentina Standard Time","America/Argentina/Cordoba");
		windowsToOlsonTimeZone.put("Argentina Standard Time","America/Argentina/Jujuy");
		windowsToOlsonTimeZone.put("Argentina Standard Time","America/Argentina/La_Rioja");
		windowsToOlsonTimeZone.put("Argentina Standard Time","America/Argentina/Mendoza");
		windowsToOlsonTimeZone.put("Argentina Standard Time","America/Argentina/Rio_Gallegos");
		windowsToOlsonTimeZone.put("Argentina Standard Time","America/Argentina/Salta");
		windowsToOlsonTimeZone.put("Argentina Standard Time","America/Argentina/San_Juan");
		windowsToOlsonTimeZone.put("Argentina Standard Time","America/Argentina/San_Luis");
		windowsToOlsonTimeZone.put("Argentina Standard Time","America/Argentina/Tucuman");
		windowsToOlsonTimeZone.put("Argentina Standard Time","America/Argentina/Ushuaia");
		windowsToOlsonTimeZone.put("E. South America Standard Time","America/Bahia");
		windowsToOlsonTimeZone.put("E. South America Standard Time","America/Belem");
		// "SA Eastern Standard Time" is written four times across this stretch (Cayenne,
		// Fortaleza, Paramaribo, Recife) and returns America/Recife. The single Greenland and
		// Montevideo keys in between keep America/Godthab and America/Montevideo.
		windowsToOlsonTimeZone.put("SA Eastern Standard Time","America/Cayenne");
		windowsToOlsonTimeZone.put("SA Eastern Standard Time","America/Fortaleza");
		windowsToOlsonTimeZone.put("Greenland Standard Time","America/Godthab");
		windowsToOlsonTimeZone.put("E. South America Standard Time","America/Maceio");
		windowsToOlsonTimeZone.put("E. South America Standard Time","America/Miquelon");
		windowsToOlsonTimeZone.put("Montevideo Standard Time","America/Montevideo");
		windowsToOlsonTimeZone.put("SA Eastern Standard Time","America/Paramaribo");
		windowsToOlsonTimeZone.put("SA Eastern Standard Time","America/Recife");
		windowsToOlsonTimeZone.put("E. South America Standard Time","America/Santarem");
		windowsToOlsonTimeZone.put("E. South America Standard Time","America/Sao_Paulo");
		windowsToOlsonTimeZone.put("Argentina Standard Time","Antarctica/Rothera");
		windowsToOlsonTimeZone.put("Argentina Standard Time","Atlantic/Stanley");
		// "Mid-Atlantic Standard Time" ends on Atlantic/South_Georgia, "Azores Standard Time" on
		// Atlantic/Azores, and "Cape Verde Standard Time" keeps its one value.
		windowsToOlsonTimeZone.put("Mid-Atlantic Standard Time","America/Noronha");
		windowsToOlsonTimeZone.put("Mid-Atlantic Standard Time","Atlantic/South_Georgia");
		windowsToOlsonTimeZone.put("Azores Standard Time","America/Scoresbysund");
		windowsToOlsonTimeZone.put("Azores Standard Time","Atlantic/Azores");
		windowsToOlsonTimeZone.put("Cape Verde Standard Time","Atlantic/Cape_Verde");
		// "GMT Standard Time" is written many times, interleaved with the Morocco and Greenwich
		// keys. Its final put stores the bare id "GMT", so that is what the lookup returns, not
		// Europe/London or any Africa id.
		windowsToOlsonTimeZone.put("GMT Standard Time","Africa/Abidjan");
		windowsToOlsonTimeZone.put("GMT Standard Time","Africa/Accra");
		windowsToOlsonTimeZone.put("GMT Standard Time","Africa/Bamako");
		windowsToOlsonTimeZone.put("GMT Standard Time","Africa/Banjul");
		windowsToOlsonTimeZone.put("GMT Standard Time","Africa/Bissau");
		windowsToOlsonTimeZone.put("Morocco Standard Time","Africa/Casablanca");
		windowsToOlsonTimeZone.put("GMT Standard Time","Africa/Conakry");
		windowsToOlsonTimeZone.put("GMT Standard Time","Africa/Dakar");
		windowsToOlsonTimeZone.put("GMT Standard Time","Africa/El_Aaiun");
		windowsToOlsonTimeZone.put("GMT Standard Time","Africa/Freetown");
		windowsToOlsonTimeZone.put("GMT Standard Time","Africa/Lome");
		windowsToOlsonTimeZone.put("GMT Standard Time","Africa/Monrovia");
		windowsToOlsonTimeZone.put("GMT Standard Time","Africa/Nouakchott");
		windowsToOlsonTimeZone.put("GMT Standard Time","Africa/Ouagadougou");
		windowsToOlsonTimeZone.put("GMT Standard Time","Africa/Sao_Tome");
		windowsToOlsonTimeZone.put("GMT Standard Time","America/Danmarkshavn");
		windowsToOlsonTimeZone.put("GMT Standard Time","Antarctica/Vostok");
		windowsToOlsonTimeZone.put("GMT Standard Time","Atlantic/Canary");
		windowsToOlsonTimeZone.put("GMT Standard Time","Atlantic/Faroe");
		windowsToOlsonTimeZone.put("GMT Standard Time","Atlantic/Madeira");
		// "Greenwich Standard Time" is a different key from "GMT Standard Time". Its two puts end
		// on Atlantic/St_Helena.
		windowsToOlsonTimeZone.put("Greenwich Standard Time","Atlantic/Reykjavik");
		windowsToOlsonTimeZone.put("Greenwich Standard Time","Atlantic/St_Helena");
		windowsToOlsonTimeZone.put("GMT Standard Time","Europe/Dublin");
		windowsToOlsonTimeZone.put("GMT Standard Time","Europe/Guernsey");
		windowsToOlsonTimeZone.put("GMT Standard Time","Europe/Isle_of_Man");
		windowsToOlsonTimeZone.put("GMT Standard Time","Europe/Jersey");
		windowsToOlsonTimeZone.put("GMT Standard Time","Europe/Lisbon");
		windowsToOlsonTimeZone.put("GMT Standard Time","Europe/London");
		windowsToOlsonTimeZone.put("GMT Standard Time","GMT");
		// This key maps to itself, so a lookup of "UTC" returns "UTC". The similar-looking
		// "UTC+12" further down is a separate key.
		windowsToOlsonTimeZone.put("UTC","UTC");
		// "W. Central Africa Standard Time" gets fourteen puts in a row and returns Africa/Tunis.
		// "Namibia Standard Time" keeps Africa/Windhoek.
		windowsToOlsonTimeZone.put("W. Central Africa Standard Time","Africa/Algiers");
		windowsToOlsonTimeZone.put("W. Central Africa Standard Time","Africa/Bangui");
		windowsToOlsonTimeZone.put("W. Central Africa Standard Time","Africa/Brazzaville");
		windowsToOlsonTimeZone.put("W. Central Africa Standard Time","Africa/Ceuta");
		windowsToOlsonTimeZone.put("W. Central Africa Standard Time","Africa/Douala");
		windowsToOlsonTimeZone.put("W. Central Africa Standard Time","Africa/Kinshasa");
		windowsToOlsonTimeZone.put("W. Central Africa Standard Time","Africa/Lagos");
		windowsToOlsonTimeZone.put("W. Central Africa Standard Time","Africa/Libreville");
		windowsToOlsonTimeZone.put("W. Central Africa Standard Time","Africa/Luanda");
		windowsToOlsonTimeZone.put("W. Central Africa Standard Time","Africa/Malabo");
		windowsToOlsonTimeZone.put("W. Central Africa Standard Time","Africa/Ndjamena");
		windowsToOlsonTimeZone.put("W. Central Africa Standard Time","Africa/Niamey");
		windowsToOlsonTimeZone.put("W. Central Africa Standard Time","Africa/Porto-Novo");
		windowsToOlsonTimeZone.put("W. Central Africa Standard Time","Africa/Tunis");
		windowsToOlsonTimeZone.put("Namibia Standard Time","Africa/Windhoek");
		// Three European keys are interleaved in alphabetical order of city, so that order decides
		// each result. "W. Europe Standard Time" ends on Europe/Zurich, "Central Europe Standard
		// Time" on Europe/Zagreb and "Romance Standard Time" on Europe/Paris.
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Arctic/Longyearbyen");
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Europe/Amsterdam");
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Europe/Andorra");
		windowsToOlsonTimeZone.put("Central Europe Standard Time","Europe/Belgrade");
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Europe/Berlin");
		windowsToOlsonTimeZone.put("Central Europe Standard Time","Europe/Bratislava");
		windowsToOlsonTimeZone.put("Romance Standard Time","Europe/Brussels");
		windowsToOlsonTimeZone.put("Central Europe Standard Time","Europe/Budapest");
		windowsToOlsonTimeZone.put("Romance Standard Time","Europe/Copenhagen");
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Europe/Gibraltar");
		windowsToOlsonTimeZone.put("Central Europe Standard Time","Europe/Ljubljana");
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Europe/Luxembourg");
		windowsToOlsonTimeZone.put("Romance Standard Time","Europe/Madrid");
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Europe/Malta");
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Europe/Monaco");
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Europe/Oslo");
		windowsToOlsonTimeZone.put("Romance Standard Time","Europe/Paris");
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Europe/Podgorica");
		windowsToOlsonTimeZone.put("Central Europe Standard Time","Europe/Prague");
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Europe/Rome");
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Europe/San_Marino");
		windowsToOlsonTimeZone.put("Central Europe Standard Time","Europe/Sarajevo");
		windowsToOlsonTimeZone.put("Central Europe Standard Time","Europe/Skopje");
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Europe/Stockholm");
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Europe/Tirane");
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Europe/Vaduz");
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Europe/Vatican");
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Europe/Vienna");
		windowsToOlsonTimeZone.put("Central Europe Standard Time","Europe/Warsaw");
		windowsToOlsonTimeZone.put("Central Europe Standard Time","Europe/Zagreb");
		windowsToOlsonTimeZone.put("W. Europe Standard Time","Europe/Zurich");
		// "South Africa Standard Time" is interrupted once by the single Egypt put, which keeps
		// Africa/Cairo. It resumes afterwards and returns Africa/Mbabane.
		windowsToOlsonTimeZone.put("South Africa Standard Time","Africa/Blantyre");
		windowsToOlsonTimeZone.put("South Africa Standard Time","Africa/Bujumbura");
		windowsToOlsonTimeZone.put("Egypt Standard Time","Africa/Cairo");
		windowsToOlsonTimeZone.put("South Africa Standard Time","Africa/Gaborone");
		windowsToOlsonTimeZone.put("South Africa Standard Time","Africa/Harare");
		windowsToOlsonTimeZone.put("South Africa Standard Time","Africa/Johannesburg");
		windowsToOlsonTimeZone.put("South Africa Standard Time","Africa/Kigali");
		windowsToOlsonTimeZone.put("South Africa Standard Time","Africa/Lubumbashi");
		windowsToOlsonTimeZone.put("South Africa Standard Time","Africa/Lusaka");
		windowsToOlsonTimeZone.put("South Africa Standard Time","Africa/Maputo");
		windowsToOlsonTimeZone.put("South Africa Standard Time","Africa/Maseru");
		windowsToOlsonTimeZone.put("South Africa Standard Time","Africa/Mbabane");
		// "Middle East Standard Time" is written for Tripoli, Beirut and Gaza in that order and
		// returns Asia/Gaza. Jordan, Syria and Israel each appear once and keep Asia/Amman,
		// Asia/Damascus and Asia/Jerusalem.
		windowsToOlsonTimeZone.put("Middle East Standard Time","Africa/Tripoli");
		windowsToOlsonTimeZone.put("Jordan Standard Time","Asia/Amman");
		windowsToOlsonTimeZone.put("Middle East Standard Time","Asia/Beirut");
		windowsToOlsonTimeZone.put("Syria Standard Time","Asia/Damascus");
		windowsToOlsonTimeZone.put("Middle East Standard Time","Asia/Gaza");
		windowsToOlsonTimeZone.put("Israel Standard Time","Asia/Jerusalem");
		// "GTB Standard Time" returns Europe/Bucharest and "Turkey Standard Time" returns
		// Europe/Istanbul. "E. Europe Standard Time" returns Europe/Zaporozhye after six puts, and
		// "FLE Standard Time" returns Europe/Vilnius after five.
		windowsToOlsonTimeZone.put("GTB Standard Time","Asia/Nicosia");
		windowsToOlsonTimeZone.put("GTB Standard Time","Europe/Athens");
		windowsToOlsonTimeZone.put("GTB Standard Time","Europe/Bucharest");
		windowsToOlsonTimeZone.put("Turkey Standard Time","Europe/Istanbul");
		windowsToOlsonTimeZone.put("E. Europe Standard Time","Europe/Chisinau");
		windowsToOlsonTimeZone.put("E. Europe Standard Time","Europe/Kiev");
		windowsToOlsonTimeZone.put("E. Europe Standard Time","Europe/Simferopol");
		windowsToOlsonTimeZone.put("E. Europe Standard Time","Europe/Mariehamn");
		windowsToOlsonTimeZone.put("E. Europe Standard Time","Europe/Uzhgorod");
		windowsToOlsonTimeZone.put("E. Europe Standard Time","Europe/Zaporozhye");
		windowsToOlsonTimeZone.put("FLE Standard Time","Europe/Helsinki");
		windowsToOlsonTimeZone.put("FLE Standard Time","Europe/Riga");
		windowsToOlsonTimeZone.put("FLE Standard Time","Europe/Sofia");
		windowsToOlsonTimeZone.put("FLE Standard Time","Europe/Tallinn");
		windowsToOlsonTimeZone.put("FLE Standard Time","Europe/Vilnius");
		// Nine puts in a row leave "E. Africa Standard Time" at Africa/Nairobi.
		windowsToOlsonTimeZone.put("E. Africa Standard Time","Africa/Addis_Ababa");
		windowsToOlsonTimeZone.put("E. Africa Standard Time","Africa/Asmara");
		windowsToOlsonTimeZone.put("E. Africa Standard Time","Africa/Dar_es_Salaam");
		windowsToOlsonTimeZone.put("E. Africa Standard Time","Africa/Djibouti");
		windowsToOlsonTimeZone.put("E. Africa Standard Time","Africa/Juba");
		windowsToOlsonTimeZone.put("E. Africa Standard Time","Africa/Kampala");
		windowsToOlsonTimeZone.put("E. Africa Standard Time","Africa/Khartoum");
		windowsToOlsonTimeZone.put("E. Africa Standard Time","Africa/Mogadishu");
		windowsToOlsonTimeZone.put("E. Africa Standard Time","Africa/Nairobi");
		// "Kaliningrad Standard Time" is written for Syowa and Aden here and for Kaliningrad and
		// Minsk a few lines later, so it returns Europe/Minsk. "Arabic Standard Time", "Arab
		// Standard Time" and "Arabian Standard Time" are three separate keys under exact matching.
		// They end on Asia/Bahrain, Indian/Mayotte and Asia/Muscat respectively.
		windowsToOlsonTimeZone.put("Kaliningrad Standard Time","Antarctica/Syowa");
		windowsToOlsonTimeZone.put("Kaliningrad Standard Time","Asia/Aden");
		windowsToOlsonTimeZone.put("Arabic Standard Time","Asia/Baghdad");
		windowsToOlsonTimeZone.put("Arabic Standard Time","Asia/Bahrain");
		windowsToOlsonTimeZone.put("Arab Standard Time","Asia/Kuwait");
		windowsToOlsonTimeZone.put("Arab Standard Time","Asia/Qatar");
		windowsToOlsonTimeZone.put("Arab Standard Time","Asia/Riyadh");
		windowsToOlsonTimeZone.put("Kaliningrad Standard Time","Europe/Kaliningrad");
		windowsToOlsonTimeZone.put("Kaliningrad Standard Time","Europe/Minsk");
		windowsToOlsonTimeZone.put("Arab Standard Time","Indian/Antananarivo");
		windowsToOlsonTimeZone.put("Arab Standard Time","Indian/Comoro");
		windowsToOlsonTimeZone.put("Arab Standard Time","Indian/Mayotte");
		windowsToOlsonTimeZone.put("Iran Standard Time","Asia/Tehran");
		// "Caucasus Standard Time" is written for Baku and then Yerevan, with the Arabian puts in
		// between, and returns Asia/Yerevan. "Russian Standard Time" ends on Europe/Volgograd and
		// "Mauritius Standard Time" on Indian/Reunion.
		windowsToOlsonTimeZone.put("Caucasus Standard Time","Asia/Baku");
		windowsToOlsonTimeZone.put("Arabian Standard Time","Asia/Dubai");
		windowsToOlsonTimeZone.put("Arabian Standard Time","Asia/Muscat");
		windowsToOlsonTimeZone.put("Georgian Standard Time","Asia/Tbilisi");
		windowsToOlsonTimeZone.put("Caucasus Standard Time","Asia/Yerevan");
		windowsToOlsonTimeZone.put("Russian Standard Time","Europe/Moscow");
		windowsToOlsonTimeZone.put("Russian Standard Time","Europe/Samara");
		windowsToOlsonTimeZone.put("Russian Standard Time","Europe/Volgograd");
		windowsToOlsonTimeZone.put("Mauritius Standard Time","Indian/Mahe");
		windowsToOlsonTimeZone.put("Mauritius Standard Time","Indian/Mauritius");
		windowsToOlsonTimeZone.put("Mauritius Standard Time","Indian/Reunion");
		windowsToOlsonTimeZone.put("Afghanistan Standard Time","Asia/Kabul");
		// "West Asia Standard Time" takes nine puts and returns Indian/Maldives, not an Asia id.
		// The single-put keys after it keep their values, for example "India Standard Time" gives
		// Asia/Kolkata.
		windowsToOlsonTimeZone.put("West Asia Standard Time","Asia/Aqtau");
		windowsToOlsonTimeZone.put("West Asia Standard Time","Asia/Aqtobe");
		windowsToOlsonTimeZone.put("West Asia Standard Time","Asia/Ashgabat");
		windowsToOlsonTimeZone.put("West Asia Standard Time","Asia/Dushanbe");
		windowsToOlsonTimeZone.put("West Asia Standard Time","Asia/Oral");
		windowsToOlsonTimeZone.put("West Asia Standard Time","Asia/Samarkand");
		windowsToOlsonTimeZone.put("West Asia Standard Time","Asia/Tashkent");
		windowsToOlsonTimeZone.put("West Asia Standard Time","Indian/Kerguelen");
		windowsToOlsonTimeZone.put("West Asia Standard Time","Indian/Maldives");
		windowsToOlsonTimeZone.put("Pakistan Standard Time","Asia/Karachi");
		windowsToOlsonTimeZone.put("Sri Lanka Standard Time","Asia/Colombo");
		windowsToOlsonTimeZone.put("India Standard Time","Asia/Kolkata");
		windowsToOlsonTimeZone.put("Nepal Standard Time","Asia/Kathmandu");
		// "Central Asia Standard Time" ends on Indian/Chagos after six puts. "Bangladesh Standard
		// Time" and "Ekaterinburg Standard Time" each keep their one id.
		windowsToOlsonTimeZone.put("Central Asia Standard Time","Antarctica/Mawson");
		windowsToOlsonTimeZone.put("Central Asia Standard Time","Asia/Almaty");
		windowsToOlsonTimeZone.put("Central Asia Standard Time","Asia/Bishkek");
		windowsToOlsonTimeZone.put("Central Asia Standard Time","Asia/Qyzylorda");
		windowsToOlsonTimeZone.put("Central Asia Standard Time","Asia/Thimphu");
		windowsToOlsonTimeZone.put("Central Asia Standard Time","Indian/Chagos");
		windowsToOlsonTimeZone.put("Bangladesh Standard Time","Asia/Dhaka");
		windowsToOlsonTimeZone.put("Ekaterinburg Standard Time","Asia/Yekaterinburg");
		// "Myanmar Standard Time" returns Indian/Cocos. "SE Asia Standard Time" is split around
		// the four "N. Central Asia Standard Time" puts. The SE Asia key ends on Indian/Christmas
		// and the N. Central Asia key on Asia/Omsk.
		windowsToOlsonTimeZone.put("Myanmar Standard Time","Asia/Rangoon");
		windowsToOlsonTimeZone.put("Myanmar Standard Time","Indian/Cocos");
		windowsToOlsonTimeZone.put("SE Asia Standard Time","Antarctica/Davis");
		windowsToOlsonTimeZone.put("SE Asia Standard Time","Asia/Bangkok");
		windowsToOlsonTimeZone.put("SE Asia Standard Time","Asia/Ho_Chi_Minh");
		windowsToOlsonTimeZone.put("SE Asia Standard Time","Asia/Jakarta");
		windowsToOlsonTimeZone.put("N. Central Asia Standard Time","Asia/Hovd");
		windowsToOlsonTimeZone.put("N. Central Asia Standard Time","Asia/Novokuznetsk");
		windowsToOlsonTimeZone.put("N. Central Asia Standard Time","Asia/Novosibirsk");
		windowsToOlsonTimeZone.put("N. Central Asia Standard Time","Asia/Omsk");
		windowsToOlsonTimeZone.put("SE Asia Standard Time","Asia/Phnom_Penh");
		windowsToOlsonTimeZone.put("SE Asia Standard Time","Asia/Pontianak");
		windowsToOlsonTimeZone.put("SE Asia Standard Time","Asia/Vientiane");
		windowsToOlsonTimeZone.put("SE Asia Standard Time","Indian/Christmas");
		// "W. Australia Standard Time" starts here with Antarctica/Casey. It is written again for
		// Perth and then Eucla much further down, so it returns Australia/Eucla.
		windowsToOlsonTimeZone.put("W. Australia Standard Time","Antarctica/Casey");
		// Three keys alternate through this stretch. "North Asia Standard Time" ends on
		// Asia/Manila, "China Standard Time" on Asia/Urumqi and "Singapore Standard Time" on
		// Asia/Singapore. Taipei and Ulaanbaatar each appear once.
		windowsToOlsonTimeZone.put("North Asia Standard Time","Asia/Brunei");
		windowsToOlsonTimeZone.put("China Standard Time","Asia/Choibalsan");
		windowsToOlsonTimeZone.put("China Standard Time","Asia/Chongqing");
		windowsToOlsonTimeZone.put("China Standard Time","Asia/Harbin");
		windowsToOlsonTimeZone.put("China Standard Time","Asia/Hong_Kong");
		windowsToOlsonTimeZone.put("North Asia Standard Time","Asia/Kashgar");
		windowsToOlsonTimeZone.put("North Asia Standard Time","Asia/Krasnoyarsk");
		windowsToOlsonTimeZone.put("Singapore Standard Time","Asia/Kuala_Lumpur");
		windowsToOlsonTimeZone.put("North Asia Standard Time","Asia/Kuching");
		windowsToOlsonTimeZone.put("North Asia Standard Time","Asia/Macau");
		windowsToOlsonTimeZone.put("North Asia Standard Time","Asia/Makassar");
		windowsToOlsonTimeZone.put("North Asia Standard Time","Asia/Manila");
		windowsToOlsonTimeZone.put("China Standard Time","Asia/Shanghai");
		windowsToOlsonTimeZone.put("Singapore Standard Time","Asia/Singapore");
		windowsToOlsonTimeZone.put("Taipei Standard Time","Asia/Taipei");
		windowsToOlsonTimeZone.put("Ulaanbaatar Standard Time","Asia/Ulaanbaatar");
		windowsToOlsonTimeZone.put("China Standard Time","Asia/Urumqi");
		windowsToOlsonTimeZone.put("W. Australia Standard Time","Australia/Perth");
		windowsToOlsonTimeZone.put("W. Australia Standard Time","Australia/Eucla");
		// "North Asia East Standard Time" is written for Dili, Irkutsk and Jayapura, and then once
		// more after the Korea and Tokyo puts, so it returns Pacific/Palau. "Korea Standard Time"
		// returns Asia/Seoul.
		windowsToOlsonTimeZone.put("North Asia East Standard Time","Asia/Dili");
		windowsToOlsonTimeZone.put("North Asia East Standard Time","Asia/Irkutsk");
		windowsToOlsonTimeZone.put("North Asia East Standard Time","Asia/Jayapura");
		windowsToOlsonTimeZone.put("Korea Standard Time","Asia/Pyongyang");
		windowsToOlsonTimeZone.put("Korea Standard Time","Asia/Seoul");
		windowsToOlsonTimeZone.put("Tokyo Standard Time","Asia/Tokyo");
		windowsToOlsonTimeZone.put("North Asia East Standard Time","Pacific/Palau");
		// "Cen. Australia Standard Time" and "AUS Central Standard Time" are distinct keys, giving
		// Australia/Adelaide and Australia/Darwin. "E. Australia Standard Time" is written four
		// times across this stretch and ends on Australia/Lord_Howe. "Tasmania Standard Time"
		// returns Australia/Hobart and "AUS Eastern Standard Time" returns Australia/Sydney.
		windowsToOlsonTimeZone.put("Cen. Australia Standard Time","Australia/Adelaide");
		windowsToOlsonTimeZone.put("AUS Central Standard Time","Australia/Broken_Hill");
		windowsToOlsonTimeZone.put("AUS Central Standard Time","Australia/Darwin");
		windowsToOlsonTimeZone.put("E. Australia Standard Time","Antarctica/DumontDUrville");
		windowsToOlsonTimeZone.put("Yakutsk Standard Time","Asia/Yakutsk");
		windowsToOlsonTimeZone.put("E. Australia Standard Time","Australia/Brisbane");
		windowsToOlsonTimeZone.put("Tasmania Standard Time","Australia/Currie");
		windowsToOlsonTimeZone.put("Tasmania Standard Time","Australia/Hobart");
		windowsToOlsonTimeZone.put("E. Australia Standard Time","Australia/Lindeman");
		windowsToOlsonTimeZone.put("AUS Eastern Standard Time","Australia/Melbourne");
		windowsToOlsonTimeZone.put("AUS Eastern Standard Time","Australia/Sydney");
		// "West Pacific Standard Time" returns Pacific/Truk after four puts. "Vladivostok Standard
		// Time" returns Asia/Vladivostok, and "Central Pacific Standard Time" returns
		// Pacific/Norfolk after six.
		windowsToOlsonTimeZone.put("West Pacific Standard Time","Pacific/Guam");
		windowsToOlsonTimeZone.put("West Pacific Standard Time","Pacific/Port_Moresby");
		windowsToOlsonTimeZone.put("West Pacific Standard Time","Pacific/Saipan");
		windowsToOlsonTimeZone.put("West Pacific Standard Time","Pacific/Truk");
		windowsToOlsonTimeZone.put("E. Australia Standard Time","Australia/Lord_Howe");
		windowsToOlsonTimeZone.put("Vladivostok Standard Time","Asia/Sakhalin");
		windowsToOlsonTimeZone.put("Vladivostok Standard Time","Asia/Vladivostok");
		windowsToOlsonTimeZone.put("Central Pacific Standard Time","Pacific/Efate");
		windowsToOlsonTimeZone.put("Central Pacific Standard Time","Pacific/Guadalcanal");
		windowsToOlsonTimeZone.put("Central Pacific Standard Time","Pacific/Kosrae");
		windowsToOlsonTimeZone.put("Central Pacific Standard Time","Pacific/Noumea");
		windowsToOlsonTimeZone.put("Central Pacific Standard Time","Pacific/Ponape");
		windowsToOlsonTimeZone.put("Central Pacific Standard Time","Pacific/Norfolk");
		// "UTC+12" matches only that exact text, plus sign included, and returns
		// Antarctica/South_Pole. "Magadan Standard Time" ends on Asia/Magadan.
		windowsToOlsonTimeZone.put("UTC+12","Antarctica/McMurdo");
		windowsToOlsonTimeZone.put("UTC+12","Antarctica/South_Pole");
		windowsToOlsonTimeZone.put("Magadan Standard Time","Asia/Anadyr");
		windowsToOlsonTimeZone.put("Magadan Standard Time","Asia/Kamchatka");
		windowsToOlsonTimeZone.put("Magadan Standard Time","Asia/Magadan");
		windowsToOlsonTimeZone.put("New Zealand Standard Time","Pacific/Auckland");
		// "Fiji Standard Time" takes eight consecutive puts and returns Pacific/Wallis. "New
		// Zealand Standard Time", written just before, keeps Pacific/Auckland.
		windowsToOlsonTimeZone.put("Fiji Standard Time","Pacific/Fiji");
		windowsToOlsonTimeZone.put("Fiji Standard Time","Pacific/Funafuti");
		windowsToOlsonTimeZone.put("Fiji Standard Time","Pacific/Kwajalein");
		windowsToOlsonTimeZone.put("Fiji Standard Time","Pacific/Majuro");
		windowsToOlsonTimeZone.put("Fiji Standard Time","Pacific/Nauru");
		windowsToOlsonTimeZone.put("Fiji Standard Time","Pacific/Tarawa");
		windowsToOlsonTimeZone.put("Fiji Standard Time","Pacific/Wake");
		windowsToOlsonTimeZone.put("Fiji Standard Time","Pacific/Wallis");
		// The block's last key: "Tonga Standard Time" returns Pacific/Kiritimati. No put in this
		// class runs after this one.
		windowsToOlsonTimeZone.put("Tonga Standard Time","Pacific/Chatham");
		windowsToOlsonTimeZone.put("Tonga Standard Time","Pacific/Enderbury");
		windowsToOlsonTimeZone.put("Tonga Standard Time","Pacific/Tongatapu");
		windowsToOlsonTimeZone.put("Tonga Standard Time","Pacific/Kiritimati");
	}

	/**
	 * Looks up an exact, case-sensitive key, so "eastern standard time" or a name with a trailing
	 * space returns null. A non-null argument is a precondition: with null, Hashtable.containsKey
	 * throws NullPointerException instead of returning false.
	 */
	public static String getOlsonTimeZoneIdForWindowsId(final String windowsId) {
		// Stays null when the key is absent, and that null is what the method returns for any
		// unknown name.
		String olsonId = null;
		// The containsKey test alone decides presence. Hashtable holds no null values, so a
		// present key always yields a non-null id from get.
		if (windowsToOlsonTimeZone.containsKey(windowsId)) {
			olsonId = windowsToOlsonTimeZone.get(windowsId);
		}		
		// Returns the last-put id for the key. For example, "Pacific Standard Time" gives
		// America/Los_Angeles, "Central Standard Time" gives America/Winnipeg, and an unlisted
		// name gives null.
		return olsonId;		
	}
}
