/*
 * Splits a byte array into whole sections of a fixed length plus a shorter remainder. Example: 45
 * bytes with sectionLen 20 give 2 sections and 5 left bytes starting at offset 40. A sectionLen of
 * 0 throws ArithmeticException.
 */
package com.dalberix.protocol;

public class SectionByteArray
{
	private byte[] mMessage;
	private int sections = 0;
	private int leftbytes = 0;
	private int sectionlen = 0;
	public SectionByteArray(byte[] msg,int sectionLen)
	{
		this.sectionlen = sectionLen;  
		this.mMessage = msg;
		
		this.sections = msg.length/this.sectionlen;
		this.leftbytes = msg.length % this.sectionlen;
	}
	
	/**
	 * Valid indexes run from 0 to getSections() - 1; larger indexes throw.
	 */
	public byte[] getSectionByte(int index)
	{
		byte[] section = new byte[sectionlen];
		System.arraycopy(mMessage, sectionlen * index, section, 0, sectionlen);
		return section;
	}
	
	public byte[] getLeftBytes()
	{
		byte[] section = new byte[this.leftbytes];
		System.arraycopy(mMessage, sectionlen * sections, section, 0, leftbytes);
		return section;
	}
	
	public int getSections()
	{
		return this.sections;
	}
}
