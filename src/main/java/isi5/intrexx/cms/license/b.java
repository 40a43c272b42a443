package isi5.intrexx.cms.license;

/**
 * Pages that a CMS3 license key record adds to the license.
 */
public class b {

	private final int m_intPages;

	private b(int p_intPages){
		m_intPages = p_intPages;
	}

	/**
	 * Returns the b for the page amount of a license key record.
	 * 
	 * @param p_intPages
	 * 
	 * @return b
	 */
	public static b a(int p_intPages){
		// No range check: zero or negative amounts are kept as given.
		return new b(p_intPages);
	}

	/** Returns the pages that the record adds */
	public int a(){
		return m_intPages;
	}

}
