/*
 * Formats values as text and filters characters. join walks an Object, float, int or boolean
 * array, a Collection or an Iterator. It separates entries with joiner, optionally wraps each in
 * quotes through quote and escapeChar, and optionally groups every lineBreak entries between
 * before and after; any other value is quoted as a single entry. constrainChars keeps or replaces
 * characters against sets given as ranges or literal lists, and the CNS_ arrays are ready-made
 * sets.
 */
package com.brivorio.formats;

import java.util.Collection;
import java.util.Iterator;

public class TextUtils {
public static final String join(Object entries,String joiner,boolean doQuotes) {
	return join(entries,joiner,doQuotes,0); //no grouping
	}
/**
 * Groups default to "[" and "]".
 */
public static final String join(Object entries,String joiner,boolean doQuotes, int lineBreak) {
	return join(entries,joiner,doQuotes,lineBreak,"[","]");
	}
/**
 * Grouping example: {1,2,3,4,5} with joiner "," and lineBreak 2 gives "[1,2],[3,4],[5]", because
 * the joiner goes before the opening mark. A lineBreak of 0 turns grouping off, and a null joiner
 * means no separator.
 */
public static final String join(Object entries,String joiner,boolean doQuotes, int lineBreak,String before,String after) {
    if (entries==null) return "null";
    if (joiner==null) joiner="";
    // A zero char tells quote and escapeChar to leave the text unchanged.
    char quoteChar=(doQuotes?'\'':0);
	StringBuffer buf=new StringBuffer();
	boolean firstEntry=true;
	int i;
	if (entries instanceof Object[]) {
		Object[] data=(Object[])entries;
		for (i=0; i<data.length; ++i) {
			if (firstEntry) firstEntry=false;
			else buf.append(joiner);
			if (lineBreak!=0&&i%lineBreak==0) buf.append(before);
			if (data[i]==null) buf.append("null");
			else buf.append(quote(data[i].toString(), quoteChar));
			if (lineBreak!=0&&i%lineBreak==lineBreak-1) buf.append(after);
			}
		// Closes a final partial group; after a full last group, or for an empty array,
		// i%lineBreak is 0, so nothing is added.
		if (lineBreak!=0&&i%lineBreak!=0) buf.append(after);
		return buf.toString();
		}
	else if (entries instanceof float[]) {
		float[] data=(float[])entries;
		for (i=0; i<data.length; ++i) {
			if (firstEntry) firstEntry=false;
			else buf.append(joiner);
			if (lineBreak!=0&&i%lineBreak==0) buf.append(before);
			String number="" + data[i];
			buf.append(quote(number, quoteChar));
			if (lineBreak!=0&&i%lineBreak==lineBreak-1) buf.append(after);
			}
		if (lineBreak!=0&&i%lineBreak!=0) buf.append(after);
		return buf.toString();
		}
	else if (entries instanceof int[]) {
		int[] data=(int[])entries;
		for (i=0; i<data.length; ++i) {
			if (firstEntry) firstEntry=false;
			else buf.append(joiner);
			if (lineBreak!=0&&i%lineBreak==0) buf.append(before);
			String number="" + data[i];
			buf.append(quote(number, quoteChar));
			if (lineBreak!=0&&i%lineBreak==lineBreak-1) buf.append(after);
			}
		if (lineBreak!=0&&i%lineBreak!=0) buf.append(after);
		return buf.toString();
		}
	else if (entries instanceof boolean[]) {
		boolean[] data=(boolean[])entries;
		for (i=0; i<data.length; ++i) {
			if (firstEntry) firstEntry=false;
			else buf.append(joiner);
			if (lineBreak!=0&&i%lineBreak==0) buf.append(before);
			String bool=""+data[i];
			buf.append(quote(bool, quoteChar));
			if (lineBreak!=0&&i%lineBreak==lineBreak-1) buf.append(after);
			}
		if (lineBreak!=0&&i%lineBreak!=0) buf.append(after);
		return buf.toString();
		}
	else 
	if (entries instanceof Collection) {
		// A Collection is turned into an iterator and handled by the branch below.
		entries=((Collection)entries).iterator();
		}
	if (entries instanceof java.util.Iterator) {
		java.util.Iterator iter=(java.util.Iterator)entries;
		i=0;
		while (iter.hasNext()) {
			Object obj=iter.next();
			// Unlike the array branches, which print "null", null items are skipped with no joiner
			// or text, though they still advance the group counter i.
			if (obj==null) {
				++i;
				continue;
				}
			if (firstEntry) firstEntry=false;
			else buf.append(joiner);
			if (lineBreak!=0&&i%lineBreak==0) buf.append(before);
			buf.append(quote(obj.toString(), quoteChar));
			if (lineBreak!=0&&i%lineBreak==lineBreak-1) buf.append(after);
			++i;
			}
		if (lineBreak!=0&&i%lineBreak!=0) buf.append(after);
		}
	else { //just one object
		// Any other value, including arrays of other primitive types, is quoted as one entry.
		return quote(entries.toString(), quoteChar);
		}
	return buf.toString();
	}
public static final String quote(String string, char quoteChar) {
	if (quoteChar==0) return string;
	// E.g. a'b with quote char ' gives 'a\'b'.
	return quoteChar+escapeChar(string,quoteChar)+quoteChar;
}
public static final String escapeChar(String string,char charToEscape) {
	if (charToEscape==0) return string;
	int idx;
	int from=0;
	// Each pass inserts a backslash before the found character and restarts the search after that
	// character, so the same occurrence is never found twice.
	for (;(idx=string.indexOf(charToEscape,from))>=0;) {
		string=string.substring(0,idx)+'\\'+string.substring(idx);
		from=idx+2; //skip the inserted backslash and the escaped character
		}
	return string;
}
public static String[] split(String str, String separator) {
    return StringSplitter.split(str, separator);
	}
public static char CC_AZ[]={'A','Z'}; //legal chars: A-Z
public static char CC_az[]={'a','z'}; //legal chars: a-z
public static char CC_09[]={'0','9'}; //legal chars: 0-9
public static char[][] CNS_ALPHA={CC_AZ,CC_az}; //legal chars: a-zA-Z
public static char[][] CNS_ALNUM={CC_AZ,CC_az,CC_09}; //legal chars: a-zA-Z + 0-9
public static char[][] CNS_FILENAME={CC_AZ,CC_az,CC_09,{'.','+','_','-'}}; //legal chars: a-zA-Z + 0-9 + .+_-
public static char[][] CNS_JOBNAME={CC_AZ,CC_az,CC_09,{'.','+','_','-',' '}}; //legal chars: a-zA-Z + 0-9 + .+_- + space
public static char[][] CNS_URL_PATH={CC_AZ,CC_az,CC_09,{'.','_','-','/'}}; //legal chars: a-zA-Z + 0-9 + ._-/
public static char[][] CNS_FILE_PATH={CC_AZ,CC_az,CC_09,{'.','_','-','/','\\',':'}}; //legal chars: a-zA-Z + 0-9 + ._-/\:
/**
 * Legal characters are kept. With wildcard >= 0, each illegal character is replaced by
 * (char)wildcard; otherwise it is dropped. E.g. "a b!" with CNS_ALNUM gives "a_b_" for '_' and
 * "ab" for −1. An empty string gives an empty result.
 */
public static String constrainChars(String str,char[][] constraints,int wildcard) { //wildcard<0=delete characters
	//null or empty constraints = anything goes
	//{CHAR} = literal characters
	//{L,R} = ranged characters (exactly 2)
	if (constraints==null||constraints.length==0||str==null) return str;
	int i,j,c,cns_len=constraints.length; char[] cns;
	char[] chars=str.toCharArray();
	int max=chars.length;
	StringBuffer result=new StringBuffer(max);
	int foundSection=0;
	for (i=0;i<max;++i) {boolean illegal=true; char it=chars[i];
		for (c=0;c<cns_len&&illegal;++c) {
			cns=constraints[c]; if (cns==null||cns.length==0) continue;
			// A set of exactly two chars is always read as a range, so a literal list must not
			// have exactly two entries; null or empty sets match nothing.
			if (cns.length==2) { //ranged characters
				if (cns[0]<=it&&it<=cns[1]) illegal=false;
			} else { //literal characters
				for (j=0;j<cns.length;++j) if (cns[j]==it) illegal=false;
				}
			}
		// Each run of legal characters is copied in one append, from foundSection up to the
		// illegal character.
		if (illegal) { //copy section of valid characters, then replace or drop this one
			result.append(chars,foundSection,i-foundSection);
			if (wildcard>=0) result.append((char)(wildcard&0xFFFF));
			foundSection=i+1;
		} else if (i+1==chars.length) {
			result.append(chars,foundSection,i-foundSection+1);
			}
		}
	return result.toString();
}
}
