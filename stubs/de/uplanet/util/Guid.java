// Stand-in for the Intrexx GUID helper: a GUID is 40 hex digits.
package de.uplanet.util;

public class Guid {

	public static boolean isStringRepresentation(String p_str){
		return p_str != null && p_str.matches("[0-9A-Fa-f]{40}");
	}

}
