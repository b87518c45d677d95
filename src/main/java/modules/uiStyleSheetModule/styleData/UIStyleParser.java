/*
 * Replaces the stored UI style elements with the "StyleElements" array of one downloaded JSON
 * object. parse opens a transaction, creates the style_sheet table when missing or empties it, and
 * then calls parseStyleElement once per array element, sharing the database and ContentValues
 * fields. Optional fields that are absent or JSON null are left out of the row. Any exception ends
 * the transaction without marking it successful, puts a ParserException into the extras bundle and
 * returns 2.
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

public class UIStyleParser extends DownloadUtils.Parser {

	
	protected TicketDatabase database;
	protected Context context;
	protected ContentValues values;

	private void parseStyleElement(JSONObject json) throws JSONException {
				
			values.clear();
			
			// The element Id is read as a long and becomes the table's INTEGER PRIMARY KEY, so
			// each element is one row keyed by it.
			values.put("style_sheet_Id", json.getLong("Id"));
			values.put("style_sheet_ElementType", json.getInt("ElementType"));
			values.put("style_sheet_Name", json.getString("Name"));
			
			// Absent or null optional fields are simply not put, so the row gets no value for that
			// column from this insert.
			if(!json.isNull("FontTypeId"))
				values.put("style_sheet_FontTypeId", json.getInt("FontTypeId"));
			if(!json.isNull("FontIsBold"))
				values.put("style_sheet_FontIsBold", json.getBoolean("FontIsBold"));
			if(!json.isNull("FontIsItalic"))
				values.put("style_sheet_FontIsItalic", json.getBoolean("FontIsItalic"));
			if(!json.isNull("FontSize"))
				values.put("style_sheet_FontSize", json.getInt("FontSize"));
			if(!json.isNull("FontColour"))
				values.put("style_sheet_FontColour", json.getString("FontColour"));
			if(!json.isNull("BackgroundColour"))
				values.put("style_sheet_BackgroundColour", json.getString("BackgroundColour"));
			if(!json.isNull("BackgroundAlpha"))
				values.put("style_sheet_BackgroundAlpha", json.getInt("BackgroundAlpha"));
			if(!json.isNull("ImageId"))
				values.put("style_sheet_ImageId", json.getInt("ImageId"));
	
			Logger.info("inserting");
			database.insertRow("style_sheet", values);
			Logger.info("inserted");
		
		
	}
	// returns 0 on success, 2 on parse error
	@Override
	public int parse(Context context, JSONObject json, Bundle extras) {

		this.context = context;

		try {

			Logger.info("style sheet response: " + json.toString());
			// The fields are set here, before parseStyleElement runs, since it writes through
			// both.
			database = TicketDatabase.getInstance(context);
			this.values = new ContentValues();
			// all data is written in one transaction
			database.beginTransaction();
			
			// An existing table is emptied, not recreated, so its original schema is kept.
			if(!database.tableExists("style_sheet")) {
				database.execSql("CREATE TABLE style_sheet (" 
								+ "style_sheet_Id INTEGER PRIMARY KEY, "
								+"style_sheet_ElementType INTEGER NOT NULL,"
								+"style_sheet_Name TEXT, "
								+"style_sheet_FontTypeId INTEGER, "
								+"style_sheet_FontIsBold BOOLEAN, "
								+"style_sheet_FontIsItalic BOOLEAN, "
								+"style_sheet_FontSize INTEGER, "
								+"style_sheet_FontColour TEXT, "
								+"style_sheet_BackgroundColour TEXT, "
								+"style_sheet_BackgroundAlpha INTEGER, "
								+"style_sheet_ImageId INTEGER"
								+" );"
						);
			} else {
				database.deleteAllRows("style_sheet");
			}
	
			// A missing "StyleElements" key throws and ends in the catch block; an empty array
			// leaves the table empty.
			JSONArray elementsJson = json.getJSONArray("StyleElements");
			
			for(int i=0; i<elementsJson.length(); i++) {
				this.parseStyleElement(elementsJson.getJSONObject(i));
			}
			
			
			// Success is marked only after every element has been inserted.
			database.setTransactionSuccessful();
			database.endTransaction();
		} catch (Exception e) {
			Logger.error("exception in style parser " + e.getMessage());
			extras.putSerializable("exception", new ParserException(e.getMessage()));
			// The transaction ends unmarked, so this run's inserts are not committed.
			database.endTransaction();
			return 2;
			
		}
			
		return 0;
	}
	
}
