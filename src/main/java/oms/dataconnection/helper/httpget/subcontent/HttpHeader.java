/*
 * Parses the header block of one multipart part into a map from header name to value.
 * markCharacter classifies each byte through a 128-entry table in which 0 marks token bytes, and
 * colon, line-end and blank bytes get their own flags. parse calls parse_line until a line of at
 * most two bytes, the blank line after the headers, and returns the offset after it. parse_line
 * reads one header together with any continuation lines and stores it.
 */
package oms.dataconnection.helper.httpget.subcontent;

import java.util.HashMap;
import java.util.Map;

public class HttpHeader
{
	public static final byte MC_NONPRINT = 1 ;
	public static final byte MC_PRINT = 2 ;
	public static final byte MC_COLON = 4 ;
	public static final byte MC_CR_OR_LF = 8 ;
	
	// 0 marks token characters (header names and values)
	private static final byte[] mark_charcter = new byte[128] ;
	/**
	 * Entries after the last assignment keep the array default 0 and so count as token bytes.
	 */
	static
	{
		mark_charcter[0] = MC_NONPRINT ;
		mark_charcter[1] = MC_PRINT ;
		mark_charcter[2] = MC_PRINT ;
		mark_charcter[3] = MC_PRINT ;
		mark_charcter[4] = MC_PRINT ;
		mark_charcter[5] = MC_PRINT ;
		mark_charcter[6] = MC_PRINT ;
		mark_charcter[7] = MC_PRINT ;
		mark_charcter[8] = MC_PRINT ;
		mark_charcter[9] = MC_PRINT ;
		mark_charcter[10] = MC_CR_OR_LF ;
		mark_charcter[11] = MC_PRINT ;
		mark_charcter[12] = MC_PRINT ;
		mark_charcter[13] = MC_CR_OR_LF ;
		mark_charcter[14] = MC_PRINT ;
		mark_charcter[15] = MC_PRINT ;
		mark_charcter[16] = MC_PRINT ;
		mark_charcter[17] = MC_PRINT ;
		mark_charcter[18] = MC_PRINT ;
		mark_charcter[19] = MC_PRINT ;
		mark_charcter[20] = MC_PRINT ;
		mark_charcter[21] = MC_PRINT ;
		mark_charcter[22] = MC_PRINT ;
		mark_charcter[23] = MC_PRINT ;
		mark_charcter[24] = MC_PRINT ;
		mark_charcter[25] = MC_PRINT ;
		mark_charcter[26] = MC_PRINT ;
		mark_charcter[27] = MC_PRINT ;
		mark_charcter[28] = MC_PRINT ;
		mark_charcter[29] = MC_PRINT ;
		mark_charcter[30] = MC_PRINT ;
		mark_charcter[31] = MC_PRINT ;
		mark_charcter[32] = MC_PRINT ;
		mark_charcter[33] = 0 ;
		mark_charcter[34] = 0 ;
		mark_charcter[35] = 0 ;
		mark_charcter[36] = 0 ;
		mark_charcter[37] = 0 ;
		mark_charcter[38] = 0 ;
		mark_charcter[39] = 0 ;
		mark_charcter[40] = 0 ;
		mark_charcter[41] = 0 ;
		mark_charcter[42] = 0 ;
		mark_charcter[43] = 0 ;
		mark_charcter[44] = 0 ;
		mark_charcter[45] = 0 ;
		mark_charcter[46] = 0 ;
		mark_charcter[47] = 0 ;
		mark_charcter[48] = 0 ;
		mark_charcter[49] = 0 ;
		mark_charcter[50] = 0 ;
		mark_charcter[51] = 0 ;
		mark_charcter[52] = 0 ;
		mark_charcter[53] = 0 ;
		mark_charcter[54] = 0 ;
		mark_charcter[55] = 0 ;
		mark_charcter[56] = 0 ;
		mark_charcter[57] = 0 ;
		mark_charcter[58] = MC_COLON ;		
	}
	
