package com.welronix.pbachallenge.util;

import java.text.NumberFormat;

public class StringUtils {    
    private static final String HOUR_MINUTE_SEPARATOR = ":";
    private static final String MINUTE_SECOND_SEPARATOR = ":";
    
    /**
     * Formats the time (in seconds) as a string. Hours are only shown when there is at least one,
     * and the number of leading zeros on the minutes is determined by the shortTime flag.
     * 
     * e.g. With the short format 4 minutes is 04:30 and with the long format it is 4:30
     * @param time time in seconds
     * @param shortTime whether to pad the minutes to two digits
     * @return the formatted time
     */
    public static String formatTime(double time, boolean shortTime) {
        // Fractional seconds are truncated. timeDiff is computed but never used. Example: 4530.7
        // becomes 1:15:30.
        int timeInt = (int)time;
        double timeDiff = (time - timeInt);
        
        int minutes = timeInt/60;
        timeInt -= minutes*60;
        
        int hours = minutes/60;
        minutes -= hours*60;
        
        StringBuffer str = new StringBuffer();
        
        // Once hours are shown, minutes are always two digits whatever shortTime says.
        if (hours > 0) {
            str.append(hours);
            str.append(HOUR_MINUTE_SEPARATOR);
            formatInt(minutes, str, 2);
        }
        else {
            formatInt(minutes, str, shortTime ? 2 : 1);
        }

        
        str.append(MINUTE_SECOND_SEPARATOR);

        formatInt(timeInt, str, 2);

        return str.toString();
    }

    /**
     * Appends x left-padded with zeros to at least length characters. Example: 7 with length 2
     * gives "07". A negative x counts its minus sign toward the length.
     */
    public static void formatInt(int x, StringBuffer out, int length){
        int off = out.length();
        out.append(x);
        int len = out.length()-off;
        len = length-len;
        if (len > 0){
            out.setLength(off);
            for (int i=0; i<len; i++){
                out.append("0");
            }            
            out.append(x);
        }
    }
    
    public static String formatCurrency(float currency){
        // The cents come from the rounded total minus the whole dollars of that total. Example: 3.05
        // gives d=305, b=3, so "$3.05". When rounding carries up, as with 2.999, the result is "$3.00".
        int d = Math.round(currency*100);        
        String sign = d < 0 ? "-" : "";
        d = Math.abs(d);
        int b = d/100;
        int c = b*100;
        
        d= d-c;
        return "$"+sign+b+"."+(d >= 0 && d < 10 ? "0" : "")+d;        
    }    
    
    public static String getOrdinalSuffix(int x) {
        String suffix;

        // special cases
        if (x % 100 > 10 && x % 100 < 14) {
            suffix="th";
        }
        else {
            switch (x % 10) {
                case 1: 
                    suffix= "st";
                    break;

                case 2: 
                    suffix= "nd";
                    break;

                case 3: 
                    suffix="rd";
                    break; 

                default:
                    suffix="th";
                    break; 
            }
        }
        return suffix;
    }
    
    /**
     * Takes a number of bytes and formats into a plain english size,
     * KB, MB, etc.
     * 
     * @param bytes
     * @return
     */
    public static String formatSize( int bytes ) {
    	String sizeString;
    	
    	// The limits are inclusive. Example: 10240 shows as "10,240 bytes" and 10241 as "10 KB".
    	// Grouping and decimal marks follow the default locale.
    	if ( bytes <= 10*1024 ) {
    		//display bytes of the file if it's under 10K
    		sizeString = NumberFormat.getNumberInstance().format((bytes));
    		sizeString += " bytes";
    	} else if ( bytes <= 10*1024*1024 ) {
    		//display kbs if it's under 10MB
    		double kb = bytes / 1024.0;
    		// Rounds to one decimal place. Example: 15360 bytes gives 15 KB.
    		sizeString = NumberFormat.getNumberInstance().format(Math.round(kb*10)/10.0f);
    		
    		sizeString += " KB";
    		
    	} else {
    		//display mbs
    		double mb = bytes / (1024.0*1024.0);
    		sizeString = NumberFormat.getNumberInstance().format(Math.round(mb*10)/10.0f);
    		sizeString += " MB";
    	}
    	return sizeString;
    }
}
