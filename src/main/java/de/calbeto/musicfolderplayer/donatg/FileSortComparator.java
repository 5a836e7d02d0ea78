package de.calbeto.musicfolderplayer.donatg;

import java.io.File;
import java.util.Comparator;

/**
 * Orders File objects with folders first. Folders and files then sort by date or name according to
 * their own AppState mode and reverse flag.
 */
public class FileSortComparator implements Comparator {
	
	private boolean dirDescending, fileDescending;
	private int dirSortMode, fileSortMode;
	
	private FileSortComparator() {
		
	}

	public FileSortComparator(AppState appState) {
		dirSortMode = appState.folderSorting;
		fileSortMode = appState.fileSorting;
		dirDescending = appState.reverseFolderSorting;
		fileDescending = appState.reverseFileSorting;
	}
	
	public int compare(Object o1, Object o2) {
		
	    if(o1 instanceof File && o2 instanceof File)
	    {
	    	File f1 = (File)o1;
	    	boolean dir1 = f1.isDirectory();
	    	File f2 = (File)o2;	    	
	    	boolean dir2 = f2.isDirectory();

	    	// folders come before files
	    	if (dir1 && !dir2)
	    		return -1;
	    	else if (!dir1 && dir2)
	    		return 1;
	    	
	    	// Both entries are the same kind here, so dir1 picks which reverse flag applies.
	    	boolean descending = (dir1)?this.dirDescending:this.fileDescending;
	    	
	    	// sort by modification date (folder mode 2, file mode 1)
	    	if ((dir1 && dirSortMode == 2) || (!dir1 && fileSortMode == 1)){
	    		// Equal dates fall through to the name comparison.
	    		if (f1.lastModified() > f2.lastModified())
	    			return descending?1:-1;
	    		else if (f1.lastModified() < f2.lastModified())
	    			return descending?-1:1;
	    	}

	    	String s1 = "";
	    	String s2 = "";
	    	
	    	// folder mode 1 compares the full path
	    	if (dir1 && dirSortMode == 1) {
	    		s1 = f1.getAbsolutePath().toUpperCase();
		    	s2 = f2.getAbsolutePath().toUpperCase();
		    	
	    	}else{
		    	s1 = f1.getName().toUpperCase();
		    	s2 = f2.getName().toUpperCase();
	    	}

	        // The loop ends only by returning. Each pass either returns or moves past an equal
	        // digit.
	        for (int ia = 0, ib = 0; true; ia++, ib++) {
	        	    
	            // get the effective character (i.e. the comparisonChar), skipping
	            // spaces and leading zeros
	            int zeroCount = 0;
	            char ca = charAtOrNul(s1, ia);
	            // Spaces and zeros are skipped. A space resets the zero count, so only zeros right
	            // before the next character are counted.
	            while (Character.isSpaceChar(ca) || ca == '0') {
	            	if (ca == '0')
	            		zeroCount++;
	            	else
	            		zeroCount = 0;
	                ca = charAtOrNul(s1, ++ia);
	            }

	            int zeroCount2 = 0;
	            char cb = charAtOrNul(s2, ib);
	            while (Character.isSpaceChar(cb) || cb == '0') {
	            	if (cb == '0')
	            		zeroCount2++;
	            	else
	            		zeroCount2 = 0;
	                cb = charAtOrNul(s2, ++ib);
	            }

	            // process (multi-digit) numbers
	            if (Character.isDigit(ca) && Character.isDigit(cb)) {
	            	// If the remaining text ties numerically, scanning continues character by
	            	// character.
	            	int return_value = this.compareNatural(s1.substring(ia), s2.substring(ib));
	            	if (return_value != 0)
	            		return return_value * (descending?-1:1);
	            }
	            
	            // both strings ended: the count of skipped zeros decides
	            if (ca == '\0' && cb == '\0')
	                return ((zeroCount - zeroCount2) * (descending?-1:1));
	            
	            // make sure the chars are equal before continuing with the
	            // smallest string first, otherwise return the appropriate
	            // value depending if the string from the first file has a
	            // character which is smaller(by byte value) than the second
	            // file
	            if (ca < cb)
	                return descending?1:-1;
	            else if (ca > cb)
	                return descending?-1:1;
	            else if (!isAsciiDigit(ca) && !isAsciiDigit(cb))
	            	// equal non-digit characters: natural order of the whole strings
	            	return compareNatural(s1, s2) * (descending?-1:1);
        	}
        }
	    // Non-File values compare by toString, and no reverse flag is applied.
	    return o1.toString().compareTo(o2.toString());
	}
	
	/**
	 * Compares runs of digits and non-digits in turn. For example, "TRACK 9" vs "TRACK 10": "TRACK
	 * " ties, then "9" is shorter than "10", so the result is negative.
	 */
	int compareNatural(String o1, String o2){
		int s1len = o1.length();
		int s2len = o2.length();
		int s1i = 0, s2i = 0;
		while (s1i < s1len && s2i < s2len){
			String chunk1 = this.chunkAt(o1, s1len, s1i);
			s1i+=chunk1.length();
			String chunk2 = this.chunkAt(o2, s2len, s2i);
			s2i+=chunk2.length();
			
			int result;
			if (!isAsciiDigit(chunk1.charAt(0)) || !isAsciiDigit(chunk2.charAt(0))){
				result = chunk1.compareTo(chunk2);
			}else {
				// numeric chunks: leading zeros aside, the longer number is larger, else compare
				// digit by digit
				chunk1 = chunk1.replaceFirst("^0+(?=.)", "");
				chunk2 = chunk2.replaceFirst("^0+(?=.)", "");
				result = chunk1.length()-chunk2.length();
				if (result == 0){
					for(int i=0;i< chunk1.length();i++) {
						result = chunk1.charAt(i) - chunk2.charAt(i);
						if (result != 0)
							break;
					}
				}
			}
			if (result != 0)
				return result;
		}
		// When all compared runs are equal, the shorter string sorts first.
		return s1len-s2len;
	}
	
	static final char charAtOrNul(final String s, final int i)
	{
		// '\0' stands for the position past the end of the string.
		return i >= s.length() ? '\0' : s.charAt(i);
	}
	
	private final boolean isAsciiDigit(char c)
    {
        return ('0' <= c) & (c <= '9');
    }
	
	// returns the run of digits or non-digits starting at the given index
	private final String chunkAt(String s, int length, int start){
		StringBuilder sb = new StringBuilder();
		// start must be below length, which the loop condition in compareNatural ensures.
		char cc = s.charAt(start);
		sb.append(cc);
		start++;
		if (isAsciiDigit(cc)){
			for(int i=start;i< length;i++){
				cc = s.charAt(i);
				if (!isAsciiDigit(cc))
					break;
				sb.append(cc);
			}
		} else{
			for(int i=start;i< length;i++){
				cc = s.charAt(i);
				if (isAsciiDigit(cc))
					break;
				sb.append(cc);
			}
		}
		return sb.toString();
	}
}
