/*
 * Replaces the stored ticket style data with one downloaded JSON object inside a single
 * transaction. parse creates the tables ticket_assignments and ticket_style_sheet when missing, or
 * empties them, then inserts one assignment row per "Assignments" entry and one row per style
 * element of each "TicketStyleSheets" entry. The two private helpers share the database and the
 * ContentValues fields, which parse sets first. Optional element fields that are absent or JSON
 * null are left out of the row. A failure ends the transaction without marking it successful,
 * reports a ParserException through the extras bundle and returns 2.
 */
package modules.uiStyleSheetModule.styleData;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import core.TicketDatabase;
import core.communication.DownloadUtils;
import core.util.Logger;

import exceptions.ParserException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketStyleParser  extends DownloadUtils.Parser {
	
	protected TicketDatabase database;
	protected Context context;
	protected ContentValues values;

	/*
	ticket_assignments (
	ticket_assignments_TicketTypeCode INTEGER PRIMARY KEY, 
	ticket_assignments_TicketStyleSheetId INTEGER NOT NULL )
	
	ticket_style_sheet (
	ticket_style_sheet_StyleSheetId INTEGER NOT NULL, 
	ticket_style_sheet_Id INTEGER NOT NULL, 
	ticket_style_sheet_ElementType INTEGER NOT NULL, 
	ticket_style_sheet_Name TEXT, 
	ticket_style_sheet_FontTypeId INTEGER, 
	ticket_style_sheet_FontIsBold BOOLEAN, 
	ticket_style_sheet_FontIsItalic BOOLEAN, 
	ticket_style_sheet_FontSize INTEGER, 
	ticket_style_sheet_FontColour TEXT, 
	ticket_style_sheet_BackgroundColour TEXT, 
	ticket_style_sheet_BackgroundAlpha INTEGER, 
	ticket_style_sheet_ImageId INTEGER )

	*/
	private void parseAssignment(JSONObject json) throws JSONException {
		values.clear();
		
		// isNull is true both for a missing key and for an explicit JSON null, so
		// {"TicketTypeCode":null,"TicketStyleSheetId":4} is stored as (0, 4).
		if(!json.isNull("TicketTypeCode"))
			values.put("ticket_assignments_TicketTypeCode", json.getInt("TicketTypeCode"));
		else
			values.put("ticket_assignments_TicketTypeCode", 0); // null TicketTypeCode is stored as 0
		
		// The style sheet Id is required; a missing or non-numeric value throws and aborts the
		// whole parse.
		values.put("ticket_assignments_TicketStyleSheetId", json.getInt("TicketStyleSheetId"));

		Logger.info("inserting ticket style assignment");
		database.insertRow("ticket_assignments", values);
		Logger.info("inserted");
		
		
	}
	
	private void parseStyleSheet(JSONObject json) throws JSONException {
		// The sheet's Id is read once and copied onto each element row, which is how elements are
		// grouped by sheet; the table has no primary key, so the same element Id may appear under
		// several sheets.
		int styleSheetId = json.getInt("StyleSheetId");
		
		// A sheet with an empty "StyleElements" array writes no rows at all.
		JSONArray elementsJson = json.getJSONArray("StyleElements");
		
		for(int i=0; i< elementsJson.length(); i++) {

			JSONObject jObj = elementsJson.getJSONObject(i);
			values.clear();
			
			values.put("ticket_style_sheet_StyleSheetId", styleSheetId);
			values.put("ticket_style_sheet_Id", jObj.getInt("Id"));
			values.put("ticket_style_sheet_ElementType", jObj.getInt("ElementType"));
			values.put("ticket_style_sheet_Name", jObj.getString("Name"));
			// Each optional field is put only when present and not null; columns left out of the
			// ContentValues get no value from this insert.
			if(!jObj.isNull("FontTypeId"))
				values.put("ticket_style_sheet_FontTypeId", jObj.getInt("FontTypeId"));
			if(!jObj.isNull("FontIsBold"))
				values.put("ticket_style_sheet_FontIsBold", jObj.getBoolean("FontIsBold"));
			if(!jObj.isNull("FontIsItalic"))
				values.put("ticket_style_sheet_FontIsItalic", jObj.getBoolean("FontIsItalic"));
			if(!jObj.isNull("FontSize"))
				values.put("ticket_style_sheet_FontSize", jObj.getInt("FontSize"));
			if(!jObj.isNull("FontColour"))
				values.put("ticket_style_sheet_FontColour", jObj.getString("FontColour"));
			if(!jObj.isNull("BackgroundColour"))
				values.put("ticket_style_sheet_BackgroundColour", jObj.getString("BackgroundColour"));
			if(!jObj.isNull("BackgroundAlpha"))
				values.put("ticket_style_sheet_BackgroundAlpha", jObj.getInt("BackgroundAlpha"));
			if(!jObj.isNull("ImageId"))
				values.put("ticket_style_sheet_ImageId", jObj.getInt("ImageId"));
	
			Logger.info("inserting ticket stylesheet with id "+ styleSheetId);
			database.insertRow("ticket_style_sheet", values);
			Logger.info("inserted");
		}
	}
	
	// returns 0 on success, 2 on parse error
	@Override
	public int parse(Context context, JSONObject json, Bundle extras) {

		this.context = context;

		try {

			// The full response is logged before any database work begins.
			Logger.info("ticket style sheet response: " + json.toString());
			// The database and a fresh ContentValues are set before the helpers run, since both
			// helpers write through these fields.
			database = TicketDatabase.getInstance(context);
			this.values = new ContentValues();
			// all data is written in one transaction
			database.beginTransaction();
			
			// An existing table is emptied rather than recreated, so its schema stays as first
			// created.
			if(!database.tableExists("ticket_assignments")) {
				database.execSql("CREATE TABLE ticket_assignments (" 
								+ "ticket_assignments_TicketTypeCode INTEGER PRIMARY KEY, "
								+ "ticket_assignments_TicketStyleSheetId INTEGER NOT NULL"
								+ " );");
			} else {
				database.deleteAllRows("ticket_assignments");
			}
			
			if(!database.tableExists("ticket_style_sheet")) {
				database.execSql("CREATE TABLE ticket_style_sheet (" 
								+"ticket_style_sheet_StyleSheetId INTEGER NOT NULL, "
								+"ticket_style_sheet_Id INTEGER NOT NULL, "
								+"ticket_style_sheet_ElementType INTEGER NOT NULL, "
								+"ticket_style_sheet_Name TEXT, "
								+"ticket_style_sheet_FontTypeId INTEGER, "
								+"ticket_style_sheet_FontIsBold BOOLEAN, "
								+"ticket_style_sheet_FontIsItalic BOOLEAN, "
								+"ticket_style_sheet_FontSize INTEGER, "
								+"ticket_style_sheet_FontColour TEXT, "
								+"ticket_style_sheet_BackgroundColour TEXT, "
								+"ticket_style_sheet_BackgroundAlpha INTEGER, "
								+"ticket_style_sheet_ImageId INTEGER"
								+" );"
						);
			} else {
				database.deleteAllRows("ticket_style_sheet");
			}
			
			
			// parse assignments
			JSONArray assignsJson = json.getJSONArray("Assignments");
			
			// Assignments are inserted before style sheets, and both go through the same open
			// transaction.
			for(int i=0; i<assignsJson.length(); i++)
				this.parseAssignment(assignsJson.getJSONObject(i));
			
			// parse stylesheets
			JSONArray sheetsJson = json.getJSONArray("TicketStyleSheets");
			
			for(int i=0; i<sheetsJson.length(); i++)
				this.parseStyleSheet(sheetsJson.getJSONObject(i));
			
			
			
			// The transaction is marked successful only after every assignment and style element
			// has been inserted.
			database.setTransactionSuccessful();
			database.endTransaction();
		} catch (Exception e) {
			Logger.error("exception in ticket style parser " + e.getMessage());
			// The error message travels back in extras under "exception", wrapped in a
			// ParserException.
			extras.putSerializable("exception", new ParserException(e.getMessage()));
			// Ending the transaction without setTransactionSuccessful leaves this run's writes
			// uncommitted.
			database.endTransaction();
			return 2;
			
		}
			
		return 0;
	}

}
