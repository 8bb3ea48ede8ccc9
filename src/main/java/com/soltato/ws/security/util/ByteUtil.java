/*
 * Grows a byte buffer by appending arrays. Each append allocates a new array of old length plus
 * added length and copies both parts in, so the held array is always exactly full. getdata returns
 * that array itself, which is null before any append or setdata. totallength is a separate number
 * set by the caller, and appends never change it.
 */
package com.soltato.ws.security.util;

public class ByteUtil {
	private byte[] bmsg;
	private int totallength=0;
	
	public void append(byte [] adbyte)
	{
		int adbytelen = adbyte.length;
		int curln = 0;
		if(bmsg!=null) curln=bmsg.length;
		byte [] temp = new byte[curln+adbytelen];
		if(bmsg!=null) System.arraycopy(bmsg, 0, temp, 0,curln);
		System.arraycopy(adbyte, 0, temp, curln,adbytelen);
		bmsg=temp;
	}
	public void append(byte [] adbyte,int offset,int adlen)
	{
		int curln = 0;
		if(bmsg!=null) curln=bmsg.length;
		byte [] temp = new byte[curln+adlen];
		if(bmsg!=null) System.arraycopy(bmsg, 0, temp, 0,curln);
		System.arraycopy(adbyte, offset, temp, curln,adlen);
		bmsg=temp;
	}
	public byte[] getdata() {
		return bmsg;
	}
	public void setdata(byte[] bdata) {
		this.bmsg = bdata;
	}
	public int getTotallenth() {
		return totallength;
	}
	public void setTotallenth(int totallenth) {
		this.totallength = totallenth;
	}
}
