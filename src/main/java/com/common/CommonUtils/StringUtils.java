/*
 * Static string helpers with no state beyond constants: decoding bytes, CDATA wrapping, UUID
 * parsing, delimiter splitting, duration formatting, shifting epoch milliseconds and timestamps by
 * the default time zone's offset, a loose e-mail check, extension lookup and key=value lookup.
 * formatTime and formatTimeAlwaysShowingHours both run through formatTimeInternal and
 * getTimeParts, and getValue builds on splitString. The parsing and decoding helpers catch
 * failures and return null, an empty string or 0 instead of throwing.
 */
package com.common.CommonUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	private static final String LOG_TAG= "StringUtils";
    public static final String DefaultEncoding="UTF-8";
    /**
     * Neither timestamp pattern carries a zone, so SimpleDateFormat formats and parses them in the
     * default time zone.
     */
    private static final String TIME_FORMAT="yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS";
    private static final String TIME_FORMAT_TRI="yyyy'-'MM'-'dd'T'HH':'mm':'ss";
	 public static String fromBytes(byte[] data) {
	     return fromBytes(data,DefaultEncoding);
	 }

	 /**
	  * A null or empty encoding means UTF-8. Null data gives an empty string, and so does a
	  * decoding exception such as an unknown charset, which is logged.
	  */
	 public static String fromBytes(byte[] data,String encoding) {
		 String str="";
		 if(null==data){
		 return str;
		 }
	     try{
	    	 str=new String(data,isNullOrEmpty(encoding)==true?DefaultEncoding:encoding);
	     }catch(Exception ee){
	    	 MLog.e(LOG_TAG, ee.getMessage());
	     }
	     return str;
	 }
	 
	 /**
	  * Hours appear only when non-zero: 65,000 ms gives 1:05 and 3,725,000 ms gives 1:02:05.
	  */
	 public static String formatTime(long milliseconds) {
	        return formatTimeInternal(milliseconds, false);
	    }
	 
	 public static String formatTimeAlwaysShowingHours(long milliseconds) {
	        return formatTimeInternal(milliseconds, true);
	    }
	 
	 /**
	  * Format string to XML CDATA format
	  * @param unescaped
	  * @return formated string
	  */
	 public static String stringAsCData(String unescaped) {

		 // A "]]>" inside the text would end the CDATA section, so split it across two sections.
		 String escaped = unescaped.replaceAll("]]>", "]]]]><![CDATA[>");
		 return "<![CDATA[" + escaped + "]]>";
	 }
	 
	 /**
	  * Null, empty and unparseable text all give null, so callers need only a null check.
	  */
	 public static UUID stringToUUID(String str){
		 UUID uid=null;
		 if(!isNullOrEmpty(str)){
			 try{
				 uid=UUID.fromString(str);
			 }catch(Exception ex){
				 uid=null;
			 }			 
		 }
		 return uid;
	 }
	 /**
	  * Splits src at any of the characters in spliters; returns null if no item is left,
	  * or src itself as the only item if spliters is empty.
	  */
	 public static String[] splitString(String src,String spliters,boolean discardEmpty,boolean needTrim){
		 String[] result=null;
		 if(!isNullOrEmpty(spliters)){
			 // Each character of spliters is a delimiter and the tokenizer never yields empty
			 // tokens, so only whitespace-only items can become empty. For example, (" a, ,b",
			 // ",", true, true) yields " a", " ", "b", trimmed to "a", "", "b", and returns ["a",
			 // "b"].
			 StringTokenizer token=new StringTokenizer(src,spliters);
			 ArrayList<String> temp=new ArrayList<String>();
			 while (token.hasMoreTokens()) {
				String item=token.nextToken();
				if(needTrim==true){
					item=item.trim();
				}
				// This test trims by itself, so with discardEmpty set, whitespace-only items are
				// dropped even when needTrim is false.
				if(discardEmpty==true&&isNullOrEmpty(item.trim())){
					continue;
				}
				temp.add(item);
			}
			 if(temp.size()!=0){
				 result=temp.toArray(new String[temp.size()]);
			 }
		 }else{
			 result=new String[]{src};
		 }
		 return result;
	 }
	 /**
	     * Formats a string indicating the hours, minutes, and seconds of time
	     * @param milliSeconds the time
	     * @param alwaysShowHours non-zero to show the hours distinctly, even if it
	     * would be zero
	     * @return the formatted string
	     */
	    private static String formatTimeInternal(long milliSeconds, boolean alwaysShowHours)
	    {
	        int[] parts = getTimeParts(milliSeconds);
	        StringBuilder builder = new StringBuilder();

	        // Minutes get a leading zero only after an hours field; seconds always do.
	        if (parts[2] > 0 || alwaysShowHours)
	        {
	            builder.append(parts[2]).append(':');
	            if (parts[1]<= 9)
	            {
	                builder.append("0");
	            }
	        }

	        builder.append(parts[1]).append(':');
	        if (parts[0] <= 9)
	        {
	            builder.append("0");
	        }
	        builder.append(parts[0]);

	        return builder.toString();
	    }
	    
	    /**
	     * Splits the specified number of milliseconds up into its component parts.
	     * <ul><li>result[0] = seconds</li><li>result[1] = minutes</li>
	     * <li>result[2] = hours</li></ul>
	     * @param milliSeconds the number of milliseconds
	     * @return an array representing the split apart number, as described above
	     */
	    public static int[] getTimeParts(long milliSeconds)
	    {
	        int[] result;
	        // Negative input is split by magnitude and each part negated: -65,000 ms gives {-5,
	        // -1, 0}.
	        if (milliSeconds < 0)
	        {
	            // Invert the result
	            result = getTimeParts(-1 * milliSeconds);
	            result[0] *= -1;
	            result[1] *= -1;
	            result[2] *= -1;
	        }
	        else
	        {
	            result = new int[3];
	            // Milliseconds are truncated and hours are not capped at 24: 3,725,999 ms is 3725
	            // s, giving {5, 2, 1}.
	            long seconds = milliSeconds / 1000;
	            result[0] = (int) (seconds % 60);

	            int minutes =(int)(seconds / 60);
	            result[1] = minutes % 60;

	            result[2] = minutes / 60;
	        }
	        return result;
	    }
	    public static boolean isNullOrEmpty(String value){
			if(value==null||value.equals("")){
				return true;
			}
			return false;
		}
	    
	    /**
	     * The default zone's offset at l is subtracted, the result is formatted in the default
	     * zone and Z is appended; at UTC+8 the value moves back 28,800,000 ms. A null l or any
	     * exception returns null.
	     */
	    public static String getUTCDateTimeFromLong(Long l) {

	    	String strDateTime = null;
	    	try {

	    		TimeZone tz = TimeZone.getDefault();
	    		long offset = tz.getOffset(l);
	    		Date dd = new Date(l-offset);
	    		SimpleDateFormat df = new SimpleDateFormat(TIME_FORMAT);

	    		strDateTime =  df.format(dd)+"Z";

	    	} catch (Exception ex) {
	    		
	    	}
	    	return strDateTime;
	    } 
	    
	    //将服务器格式转换为当前时区时间
	    public static long paserDateFromServer(String sdate){
	    	// Text of exactly the date-T-time-Z form without milliseconds uses the short pattern,
	    	// and anything else the milliseconds pattern. parse(String) stops before the trailing
	    	// Z rather than failing on it.
	    	Pattern p=Pattern.compile("\\d\\d\\d\\d-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ");
	    	Matcher m=p.matcher(sdate);
	    	SimpleDateFormat df;
	    	if(m.matches()){
	    		df= new SimpleDateFormat(TIME_FORMAT_TRI);
	    		
	    	}else{
	    		df= new SimpleDateFormat(TIME_FORMAT);
	    	}
	    	

	    	long lTimeInMillisSeconds=0;
	    	try {

	    		Date d = df.parse(sdate); //服务器UTC时间

	    		TimeZone tz = TimeZone.getDefault();

	    		// The text was read as default-zone time and the zone offset is then added on top;
	    		// a ParseException returns 0.
	    		long l = tz.getOffset(d.getTime());
	    		Date dd = new Date(d.getTime()+l);

	    		lTimeInMillisSeconds = dd.getTime();

	    	} 
	    	catch (ParseException e) {
	    		
	    	}
	    	return lTimeInMillisSeconds;

	    }
	    
	    /*
	     * 把UTC时间解析成服务器时间，如果计算本地时间需要进行时区转换
	     */
	    public static long paserUTCDate(String sdate){
	    	// The text is read in the default zone with no shift. Trailing text after the
	    	// milliseconds is ignored, and a ParseException gives 0.
	    	SimpleDateFormat df= new SimpleDateFormat(TIME_FORMAT);
	    	long lTimeInMillisSeconds = 0;
	    	try {
				lTimeInMillisSeconds=df.parse(sdate).getTime();
				
			} catch (ParseException e) {
			}
	    	return lTimeInMillisSeconds;
	    }
	    /*
	     * 将本地日期转换为UTC时间
	     */
	    public static long localDateTimeToUTC(long lCurrentDate)
	    {
			 // getOffset at that instant includes daylight saving; at UTC+8 this subtracts
			 // 28,800,000 ms.
			 TimeZone tz = TimeZone.getDefault();
			 long l = tz.getOffset(lCurrentDate);
	
			 lCurrentDate = (lCurrentDate-l);
			 return lCurrentDate;
	    }
	    
	    /*
	     * 判断邮箱合法性
	     */
	    public static boolean isValidEmail(String string)
	    {
	         // Only spaces, a leading '@', an empty domain and a name starting or ending with '.' are
	         // rejected.
	         // string must not be null.
	         if (string.indexOf(' ') >= 0)
	         {
	              return false;
	         }

	         // Only the first '@' splits the address, and indexAt > 0 needs a character before it.
	         // Later '@' signs stay in the domain, so a@b@c passes.
	         int indexAt = string.indexOf('@');

	         if (indexAt > 0 )
	         {
	              String name = string.substring(0, indexAt);
	              String domain = string.substring(indexAt + 1);

	              if (domain.length() == 0)
	                   return false;
	              if (name.startsWith(".") || name.endsWith("."))
	              {
	                   return false;
	              }
	         }
	         else
	         {
	         return false;
	         }

	         return true;
	    }
	    /*
	     * 获取文件的扩展名
	     */
	    public static String getFileExtention(String fileName){
	    	String extention=null;
	    	if(StringUtils.isNullOrEmpty(fileName)){
	    		
	    	}else{
	    		// getName drops the folders, so their dots are ignored. dot > 0 rejects a leading
	    		// dot and the upper bound rejects a trailing one: /x/y.d/Photo.JPG gives jpg,
	    		// while .hidden, a. or empty input give null.
	    		String name=new File(fileName).getName();
	    		int dot=name.lastIndexOf('.');
	    		if(dot>0&&dot<name.length()-1){
	    			extention=name.substring(dot+1).toLowerCase();
	    		}
	    		
	    	}
	    	return extention;
	    }
	    
	    /*
	     * 根据一定的关键字，从符合一定格式的字符串中获取匹配的内容，如key1=value1,key2=value2
		 */
	    public static String getValue(String key, String source, String splitors){
	    	String result = "";
	    	// Items are trimmed, empty ones are dropped, and each is then split on '='. Only exact
	    	// pairs count, keys match ignoring case, and the first match wins: ("b", "a=1;B=2",
	    	// ";") gives "2". Items like k=v=w or k= are skipped, and no match gives an empty
	    	// string.
	    	String[] values = StringUtils.splitString(source, splitors, true, true);
	    	if (values!=null){
	    		for (String item : values){
	    			String[] name_values = StringUtils.splitString(item, "=", true, true);
	    			if(name_values!=null && name_values.length==2){
	    				if(name_values[0].equalsIgnoreCase(key)){
	    					result = name_values[1];
	    					break;
	    				}
	    			}
	    		}
	    	}
	    	
	    	return result;
		}
}
