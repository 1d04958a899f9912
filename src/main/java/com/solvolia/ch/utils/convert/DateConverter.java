package com.solvolia.ch.utils.convert;

import java.sql.Date;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Converter for string to and from Date type
 */

public final class DateConverter {
	
	/**
	 * Default date we use in package for check that date is
	 * initialized by user or not
	 */
	private static final String DEFAULT_DATE = "1990-01-01";
	
	private static final double DAYS_IN_YEAR = 365.25;
	
	private static final double DAYS_IN_MONTH = 30.6001;
	
	/**
	 * getMJDofYear counts forward from this value, starting at 1990.
	 */
	private static final int MJD_1990 = 47891;
	
	/**
	 * 
	 *
	 * @param date Date to check
	 * @return "Default" if date equals the default one, otherwise the date string
	 */
	public static String compareToDefaultDate(Date date){
		
		// Matched against java.sql.Date.toString(), so DEFAULT_DATE must keep the yyyy-mm-dd form.
		return compareToStringDate(date, DEFAULT_DATE, "Default");
	}
	
	/**
	 * 
	 * @param date string to check
	 * @param add 1 to add days, 2 to add years
	 * @param howMany count
	 * @return OK or old date
	 */
	public static String compareDate(Date date, int add , int howMany){
		
		String retVal = null;
		
		// A null date returns null.
		if( null != date){
		
			// add 1 shifts by days, add 2 by years, and any other value keeps today. For example,
			// add 1 with howMany 7 compares against the date a week from now.
			Calendar calendar = getBasedNowDate(add, howMany);
			
			// Month and day are padded to two digits so datePlus takes the yyyy-mm-dd form of
			// java.sql.Date.toString().
			String day = "-" + twoChars(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			
			String month = "-" + twoChars(String.valueOf(calendar.get(Calendar.MONTH) + 1));
			
			String datePlus = calendar.get(Calendar.YEAR) + month + day;
			
			retVal = compareToStringDate(date, datePlus, "OK");
			
		}
		
		return retVal;
	}
	
	/**
	 * 
	 * @param add type of adder add or year
	 * @param howMany value how many ad
	 * @return ready to contract string in oracle format
	 */
	public static String convertDate(int add , int howMany){
		
		Calendar calendar = getBasedNowDate(add, howMany);
		StringBuffer bufDate = new StringBuffer(256);
	
		// The result is yyyyMMdd with no separators, for example 20010429.
		bufDate.append(calendar.get(Calendar.YEAR));
		bufDate.append(twoChars(String.valueOf(calendar.get(Calendar.MONTH) + 1)));
		bufDate.append(twoChars(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH))));

