package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class Utils {
	   private static Random rnd;
		
		/**
		 * Splits on s without keeping a trailing empty part: "a\n\nb" gives ["a","","b"], "a\n"
		 * gives ["a"] and "" gives an empty Vector. s must be non-empty, or i never advances.
		 */
		public static Vector split(String text, String s){
			int i = 0;
			int j = 0;
			Vector vector = new Vector();
			
			while(i < text.length()) {
				j = text.indexOf(s, i);
				if(j == -1) j = text.length();
				vector.addElement(text.substring(i, j));
				i = j + s.length();
			}//end while
			return vector;
		}
		
		/**
		 * Breaks text at newlines and then at spaces so each line fits width pixels, and width
		 * must be positive. A single word wider than width stays on a line of its own.
		 */
		public static Vector wrapText (String text, int width, Font font) {
			String tmp;
			Vector lines = Utils.split(text, "\n");
			
			Vector array = new Vector ();
			for (int lineIdx=0; lineIdx<lines.size(); lineIdx++) {
				tmp = (String) lines.elementAt(lineIdx);
				if (tmp == null || tmp.length() == 0) {
					// Keeps a blank line as one space so it still takes a line's height.
					array.addElement(" ");
					continue ;
				}//end if
				
				tmp = tmp.replace('\r', ' ');
				tmp = tmp.replace('\n', ' ');
				
				int strW = font.stringWidth(tmp);
				if (strW >= width) {
					// First guess of chars per line: a 300 px line at width 100 gives 3 parts, so
					// 60 chars become 20 per part.
					int partCount = strW/width;

					int lengthPart = tmp.length()/partCount;

					int start = 0;
					int end = 0;
					
					while (start < tmp.length()) {
						end = nextSpace(tmp, start + lengthPart);
						if (font.stringWidth(tmp.substring(start, end)) > width) {
							int newEnd = 0; 
							
							while ((newEnd = previousSpace(tmp, end - 1)) > start) {
								end = newEnd;
								if (font.stringWidth(tmp.substring(start, end)) > width) {
									continue ;
								}//end if

								break;
							}//end while (inner)
						} else if (font.stringWidth(tmp.substring(start, end)) < width) {
							while (font.stringWidth(tmp.substring(start, end)) < width && end + 1 < tmp.length()) {
								int newEnd;
								newEnd = nextSpace(tmp, end + 1);
								
								if (font.stringWidth(tmp.substring(start, newEnd)) > width) {
									break;
								}//end if
								end = newEnd;
							}//end while
						}//end if

						// The last line's length becomes the guess for the next one.
						lengthPart = end - start;
						array.addElement(tmp.substring(start, end));
						
						// Skips the space the line broke on.
						start = end + 1;
					}//end while
				} else {
					array.addElement(tmp);
				}
			}//end for

			return array;
		}

		/**
		 * Returns the index of the first space at or after start, or text.length() if there is
		 * none.
		 */
		private static int nextSpace (String text, int start) {
			int end = start; 
			while (end < text.length() && text.charAt(end) != ' ') {end++;}
			end = Math.min(end, text.length());
			
			return end;
		}

		/**
		 * Returns the index of the last space at or before start, or -1 if there is none.
		 */
		private static int previousSpace (String text, int start) {
			int end = start; 
			while (end >= 0 && end < text.length() && text.charAt(end) != ' ') {end--;}
			end = Math.min(end, text.length());

			return end;
		}

		
	   /**
	    * Formats as dd.MM.yy with the year counted from 2000. MONTH is zero-based, hence the < 9
	    * check and the + 1, so 5 March 2009 gives "05.03.09".
	    */
	   public static String formatDate (Date date) {
	   	Calendar calendar = Calendar.getInstance();
	   	calendar.setTime(date);
	   	
	   	StringBuffer buffer = new StringBuffer ();
	   	if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {buffer.append("0");}
	   	buffer.append(calendar.get(Calendar.DAY_OF_MONTH)).append(".");
	   	
	   	if (calendar.get(Calendar.MONTH) < 9) {buffer.append("0");}
	   	buffer.append(calendar.get(Calendar.MONTH) + 1).append(".");
	   	
	   	if (calendar.get(Calendar.YEAR) - 2000 < 10) {buffer.append("0");}
	   	buffer.append(calendar.get(Calendar.YEAR) - 2000);
	   	
	   	return buffer.toString();
	   }

	   /**
	    * Formats as HH:mm on a 24-hour clock, for example "09:05".
	    */
	   public static String formatTime (Date date) {
	   	Calendar calendar = Calendar.getInstance();
	   	calendar.setTime(date);
	   	
	   	StringBuffer buffer = new StringBuffer ();
	   	if (calendar.get(Calendar.HOUR_OF_DAY) < 10) {buffer.append("0");}
	   	buffer.append(calendar.get(Calendar.HOUR_OF_DAY)).append(":");
	   	
	   	if (calendar.get(Calendar.MINUTE) < 10) {buffer.append("0");}
	   	buffer.append(calendar.get(Calendar.MINUTE));
	   	
	   	return buffer.toString();
	   }


	public static void sortVector (Vector vector) {
		Utils.sortVectorInPlace(vector);
	}

		/**
		 * Every element must be an Sortable. The vector is cleared only after the sort
		 * finishes, so a ComparisonException leaves it unchanged.
		 */
		private static void sortVectorInPlace(Vector vector)
		{
			Sortable[] array = new Sortable[vector.size()];
			for (int i=0; i<vector.size(); i++) {
				array[i] = (Sortable)vector.elementAt(i);
			}//end for
			
			try {
				array = mergeSort(array);
	
				vector.removeAllElements();
				for (int i=0; i<array.length; i++){
					vector.addElement(array[i]);
				}
			} catch (ComparisonException ex) {
			}
		}
		
		/**
		 * Orders by Sortable.sortsBefore: the left element goes first when it sorts before the right
		 * one. Merges back into items and returns that same array.
		 */
		private static Sortable[] mergeSort(Sortable items[]) throws ComparisonException
		{ if(items.length>1)
		{   //Split the array of Objects into two sub-arrays
		int  array1L= items.length/2  ;/*length of ***1 and ***2 arrays*/
		int  array2L= items.length-array1L  ;
		Sortable[] array1=new Sortable[array1L] ;
		Sortable[] array2=new Sortable[array2L]  ;
		
		for(int i=0 ; i<array1L ; i++) array1[i]=items[i];
		
		for(int i=array1L ; i<array1L+array2L ; i++) array2[i-array1L]=items[i];
		
		//Sort both the sub-arrays
		Sortable[] sorted1 = mergeSort(array1)  ;
		Sortable[] sorted2 = mergeSort(array2)  ;
		//merge the arrays and store the result in items
		
		int itemsC=0 ;
		int a1C=0  ;
		int a2C=0 ;
		
		//Compare and copy elements of the two arrays
		//to maintain order while the end of any array
		//has not reached
		while((sorted1.length!=a1C) && (sorted2.length!=a2C))
		{   //Copy the element of sorted1 to items if it
			//is accepted against the element of sorted2,
			//else copy the element of sorted2
			
			if(sorted1[a1C].sortsBefore(sorted2[a2C]))
			{     items[itemsC]=sorted1[a1C];
				itemsC++;
				a1C++;
			}
			else
			{     items[itemsC]=sorted2[a2C];
				itemsC++;
				a2C++;
			}//end if
		}//end while
		
			//Copy the remaining elements if
			//end of either of two arrays has
			//reached
			while(sorted1.length!=a1C)
			{     items[itemsC]=sorted1[a1C];
				itemsC++;
				a1C++;
			}//end while
			
			while(sorted2.length!=a2C)
			{     items[itemsC]=sorted2[a2C];
				itemsC++;
				a2C++;
			}//end while
		}//end if
			return items;
		}//end mergeSort
		
		/**
		 * Sorts ascending in place and returns the same array.
		 */
		public static long[] mergeSort(long values[])
		{ if(values.length>1)
		{   //Split the array into two
		int  array1L= values.length/2  ;
		int  array2L= values.length-array1L  ;
		long[] array1=new long[array1L] ;
		long[] array2=new long[array2L]  ;
		
		for(int i=0 ; i<array1L ; i++) array1[i]=values[i];
		
		for(int i=array1L ; i<array1L+array2L ; i++) array2[i-array1L]=values[i];
		
		long[] sorted1 = mergeSort(array1)  ;
		long[] sorted2 = mergeSort(array2)  ;
		//merge the arrays
		
		int valuesC=0 ;
		int a1C=0  ;
		int a2C=0 ;
		
			while((sorted1.length!=a1C) && (sorted2.length!=a2C)) {   //Compare the elements of the two arrays
			if(sorted1[a1C]<sorted2[a2C]) {     
				values[valuesC]=sorted1[a1C];
				valuesC++; a1C++;
			} else {     
				values[valuesC]=sorted2[a2C];
				valuesC++; a2C++;
			}//end if
		}//end while
		
			while (sorted1.length!=a1C) {     
				values[valuesC]=sorted1[a1C];
				valuesC++; a1C++;
			}//end while
			
			while (sorted2.length!=a2C) {     
				values[valuesC]=sorted2[a2C];
				valuesC++; a2C++;
			}//end while
		}
			return values;
		}//end mergeSort

		/**
		 * k must be sorted ascending, as mergeSort leaves it. Returns an index of d, or -1 when
		 * absent or when k is empty.
		 */
		public static int binarySearch(long[] k, long d)
		{
			int first = 0;
			int last = k.length - 1;
		
			while (first <= last) {
				int mid = (first + last) / 2;  // Compute mid point.
				if (k[mid] < d)
					first = mid + 1;        // repeat search in top half.
				else if (k[mid] > d)
					last = mid - 1;     // repeat search in bottom half.
				else
					return mid; // Found it. return position
			}
			return -1; // Failed to find key
		}//end binarySearch
		
		
		public static int randomId () {
		   if (rnd == null) {
		      rnd = new Random ();
		   }//end if
		   
		   // The unsigned shift makes the value non-negative, so modulo 121542 gives 0..121541 and
		   // the result lies in 2837..124378 inclusive.
		   return ((rnd.nextInt()>>>1) % (124378 + 1 - 2837)) + 2837;
		}

		/**
		 * Big-endian, as DataOutputStream writes it, and the fallback builds the same order, so
		 * 258 gives {0, 0, 1, 2}.
		 */
		public static byte[] toBytes(int num) {
			byte[] toReturn = null;
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream output = new DataOutputStream(out);
				
				output.writeInt(num);
				output.close();
				out.close();
				
				toReturn = out.toByteArray();
			} catch (Exception ex) {
				toReturn = new byte[4];

				toReturn[3] = (byte) (num & 0xFF);
				toReturn[2] = (byte) ((num >> 8) & 0xFF);
				toReturn[1] = (byte) ((num >> 16) & 0xFF);
				toReturn[0] = (byte) ((num >> 24) & 0xFF);
			}
			return toReturn;
		}
}
