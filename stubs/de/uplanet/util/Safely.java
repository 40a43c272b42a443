// Stand-in for the Intrexx helper that closes JDBC resources: allows null and swallows the exception.
package de.uplanet.util;

public class Safely {

	public static void close(AutoCloseable p_closeable){
		try {
			if(p_closeable != null){
				p_closeable.close();
			}
		} catch (Exception l_e) {
			// closed as far as it goes
		}
	}

}
