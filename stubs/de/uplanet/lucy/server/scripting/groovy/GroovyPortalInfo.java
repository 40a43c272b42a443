// Stand-in for the Intrexx portal's info of its scripts: the portal's name ("<context>/<portal GUID>")
// as the portal sets it; throws while none is set, as outside a portal.
package de.uplanet.lucy.server.scripting.groovy;

public class GroovyPortalInfo {

	private static String ms_strPortalName;

	public static void setPortalName(String p_strPortalName){
		ms_strPortalName = p_strPortalName;
	}

	public String getPortalName(){
		if(ms_strPortalName == null){
			throw new IllegalStateException("No portal is set.");
		}
		return ms_strPortalName;
	}

}
