/*
 * Declares certificate approval returning a result map and random-string generation.
 */
package com.prirovik.common.util;

import java.io.IOException;
import java.util.Map;

public interface IJITAuthUtil {

	public Map approveCertificate(Object[] obj)throws IOException;
	
	public String generateRandomNum() throws IOException;
}
