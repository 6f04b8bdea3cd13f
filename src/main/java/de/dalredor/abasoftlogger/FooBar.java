/*
 * Builds a fixed 20-byte array through an anonymous class whose one method fills each slot from an
 * int constant, shifted right without sign and cut to its low eight bits.
 */
package de.dalredor.abasoftlogger;

/**
 * Class FooBar
 */
public class FooBar
{
	public static byte[] fooBar1() {
		return new Object() {
		    int t;
		    public byte[] toByteArray() {
		        // Each call creates a new array, so a caller may change it without affecting later
		        // results.
		        byte[] buf = new byte[20];
		        // Each step works alike: >>> 15 moves bits 15 to 22 of t to the bottom, and the
		        // byte cast keeps just those eight bits.
		        t=-1197056579; buf[0] = (byte)(t>>>15);
		        t=-587957776; buf[1] = (byte)(t>>>22);
		        t=688276465; buf[2] = (byte)(t>>>4);
		        t=609481534; buf[3] = (byte)(t>>>4);
		        t=11630252; buf[4] = (byte)(t>>>11);
		        t=1130004000; buf[5] = (byte)(t>>>19);
		        t=1076616568; buf[6] = (byte)(t>>>16);
		        t=324705964; buf[7] = (byte)(t>>>22);
		        t=1835400394; buf[8] = (byte)(t>>>1);
		        t=-1232623674; buf[9] = (byte)(t>>>7);
		        t=-2071073238; buf[10] = (byte)(t>>>14);
		        t=869252784; buf[11] = (byte)(t>>>1);
		        t=1120953766; buf[12] = (byte)(t>>>24);
		        t=1431376044; buf[13] = (byte)(t>>>18);
		        t=760840044; buf[14] = (byte)(t>>>11);
		        t=-1959460174; buf[15] = (byte)(t>>>3);
		        t=-2144943584; buf[16] = (byte)(t>>>9);
		        t=-1191932160; buf[17] = (byte)(t>>>6);
		        t=-638223445; buf[18] = (byte)(t>>>12);
		        t=-1336544842; buf[19] = (byte)(t>>>3);
		        return buf;
		    }
		}.toByteArray();
	}
	
}