	public static final byte markCharacter(byte b)
	{
		// Bytes with the high bit set are negative in Java and would index outside the table; they
		// count as token bytes.
		if( (b & 0x80) != 0 )
			return 0 ;
		
		return mark_charcter[b] ;
	}
	
	/**
	 * Keys keep the case written in the part, and a repeated name keeps its last value.
	 */
	protected Map<String, String> map_header = new HashMap<String, String>() ;

	public String getHeader(String title)
	{
		return map_header.get(title) ;
	}
	
	/**
	 * Example: "A: b\r\n\r\n" at offset 0 consumes 6, then 2 for the blank line, which ends the
	 * loop and returns 8. An offset at or past the end makes parse_line return -1, and parse then
	 * fails.
	 */
	public int parse(byte[] body, int index)
	{
		int length = parse_line(body, index) ; 
		while( length > 2 )
		{
			index += length ;
			length = parse_line(body, index) ; 
		}
		if( length <= 0 )
		{
			return -1 ;
		}
		
		return index + length ;
	}
	
	/**
	 * Reads the name, moves to the colon, skips the colon and blanks, and takes the rest of the
	 * line as the value. A line without a name is consumed but not stored, which is how the blank
	 * line is handled. Returns the bytes consumed, including line ends and continuation lines, or
	 * -1 when index is at or past the end.
	 */
	public int parse_line(byte[] body, int index)
	{
		String title = null ;
		String value = null  ;
		
		if( body.length <= index )
		{
			return -1 ;
		}
		
		int index_line_begin = index ;
		int index_end = index_line_begin ;
		
		while( index_end < body.length 
				&& markCharacter(body[index_end]) == 0 )
		{
			index_end ++ ;
		}
		
		if( index_end > index_line_begin )
		{
			title = new String(body, index_line_begin, index_end - index_line_begin) ;
		}
		
		// Moves to the colon, or to the line end when there is none.
		while( index_end < body.length 
				&& markCharacter(body[index_end]) != MC_COLON
				&& markCharacter(body[index_end]) != MC_CR_OR_LF )
		{
			index_end ++ ;
		}
		
		// Skips the colon and following blanks, stopping at the first token byte or the line end.
		while( index_end < body.length 
				&& markCharacter(body[index_end]) != 0
				&& markCharacter(body[index_end]) != MC_CR_OR_LF )
		{
			index_end ++ ;
		}
		
		int index_value = index_end ;
		
		while( index_end < body.length 
				&& markCharacter(body[index_end]) != MC_CR_OR_LF )
		{
			index_end ++ ;
		}
		
		if( index_end > index_value )
		{
			value = new String(body, index_value, index_end - index_value) ;
		}
		else
		{
			value = "" ;
		}
		
		// Consumes one line end: CRLF, or a bare CR or LF.
		if( index_end < body.length && body[index_end] == '\r' )
		{
			index_end ++ ;
		}
		if( index_end < body.length && body[index_end] == '\n' )
		{
			index_end ++ ;
		}
		
		// continuation lines start with blanks
		while( index_end < body.length && markCharacter(body[index_end]) == MC_PRINT )
		{
			while( index_end < body.length && markCharacter(body[index_end]) == MC_PRINT )
			{
				index_end ++ ;
			}
			
			index_line_begin = index_end ;
						
			while( index_end < body.length && markCharacter(body[index_end]) != MC_CR_OR_LF )
			{
				index_end ++ ;
			}
			
			// Continuation text is appended without its leading blanks and with no separator: "a"
			// followed by the line " b" gives "ab".
			if( index_end > index_line_begin )
			{
				value += (new String(body, index_line_begin, index_end - index_line_begin)) ;
			}
			
			if( index_end < body.length && body[index_end] == '\r' )
			{
				index_end ++ ;
			}
			if( index_end < body.length && body[index_end] == '\n' )
			{
				index_end ++ ;
			}
		}
		
		if( title != null )
			map_header.put(title, value) ;
		
		return index_end - index ;
	}
}
