/*
 * Turns one downloaded topology JSON object into local tables: categories, ticket types with their
 * price and category link rows, zones, routes and concessions. The public parse method sets up the
 * database and the shared ContentValues, opens a transaction and then calls the private parsers in
 * a fixed order. Each private parser creates its table the first time, deletes all existing rows
 * and inserts one row per array element, so every table holds only the latest download. Any
 * exception ends the transaction without marking it successful, reports it through the extras
 * bundle and returns 2.
 */
package modules.topologyManagerModule.topologyData;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import core.TicketDatabase;
import core.communication.DownloadUtils;
import core.util.JsonDateConverter;
import core.util.Logger;

import exceptions.ParserException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopologyParser extends DownloadUtils.Parser {
	
	private TicketDatabase database;	
	/**
	 * One ContentValues is shared by every parser and cleared before each row, so it must be set
	 * by parse before any private method runs.
	 */
	ContentValues values;

	private void parseCategories(JSONArray jsonArray) throws JSONException {
		// An existing table keeps its schema; the CREATE runs only when the table is missing.
		if (!database.tableExists("Categories")) {
			database.execSql("CREATE TABLE Categories (" 
							+ "Categories_Id INTEGER PRIMARY KEY, "
							+ "Categories_Name TEXT, "
							+ "Categories_Code INTEGER, "
							+ "Categories_Description TEXT"
							+ " );");
		}
		
		// Old rows are wiped before inserting, so an empty "Categories" array leaves the table
		// empty.
		database.deleteAllRows("Categories");
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jObj = jsonArray.getJSONObject(i);

			values.clear();
			// getInt and getString throw JSONException when a key is missing, which aborts the
			// whole topology parse, not just this category.
			values.put("Categories_Id", jObj.getInt("Id"));
			values.put("Categories_Name", jObj.getString("Name"));
			values.put("Categories_Code", jObj.getInt("Code"));
			values.put("Categories_Description", jObj.getString("Description"));
			database.insertRow("Categories", values);
		}
	}
		
	/**
	 * Stores tickets together with their price and category link rows. Each link row carries
	 * the owning ticket's Id.
	 */
	private void parseTickets(JSONArray jsonArray) throws JSONException {
		// The two link tables are created only in this branch, together with Tickets.
		if (!database.tableExists("Tickets")) {
			database.execSql("CREATE TABLE Tickets (" 
							+ "Tickets_Id INTEGER PRIMARY KEY, "
							+ "Tickets_Name TEXT, "
							+ "Tickets_Code INTEGER, "
							+ "Tickets_Currency TEXT, "
							+ "Tickets_Description TEXT, "
							+ "Tickets_IsActivatedOnPurchase INTEGER, "
							+ "Tickets_PeriodOfValidity INTEGER, "
							+ "Tickets_StartDateTime INTEGER, "
							+ "Tickets_EndDateTime INTEGER, "
							+ "Tickets_ZoneId INTEGER, "
							+ "Tickets_RouteId INTEGER, "
							+ "Tickets_TimeOfValidity INTEGER,"
							+ "Tickets_ExpirationDays INTEGER);");
			
			database.execSql("CREATE TABLE TicketsCategories (" 
							+ "TicketsCategories_Id INTEGER, "
							+ "TicketsCategories_CategoryId INTEGER"
							+ " );");
			
			database.execSql("CREATE TABLE Ticket_Concession_Price (" 
							+ "Ticket_Concession_Price_Id INTEGER, "
							+ "Ticket_Concession_Price_Concessions INTEGER, "
							+ "Ticket_Concession_Price_Value TEXT"
							+ " );");
		}

		database.deleteAllRows("Tickets");
		database.deleteAllRows("TicketsCategories");
		database.deleteAllRows("Ticket_Concession_Price");

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jObj = jsonArray.getJSONObject(i);
			
			// Both arrays are read before the ticket row is inserted, so a ticket lacking "Prices"
			// or "TicketCategories" throws before any of its rows are written.
			JSONArray prices = jObj.getJSONArray("Prices");
			JSONArray ticketCategories = jObj
					.getJSONArray("TicketCategories");
			

			Logger.info("===== Ticket");
			Logger.info(jObj.toString());
			values.clear();
			
			// optInt yields 0 when "Id" is absent or not numeric; the link rows below use the same
			// call, so they always carry the same value as this row.
			values.put("Tickets_Id", jObj.optInt("Id"));
			values.put("Tickets_Name", jObj.getString("Name"));
			values.put("Tickets_Code", jObj.getString("Code"));
			values.put("Tickets_Currency", jObj.getString("Currency"));
			values.put("Tickets_Description", jObj.getString("Description"));
			values.put("Tickets_StartDateTime", JsonDateConverter.parseDate(jObj.getString("StartDateTime")));
			values.put("Tickets_EndDateTime", JsonDateConverter.parseDate(jObj.getString("EndDateTime")));
			// The JSON boolean is stored as 1 or 0; a missing key reads as false and is stored as
			// 0.
			values.put("Tickets_IsActivatedOnPurchase", jObj.optBoolean("IsActivatedOnPurchase") ? 1 : 0);
			values.put("Tickets_PeriodOfValidity", jObj.optInt("PeriodOfValidity"));
			values.put("Tickets_ExpirationDays", jObj.optInt("ExpirationDays"));
			values.put("Tickets_TimeOfValidity", jObj.optInt("TimeOfValidity"));
			values.put("Tickets_RouteId", jObj.optInt("RouteId"));
			values.put("Tickets_ZoneId", jObj.optInt("ZoneId"));
			values.put("Tickets_ExpirationDays", jObj.optInt("ExpirationDays"));
			
			database.insertRow("Tickets", values);
			
			// One price row per element of "Prices", keyed by the ticket's Id and the concession
			// it applies to.
			for (int b = 0; b < prices.length(); b++) {
				JSONObject priceJson = prices.getJSONObject(b);
				values.clear();
				values.put("Ticket_Concession_Price_Id", jObj.optInt("Id"));
				values.put("Ticket_Concession_Price_Concessions", priceJson.optInt("ConcessionId"));
				// The price is kept as text; a missing "Value" is stored as "0", e.g.
				// {"ConcessionId":3} on ticket 7 gives the row (7, 3, "0").
				values.put("Ticket_Concession_Price_Value", priceJson.optString("Value", "0"));
				database.insertRow("Ticket_Concession_Price", values);
			}
			
			// One link row per category entry, so a ticket in two categories yields two rows
			// sharing the ticket Id.
			for (int b = 0; b < ticketCategories.length(); b++) {
				JSONObject ticketCategoryJson = ticketCategories
						.getJSONObject(b);
				values.clear();
				values.put("TicketsCategories_Id", jObj.optInt("Id"));
				values.put("TicketsCategories_CategoryId", ticketCategoryJson.optInt("CategoryId"));
				database.insertRow("TicketsCategories", values);	
			}
			
		}
	}
	
	private void parseZones(JSONArray jsonArray) throws JSONException {
		if (!database.tableExists("Zones")) {
			database.execSql("CREATE TABLE Zones (" 
							+ "Zones_Id INTEGER PRIMARY KEY, "
							+ "Zones_Name TEXT, "
							+ "Zones_Description TEXT, "
							+ "Zones_Code INTEGER"
							+ " );");
		}
		
		database.deleteAllRows("Zones");
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jObj = jsonArray.getJSONObject(i);

			values.clear();
			values.put("Zones_Id", jObj.optInt("Id"));
			// Name uses optString here and is stored as an empty string when absent, while a
			// missing Description still throws.
			values.put("Zones_Name", jObj.optString("Name"));
			values.put("Zones_Code", jObj.optInt("Code"));
			values.put("Zones_Description", jObj.getString("Description"));
			database.insertRow("Zones", values);
		}
	}

	
	private void parseRoutes(JSONArray jsonArray) throws JSONException {
		if (!database.tableExists("Routes")) {
			database.execSql("CREATE TABLE Routes (" 
							+ "Routes_Id INTEGER PRIMARY KEY, "
							+ "Routes_Name TEXT, "
							+ "Routes_Description TEXT, "
							+ "Routes_Code INTEGER"
							+ " );");
		}
		
		database.deleteAllRows("Routes");
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jObj = jsonArray.getJSONObject(i);

			values.clear();
			values.put("Routes_Id", jObj.optInt("Id"));
			// Name and Description are required; Id and Code fall back to 0 when absent.
			values.put("Routes_Name", jObj.getString("Name"));
			values.put("Routes_Code", jObj.optInt("Code"));
			values.put("Routes_Description", jObj.getString("Description"));
			database.insertRow("Routes", values);
		}
	}
	
	private void parseConcessions(JSONArray jsonArray) throws JSONException {
		if (!database.tableExists("Concessions")) {
			database.execSql("CREATE TABLE Concessions (" 
							+ "Concessions_Id INTEGER PRIMARY KEY, "
							+ "Concessions_Name TEXT, "
							+ "Concessions_Description TEXT, "
							+ "Concessions_Code INTEGER"
							+ " );");
		}
		
		database.deleteAllRows("Concessions");
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jObj = jsonArray.getJSONObject(i);

			values.clear();
			// Id and Code fall back to 0 when absent; Name and Description are required.
			values.put("Concessions_Id", jObj.optInt("Id"));
			values.put("Concessions_Name", jObj.getString("Name"));
			values.put("Concessions_Code", jObj.optInt("Code"));
			values.put("Concessions_Description", jObj.getString("Description"));
			database.insertRow("Concessions", values);
		}
	}


	// returns 0 on success, 2 on parse error
	@Override
	public int parse(Context context, JSONObject json, Bundle extras) {
		try {
			// The database and a fresh ContentValues are set up on every call, before any private
			// parser uses the shared fields.
			database = TicketDatabase.getInstance(context);
			values = new ContentValues();

			// All five tables are changed inside this one transaction; an exception in any of them
			// reaches the catch block before setTransactionSuccessful.
			database.beginTransaction();
			// Each top-level array is required: getJSONArray throws when a key such as "Zones" is
			// missing, which sends control to the catch block.
			this.parseCategories(json.getJSONArray("Categories"));
			this.parseTickets(json.getJSONArray("TicketTypes"));
			this.parseZones(json.getJSONArray("Zones"));
			this.parseRoutes(json.getJSONArray("Routes"));
			this.parseConcessions(json.getJSONArray("Concessions"));
			
			// The transaction is marked successful only after all five parsers have finished, and
			// then ended.
			database.setTransactionSuccessful();
			database.endTransaction();

		} catch (Exception e) {
			// The failure is reported through extras under "exception" as a ParserException
			// carrying the message, and the method returns 2. The database is null when its
			// lookup failed, before any transaction began.
			if (database != null) {
				database.endTransaction();
			}
			// Catching Exception also covers runtime errors, such as a null json argument, which
			// take the same error path as JSON errors.
			e.printStackTrace();
			Logger.error(e.getMessage());
			extras.putSerializable("exception", new ParserException(
					e.getMessage()));

			return 2;
		}

		return 0;
	}


}
