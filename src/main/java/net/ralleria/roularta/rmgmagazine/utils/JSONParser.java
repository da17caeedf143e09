/*
 * Turns JSON feed responses into model objects: publication lists, cover lists grouped by date, a
 * nested section tree, an about-us page, what's-new messages, a region code map, extra tabs and a
 * login check result. Field lookups go through JSONUtils, so a missing or mistyped key yields an
 * empty object, an empty array or a given default instead of an exception, and parsing carries on
 * with the remaining entries. The methods do not call each other, except the home page method,
 * which calls itself for child sections. Only the login check touches shared state: it writes an
 * error message into the application instance when the status is not OK.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.Article;
import net.ralleria.roularta.rmgmagazine.models.ExtraContent;
import net.ralleria.roularta.rmgmagazine.models.MoreAboutUs;
import net.ralleria.roularta.rmgmagazine.models.MoreAboutUsApplication;
import net.ralleria.roularta.rmgmagazine.models.MoreAboutUsRubriek;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.models.Rubriek;
import net.ralleria.roularta.rmgmagazine.models.WhatsNewMessage;
import net.ralleria.roularta.rmgmagazine.models.WhatsNewObject;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParser {




	/**
	 * Expects an array whose elements each hold a publications object with a price object, read
	 * for its category, and a publication object carrying the fields. One Publication is built per
	 * element, in array order, with the category and true as the last arguments. An element
	 * missing any level gets the freshly created empty object as its default, so its Publication
	 * is built from defaults: false flags, zero numbers, null strings.
	 */
	public static ArrayList<Publication> parseJSONPublicationDateEsingles(JSONArray jsonArrayOfPublications){
		ArrayList<Publication> publications = new ArrayList<Publication>();
		for (int i = 0; i < jsonArrayOfPublications.length(); i++) {
			JSONObject jsonObject = new JSONObject();
			// The new empty object made just above is only the fallback that getJsonObject returns
			// when index i is not an object.
			jsonObject = JSONUtils.getJsonObject(jsonArrayOfPublications, i, jsonObject);

			JSONObject publicationJSONObject = new JSONObject();
			publicationJSONObject = JSONUtils.getJsonObject(jsonObject, "publications", publicationJSONObject);

			JSONObject price = new JSONObject();
			price = JSONUtils.getJsonObject(publicationJSONObject, "price", price);
			int categoryEnSoort = JSONUtils.getJsonInt(price,"category",0);

			JSONObject publication = new JSONObject();
			publication = JSONUtils.getJsonObject(publicationJSONObject, "publication", publication);
			// A flag is true only when its value is the string Y; any other string gives false,
			// and a missing key gives the false default.
			boolean OTL = JSONUtils.getJsonBoolFromString(publication, "OTL", false);
			boolean OTL_PDF = JSONUtils.getJsonBoolFromString(publication, "OTL_PDF", false);
			boolean SOL = JSONUtils.getJsonBoolFromString(publication, "SOL", false);
			boolean PDF = JSONUtils.getJsonBoolFromString(publication, "PDF", false);
			boolean TEXT = JSONUtils.getJsonBoolFromString(publication, "TEXT", false);

			int aantalTar = JSONUtils.getJsonInt(publication, "aantal_tar", 0);
			String cover = JSONUtils.getJsonString(publication,"cover", null);
			String date = JSONUtils.getJsonString(publication,"date", null);
			String editionCode = JSONUtils.getJsonString(publication, "editionCode", null);

			String firstPDFWINZip = JSONUtils.getJsonString(publication,"first_PDFWIN_zip", null);
			String firstPDFZip = JSONUtils.getJsonString(publication,"first_PDF_zip", null);
			String lastupdate = JSONUtils.getJsonString(publication,"lastupdate", null);
			int nr = JSONUtils.getJsonInt(publication, "nr", 0);

			String path = JSONUtils.getJsonString(publication, "path", null);
			String publicationKey = JSONUtils.getJsonString(publication, "publicationKey", null);
			int tol_android_zip = JSONUtils.getJsonInt(publication, "tol_android_zip", 0);
			int toNonretinaZip = JSONUtils.getJsonInt(publication, "tol_nonretina_zip", 0);
			int tol_retina_zip = JSONUtils.getJsonInt(publication, "tol_retina_zip", 0);

			String totalPdfwinZip = JSONUtils.getJsonString(publication, "total_PDFWIN_zip", null);
			String totalPdfZip = JSONUtils.getJsonString(publication, "total_PDF_zip", null);
			int year = JSONUtils.getJsonInt(publication, "year", 0);

			String content = JSONUtils.getJsonString(publication,"content", null);

			// Argument order must match the Publication constructor; covers built in
			// parseJSONPublicationDateCovers pass category 0 and false here instead.
			Publication newPublication =new Publication(OTL,  OTL_PDF,  SOL,  PDF,  TEXT,  aantalTar,  cover,
					date,  editionCode,  firstPDFWINZip,  firstPDFZip,  lastupdate,  nr,
					path,  publicationKey,  tol_android_zip,  toNonretinaZip,  tol_retina_zip,
					totalPdfwinZip,  totalPdfZip,  year,  content,  categoryEnSoort, true);

			publications.add(newPublication);
		}

		return publications;
	}

	/**
	 * Groups publications by date: each element holds a value string, used as the date label, and
	 * a publications object whose publication entry may be an array or a single object, the latter
	 * wrapped into a one-element array by getJsonArray. An element with neither still yields a
	 * PublicationDate, with an empty list.
	 */
	public static ArrayList<PublicationDate> parseJSONPublicationDateCovers(JSONArray jsonArrayOfPublications){
		ArrayList<PublicationDate> publicationsDates = new ArrayList<PublicationDate>();
		for (int i = 0; i < jsonArrayOfPublications.length(); i++) {
			// A fresh list for each date group, so no list is shared between PublicationDate
			// objects.
			ArrayList<Publication> publications = new ArrayList<Publication>();
			PublicationDate publicationDate;
			JSONObject jsonObject = new JSONObject();
			jsonObject = JSONUtils.getJsonObject(jsonArrayOfPublications, i, jsonObject);
			String datum = JSONUtils.getJsonString(jsonObject,"value", null);
			JSONObject blaObject = new JSONObject();
			blaObject = JSONUtils.getJsonObject(jsonObject, "publications", blaObject);
			JSONArray jsonArray = new JSONArray();
			jsonArray = JSONUtils.getJsonArray(blaObject, "publication", jsonArray);
			for (int j = 0; j < jsonArray.length(); j++) {
				JSONObject publicationJSONObject = new JSONObject();
				publicationJSONObject = JSONUtils.getJsonObject(jsonArray, j, publicationJSONObject);
				boolean OTL = JSONUtils.getJsonBoolFromString(publicationJSONObject, "OTL", false);
				boolean OTL_PDF = JSONUtils.getJsonBoolFromString(publicationJSONObject, "OTL_PDF", false);
				boolean SOL = JSONUtils.getJsonBoolFromString(publicationJSONObject, "SOL", false);
				boolean PDF = JSONUtils.getJsonBoolFromString(publicationJSONObject, "PDF", false);
				boolean TEXT = JSONUtils.getJsonBoolFromString(publicationJSONObject, "TEXT", false);
				int aantalTar = JSONUtils.getJsonInt(publicationJSONObject, "aantal_tar", 0);
				String cover = JSONUtils.getJsonString(publicationJSONObject,"cover", null);
				String date = JSONUtils.getJsonString(publicationJSONObject,"date", null);
				String editionCode = JSONUtils.getJsonString(publicationJSONObject, "editionCode", null);
				String firstPDFWINZip = JSONUtils.getJsonString(publicationJSONObject,"first_PDFWIN_zip", null);
				String firstPDFZip = JSONUtils.getJsonString(publicationJSONObject,"first_PDF_zip", null);
				String lastupdate = JSONUtils.getJsonString(publicationJSONObject,"lastupdate", null);
				int nr = JSONUtils.getJsonInt(publicationJSONObject, "nr", 0);
				String path = JSONUtils.getJsonString(publicationJSONObject,"path", null);
				String publicationKey = JSONUtils.getJsonString(publicationJSONObject, "publicationKey", null);
				int tol_android_zip = JSONUtils.getJsonInt(publicationJSONObject, "tol_android_zip", 0);
				int toNonretinaZip = JSONUtils.getJsonInt(publicationJSONObject, "tol_nonretina_zip", 0);
				int tol_retina_zip = JSONUtils.getJsonInt(publicationJSONObject, "tol_retina_zip", 0);
				String totalPdfwinZip = JSONUtils.getJsonString(publicationJSONObject, "total_PDFWIN_zip", null);
				String totalPdfZip = JSONUtils.getJsonString(publicationJSONObject, "total_PDF_zip", null);
				int year = JSONUtils.getJsonInt(publicationJSONObject, "year", 0);
				String content = JSONUtils.getJsonString(publicationJSONObject, "content", null);

				// Covers carry no price object here, so category 0 and false are passed.
				Publication newPublication =new Publication(OTL,  OTL_PDF,  SOL,  PDF,  TEXT,  aantalTar,  cover,
						date,  editionCode,  firstPDFWINZip,  firstPDFZip,  lastupdate,  nr,
						path,  publicationKey,  tol_android_zip,  toNonretinaZip,  tol_retina_zip,
						totalPdfwinZip,  totalPdfZip,  year,  content, 0, false);
				publications.add(newPublication);
			}
			publicationDate = new PublicationDate(datum,publications);
			publicationsDates.add(publicationDate);
		}

		return publicationsDates;
	}

	/**
	 * Builds the section tree recursively: entries at level 1 get articles plus child sections
	 * read from their rubriek key, entries at level 2 get only articles, and any other level,
	 * including a missing niveau that defaults to 0, is dropped. For example, a level-1 entry
	 * whose rubriek holds one level-2 object produces one Rubriek with one child; a level-1 child
	 * would recurse further.
	 */
	public static ArrayList<Rubriek> parseJSONHomePageInhoud(JSONArray jsonArrayOfRubrieken){
		ArrayList<Rubriek> returnArrayListOfRubrieken = new ArrayList<Rubriek>();
		for (int i = 0; i < jsonArrayOfRubrieken.length(); i++) {
			JSONObject rubrieken = JSONUtils.getJsonObject(jsonArrayOfRubrieken, i, new JSONObject());
			int niveau = JSONUtils.getJsonInt(rubrieken,"niveau", 0);
			if (niveau == 1) {
				String naam = JSONUtils.getJsonString(rubrieken,"naam", null);
				Rubriek rubriek = new Rubriek(naam, niveau);
				rubriek.setArtikelList(Article.articleListFromJson(rubrieken));
				// child rubrieken come either as an array or as a single object
				JSONArray jsonArrayOfChildRubrieken = new JSONArray();
				// get returns null for a missing key; null matches neither instanceof test, so the
				// child array stays empty and the child list comes back empty.
				Object jObj = JSONUtils.get(rubrieken, "rubriek");
				if (jObj instanceof JSONArray) {
					jsonArrayOfChildRubrieken = (JSONArray)jObj;
				} else if (jObj instanceof JSONObject) {
					jsonArrayOfChildRubrieken.put((JSONObject)jObj);
				}
				rubriek.setRubriekList(parseJSONHomePageInhoud(jsonArrayOfChildRubrieken));
				returnArrayListOfRubrieken.add(rubriek);
			} else if (niveau == 2) {
				String naam = JSONUtils.getJsonString(rubrieken,"naam", null);
				Rubriek rubriek = new Rubriek(naam, niveau);
				rubriek.setArtikelList(Article.articleListFromJson(rubrieken));
				returnArrayListOfRubrieken.add(rubriek);
			}
		}

		return returnArrayListOfRubrieken;
	}

	/**
	 * Reads description.content as the page text and each rubriek entry, array or single object,
	 * as a named group of apps. A group without an app key gets an empty list because the null
	 * default is checked below; app fields default to empty strings.
	 */
	public static MoreAboutUs parseJSONMoreAboutUs(JSONObject jObj) {
		JSONObject description = JSONUtils.getJsonObject(jObj, "description", new JSONObject());
		String content = JSONUtils.getJsonString(description,"content", null);
		JSONArray rubrieken = JSONUtils.getJsonArray(jObj, "rubriek", new JSONArray());
		ArrayList<MoreAboutUsRubriek> rubriekList = new ArrayList<MoreAboutUsRubriek>();
		for (int i = 0; i < rubrieken.length(); i++) {
			ArrayList<MoreAboutUsApplication> appList = new ArrayList<MoreAboutUsApplication>();
			JSONObject ding = JSONUtils.getJsonObject(rubrieken,i, new JSONObject());
			String name = JSONUtils.getJsonString(ding,"name", null);
			JSONArray apps = JSONUtils.getJsonArray(ding,"app", null);
			if (apps != null) {
				for (int j = 0; j < apps.length(); j++) {
					JSONObject app = JSONUtils.getJsonObject(apps,j,new JSONObject());
					String cover = JSONUtils.getJsonString(app,"cover", "");
					String omschrijving = JSONUtils.getJsonString(app,"omschrijving", "");
					String url = JSONUtils.getJsonString(app,"url", "");
					// The constructor takes url before the description, unlike the read order
					// above.
					appList.add(new MoreAboutUsApplication(cover, url, omschrijving));
				}
			}
			rubriekList.add(new MoreAboutUsRubriek(name, appList));
		}
		return new MoreAboutUs(content, rubriekList);
	}


	/**
	 * Reads whatsnew.status.code and the messages array, where each element wraps its data in a
	 * message object; missing keys fall back to empty containers, so the result may hold status 0
	 * and no messages.
	 */
	public static WhatsNewObject parseJsonWhatsNew(JSONObject jObj) {
		JSONObject whatsnewJSONObject = JSONUtils.getJsonObject(jObj, "whatsnew", new JSONObject());
		JSONObject statusJSONObject = JSONUtils.getJsonObject(whatsnewJSONObject, "status", new JSONObject());
		int statusCode = JSONUtils.getJsonInt(statusJSONObject,"code", 0);
		JSONArray messages = JSONUtils.getJsonArray(whatsnewJSONObject,"messages", new JSONArray());
		ArrayList<WhatsNewMessage> messageList = new ArrayList<WhatsNewMessage>();
		for(int i = 0; i < messages.length(); i++) {
			JSONObject message = JSONUtils.getJsonObject(messages,i,new JSONObject());
			message = JSONUtils.getJsonObject(message,"message",new JSONObject());
			String message_code = JSONUtils.getJsonString(message,"message_code", "");
			String url = JSONUtils.getJsonString(message,"url", "");
			int whatsnew = JSONUtils.getJsonInt(message,"whatsnew", 0);
			// A code of exactly 13 characters gets a leading zero and becomes 14 long; codes of
			// any other length, including the empty default, pass unchanged.
			if (message_code.length() == 13) message_code = "0" + message_code;
			WhatsNewMessage newMessage = new WhatsNewMessage(whatsnew, url, message_code);
			messageList.add(newMessage);
		}
		return new WhatsNewObject(statusCode, messageList);
	}

	/**
	 * Maps the code of each editions.edition entry to its content label. LinkedHashMap keeps
	 * document order; a repeated code overwrites the earlier label but keeps its first position,
	 * and entries without a code all land on key 0.
	 */
	public static LinkedHashMap<Integer, String> parseJsonKWRegios(JSONObject jObj) {
		LinkedHashMap<Integer, String> regioMap = new LinkedHashMap<Integer, String>();
		JSONObject editions = JSONUtils.getJsonObject(jObj,"editions", new JSONObject());
		JSONArray edition = JSONUtils.getJsonArray(editions,"edition", new JSONArray());
		for (int i = 0; i<edition.length(); i++) {
			JSONObject editionObject = JSONUtils.getJsonObject(edition,i,new JSONObject());
			int regioId = JSONUtils.getJsonInt(editionObject,"code", 0);
			String label = JSONUtils.getJsonString(editionObject,"content", "");
			regioMap.put(regioId, label);
		}
		return regioMap;
	}

	/**
	 * Treats every top-level key as a candidate tab and keeps only those whose value is a JSON
	 * object; scalar and array values are skipped. Each tab reads status.code, logo, label.string,
	 * path.url and priority.code, with empty or zero defaults. List order is the order keys()
	 * yields, not priority order.
	 */
	public static ArrayList<ExtraContent> parseExtraTabs(JSONObject jObj) {
		ArrayList<ExtraContent> extraContentList = new ArrayList<ExtraContent>();
		for (Iterator iterator = jObj.keys(); iterator.hasNext();) {
			String key = (String) iterator.next();
			if (JSONUtils.get(jObj, key) instanceof JSONObject) {
				JSONObject element = JSONUtils.getJsonObject(jObj, key, new JSONObject());
				JSONObject status = JSONUtils.getJsonObject(element, "status", new JSONObject());
				int code = JSONUtils.getJsonInt(status,"code", 0);
				String logo = JSONUtils.getJsonString(element,"logo", "");
				JSONObject labelJSONObject = JSONUtils.getJsonObject(element, "label", new JSONObject());
				String label = JSONUtils.getJsonString(labelJSONObject,"string", "");
				JSONObject pathJSONObject = JSONUtils.getJsonObject(element, "path", new JSONObject());
				String url = JSONUtils.getJsonString(pathJSONObject,"url", "");
				JSONObject priorityJSONObject = JSONUtils.getJsonObject(element, "priority", new JSONObject());
				int priotiy = JSONUtils.getJsonInt(priorityJSONObject,"code", 0);
				ExtraContent extraContent = new ExtraContent(code, url, label, logo, priotiy);
				extraContentList.add(extraContent);
			}
		}
		return extraContentList;
	}


	/**
	 * Returns true only when abocheck.status.code is exactly OK, case-sensitive. Otherwise the
	 * text of abocheck.error, or an empty string, is stored on the application instance before
	 * returning false, so callers read that field after a false result.
	 */
	public static boolean parseJsonTripletLogin(JSONObject jsonObject) {
		JSONObject abocheckJObject = JSONUtils.getJsonObject(jsonObject, "abocheck", new JSONObject());
		JSONObject statusJObject = JSONUtils.getJsonObject(abocheckJObject, "status", new JSONObject());
		String statusCode = JSONUtils.getJsonString(statusJObject, "code", "");
		if (statusCode.equals("OK")) {
			return true;
		} else {
			String errorMessage = JSONUtils.getJsonString(abocheckJObject, "error", "");
			RMGApplication.getInstance().loginError = errorMessage;
			return false;
		}
	}

}