		return bufDate.toString();

	}
	
	/**
	 * 
	 * @return current date and time in oracle format
	 */
	public static String convertDateTime(){
		
		Calendar calendar = Calendar.getInstance();
		
		return convertDateTime(calendar);
	}
	
	/**
	 * 
	 * @param date value to convert
	 * @return String in oracle format
	 */
	public static String convertDateTime(Date date){
		
		String retVal = null;
		
		if( null != date ){
		
			Calendar calendar = Calendar.getInstance();
			
			calendar.setTime(date);
		
			retVal = convertDateTime(calendar);
		}
		
		return retVal;
	}
	
	
	
	/**
	 * 
	 * @param calendar Current calendar
	 * @return String in oracle format
	 */
	public static String convertDateTime(Calendar calendar){

		String retVal = null;
		
		if( calendar != null ){
		
			StringBuffer bufDate = new StringBuffer(256);
		
			// The result is yyyyMMddHHmmss on the 24-hour clock, for example 20010429120000 for
			// noon.
			bufDate.append(calendar.get(Calendar.YEAR));
			bufDate.append(twoChars(String.valueOf(calendar.get(Calendar.MONTH) + 1)));
			bufDate.append(twoChars(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH))));
			bufDate.append(twoChars(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY))));
			bufDate.append(twoChars(String.valueOf(calendar.get(Calendar.MINUTE))));
			bufDate.append(twoChars(String.valueOf(calendar.get(Calendar.SECOND))));
			
			retVal = bufDate.toString();
		}
		
		return retVal;
	}
	
	/**
	 * Add one to two chars zero if it's needed
	 * @param smth Value to convert
	 * @return String with length equals to two
	 */
	private static String twoChars(String smth){
		String ret = smth;
		// Only one-character input is padded, so "7" becomes "07". Empty or longer strings come
		// back unchanged.
		if( smth.length() == 1){
			ret = "0".concat(ret);
		}
		return ret;
	}
	
	/**
	 * Add two zero's or one zero if it's needed to three chars
	 * 
	 * @param smth Value to convert to format 000
	 * @return String with length equal to three
	 */
	private static String threeChars(String smth) {
		String ret = null;
		// Lengths 1 to 3 are padded to three characters, so "7" becomes "007". Null, empty or
		// longer input gives null.
		if(null != smth && smth.length() < 4){
			switch(smth.length()) {
				case 1:
					ret = "00".concat(smth);
					break;
				case 2:
					ret = "0".concat(smth);
					break;
				case 3:
					ret = smth;
					break;
				default:
					break;
			}
		}
		return ret;
	}
	
	  
	
	
	/**
	 * 
	 * @param date Date to compare
	 * @param strDate Date string to compare with
	 * @param okValue Value is used if string is equeal to default  
	 * @return String desription - is it default date or not
	 */
	private static String compareToStringDate(Date date, String strDate, String okValue){

		String dateFromDB = date.toString();
		// A null date throws NullPointerException here. compareDate checks for null first, but
		// compareToDefaultDate does not.
		return strDate.equals(dateFromDB) ? okValue : dateFromDB;
	}
	
	/**
	 * 
	 * @param add day or year
	 * @param howMany value
	 * @return Calendar with added changes
	 */
	private static Calendar getBasedNowDate(int add , int howMany){
		
		Calendar calendar = Calendar.getInstance();
		
		switch(add){
		case 1:
			calendar.add(Calendar.DAY_OF_MONTH, howMany);
			break;
		case 2:
			calendar.add(Calendar.YEAR, howMany);
			break;
		default:
			break;
		}
		
		return calendar;
	}
	
	/**
	 * Default ctor
	 */
	private DateConverter() {
		//don't instantiate this class
	}
	/**Convert a UTC format time such as "2001-04-29T12:00:00.000Z" into a value of type java.util.Calendar
	 * @param calendarString UTC format time string
	 * @param timeZone time zone ID
	 * @return the calendar, or null if either argument is null or empty
	 */
	public static Calendar createCalendar(String calendarString,String timeZone)
	{
		Calendar calendar = null;
		
		if((null!=calendarString&&calendarString.length()>0)&&(null!=timeZone&&timeZone.length()>0))
		{
			// The fields are set as wall-clock time in the given zone; the trailing 'Z' serves
			// only as a delimiter.
			calendar=Calendar.getInstance(TimeZone.getTimeZone(timeZone));
			// The input must contain 'T', '.' and 'Z' in that order, or substring throws
			// StringIndexOutOfBoundsException.
			int indexT=  calendarString.indexOf('T');
			String date=calendarString.substring(0,indexT);
			String time=calendarString.substring(indexT+1, calendarString.indexOf('Z'));
			String[] dateParts=date.split("-");
			int indexDot=time.indexOf('.');
			String[] timeParts=time.substring(0,indexDot).split(":");
	    
	        // Calendar months are zero-based, hence the minus one.
	        calendar.set(Integer.parseInt(dateParts[0]),Integer.parseInt(dateParts[1])-1,Integer.parseInt(dateParts[2]), Integer.parseInt(timeParts[0]),Integer.parseInt(timeParts[1]),Integer.parseInt(timeParts[2]));
	        
			
	        // The digits after the dot are read as a whole number of milliseconds.
	        calendar.set(Calendar.MILLISECOND, Integer.parseInt(time.substring(indexDot+1)));
		}
		return calendar;
	}
	
	/**Convert an Object of type java.util.Calendar into a UTC format String
	 * @param calendar calendar to convert
	 * @return UTC format string, or null if calendar is null
	 */
	public static String calendarToString(Calendar calendar)
	{
		String retVal = null;
		
		if( calendar != null )
		{
		
			StringBuffer bufDate = new StringBuffer(256);
		
			// The fields are read in the calendar's own time zone.
			bufDate.append(calendar.get(Calendar.YEAR));
			bufDate.append('-');
			bufDate.append(twoChars(String.valueOf(calendar.get(Calendar.MONTH) + 1)));
			bufDate.append('-');
			bufDate.append(twoChars(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH))));
			bufDate.append('T');
			bufDate.append(twoChars(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY))));
			bufDate.append(':');
			bufDate.append(twoChars(String.valueOf(calendar.get(Calendar.MINUTE))));
			bufDate.append(':');
			bufDate.append(twoChars(String.valueOf(calendar.get(Calendar.SECOND))));
			bufDate.append('.');
			bufDate.append(threeChars(String.valueOf(calendar.get(Calendar.MILLISECOND))));
			bufDate.append('Z');
			
			retVal = bufDate.toString();
		}
		return retVal;
	}
	
	/**Conver UTC format java.util.Calendar time String such as "2001-04-29T12:00:00.000Z" into an byte array
	 * @param calendarString 
	 * @return 5 bytes: two MJD bytes followed by hours, minutes and seconds, or null for null or empty input
	 */
	public static byte[] convertDateToUTCMJD(String calendarString)
	{
		byte[] retVal = null;
		
		if( calendarString != null && calendarString.length() > 0)
		{
			String[] utcDate = calendarString.substring(0,calendarString.indexOf('T')).split("-");
			
			// For example, "2001-04-29T12:00:00.000Z" gives n1 101, n2 4, n3 29 and lparam 0, so
			// mjd = 14956 + 29 + 36890 + 153 = 52028.
			int n1 = Integer.valueOf(utcDate[0]).intValue() - 1900;
			int n2 = Integer.valueOf(utcDate[1]);
			int n3 = Integer.valueOf(utcDate[2]);
			int lparam;
		    int mjd;  
		  
		    
		    // January and February are counted as months 13 and 14 of the previous year.
		    lparam = (n2 < 3)?1:0;
		    mjd = 14956 + n3 +
		            (int) ((n1 - lparam) * DAYS_IN_YEAR) +
		            (int) ((n2 + 1 + lparam * 12) * DAYS_IN_MONTH);
		    
		    // two bytes of MJD, starting at offset 2 of its int representation
		    retVal = new byte[5];
			// Only two bytes are kept, so the decoder rebuilds the date from those two alone.
			byte[] mjdBytes = ValueConverter.intToByteArray(mjd);
			
			
			System.arraycopy(mjdBytes, 2, retVal, 0, 2);
			
			// The time text runs from after 'T' to before '.', so the input needs a '.'. Hours,
			// minutes and seconds go to bytes 2 to 4.
			String[] utcTime= calendarString.substring(calendarString.indexOf('T')+1,
					calendarString.indexOf('.')).split(":");

			for(int i=2;i<retVal.length;i++)
			{
				// Must stay paired with the bin2Hex calls in convertUTCMJDToDate, which turn these
				// bytes back into text.
				retVal[i] = ValueConverter.hex2bin(utcTime[i-2])[0];
			}
			
		}
		
		
		return retVal;	
	}
	
	/**
	 * 
	 * @param year year to compute
	 * @return Modified Julian Date of the day before January 1st of the year
	 */
	private static int getMJDofYear(int year){
		int retVal = MJD_1990;
		
		// Every year divisible by 4 counts as a leap year. For example, 2001 gives 47891 + 11 *
		// 365 + 3 = 51909. Years before 1990 return the 1990 value.
		for(int i = 1990 ; i<year ; i++){
			
			retVal += i % 4 == 0 ? 366 : 365;
		}
		
		return retVal;
	}

	
	/**Convert an array of 5 bytes (2 bytes of Modified Julian Date followed by hours, minutes and seconds) to UTC format String
	 * @param utcmjdt bytes to convert
	 * @return UTC format string, or null if the array is null or shorter than 5 bytes
	 */
	public static String convertUTCMJDToDate(byte[] utcmjdt) 
	{
		
		String retVal = null;
		
		// Five bytes are needed; longer arrays are accepted and their extra bytes are ignored.
		if(null != utcmjdt && utcmjdt.length > 4){
			
			// Reads the two MJD bytes written by convertDateToUTCMJD.
			int currentMJD = (int) ValueConverter.byteArrayToNumber(utcmjdt, 0, 2);
			
			double days = currentMJD - 14956.0 - 61.2002;
			
			// For example, 52028 gives days 37010.7998, and 37010.7998 / 365.25 truncates to 101,
			// so the year is 2001.
			int year = (int) (days / DAYS_IN_YEAR) + 1900;
			
			// For example, 52028 - 51909 = 119, which is April 29 in 2001.
			int daysOfYear = currentMJD - getMJDofYear(year);
			
			Calendar startDate = Calendar.getInstance();
			
			startDate.set(Calendar.YEAR, year);
			// DAY_OF_YEAR is set last, so it takes precedence over the current month and day when
			// the calendar resolves the date.
			startDate.set(Calendar.DAY_OF_YEAR, daysOfYear);
			
			
			StringBuffer restoredDate =  new StringBuffer(32);
			
			restoredDate.append(startDate.get(Calendar.YEAR));
			restoredDate.append('-');
			restoredDate.append(twoChars(String.valueOf(startDate.get(Calendar.MONTH) + 1)));
			restoredDate.append('-');
			restoredDate.append(twoChars(String.valueOf(startDate.get(Calendar.DAY_OF_MONTH))));
			restoredDate.append('T');
			restoredDate.append(ValueConverter.bin2Hex(utcmjdt, 2, 1));
			restoredDate.append(':');
			restoredDate.append(ValueConverter.bin2Hex(utcmjdt, 3, 1));
			restoredDate.append(':');
			restoredDate.append(ValueConverter.bin2Hex(utcmjdt, 4, 1));
			restoredDate.append('.');
			// Milliseconds are not stored in the five bytes, so they always come back as 000.
			restoredDate.append("000");
			restoredDate.append('Z');
			
			retVal = restoredDate.toString();
		}
		
		return retVal;	
	}
	
	/**Convert nbr seconds value to UTC String format
	 * @param unixTime seconds since the epoch
	 * @return UTC format string
	 */
	public static String unixTimeToString(long unixTime)
	{
		Calendar unixCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

		// Converts seconds to milliseconds; the string is built in UTC.
		unixCalendar.setTime(new java.util.Date(unixTime*1000));
		
		return calendarToString(unixCalendar);
	}
	
	/**Convert a date to nbr seconds value
	 * @param timestamp date to convert
	 * @return seconds since the epoch
	 */
	public static long stringToUnixTime(Date timestamp)
	{
		
		// Integer division drops the milliseconds, and a null timestamp throws
		// NullPointerException.
		return timestamp.getTime()/1000;
	}
}
