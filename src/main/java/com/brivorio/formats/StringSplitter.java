package com.brivorio.formats;

import java.util.Vector;

public class StringSplitter {
/**
 * Splits at each occurrence of separator, taken literally: "a,,b" with "," gives "a", "" and "b".
 * An empty separator or a null string gives the string alone.
 */
public static String[] split(String str, String separator) {
	if (str==null) return new String[0];
	if (separator==null||separator.length()==0) return new String[] {str};
	Vector parts=new Vector();
	int from=0, idx;
	while ((idx=str.indexOf(separator,from))>=0) {
		parts.addElement(str.substring(from,idx));
		from=idx+separator.length();
		}
	parts.addElement(str.substring(from));
	String[] result=new String[parts.size()];
	parts.copyInto(result);
	return result;
	}
}
