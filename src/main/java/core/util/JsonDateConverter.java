package core.util;

public class JsonDateConverter {

	/**
	 * This method parses a date of the form /Date(...)/ from the response
	 * into its numeric value.
	 * @param response http response
	 * @return the numeric date value, or null if the response is null or "NULL".
	 */
	public static Long parseDate(String response) {
			
		if(response == null || response.equalsIgnoreCase("NULL"))
			return null;
			
		// For "/Date(1400000000000+0200)/" or "-0200" the offset is dropped, not applied.
		if(response.contains("+")) {
			response = response.substring(0, response.indexOf("+"));
			response = response.replace("/Date(", "");
		} else {
			// Without ")" indexOf returns -1 and substring throws.
			response = response.substring(0, response.indexOf(")"));
			response = response.replace("/Date(", "");
			if (response.lastIndexOf("-") > 0)
				response = response.substring(0, response.lastIndexOf("-"));
		}
			
		// Throws NumberFormatException if anything non-numeric remains.
		return Long.valueOf(response);	
	}
	
	public static String formatDate(String s){
		StringBuilder sb = new StringBuilder() ;
		sb.append("/Date(").append(s).append(")/");
		return sb.toString();
	}
}
