package com.common.CommonUtils;

public class BitHelper
{
	public final static int LOWORD_MASK = 0x0000FFFF;
	public final static int HIWORD_MASK = 0xFFFF0000;
	public final static int DIWORD_MASK = 0xFFFFFFFF;

	public final static int BYTE_MASK = 0x000000FF;

	public final static int WORD_MASK = 0x0000FFFF;

	public final static int HIBYTE_MASK = 0x0000FF00;
	public final static int LOBYTE_MASK = 0x000000FF;

	/** Combine two integers to one integer, LoWord, HiWord */
	public static int combineInt(int hiWord, int loWord)
	{
		// Each argument keeps only its low 16 bits, e.g. combineInt(0x12, 0x3456) gives
		// 0x00123456.
		return ((hiWord & WORD_MASK) << 16) | (loWord & WORD_MASK);
	}

	/** Get High Word */
	public static int getHiWord(int number)
	{
		// The shift sign-extends, so 0x80000000 yields -32768, not 32768.
		return (number & HIWORD_MASK) >> 16;
	}

	/** Get Low Word */
	public static int getLoWord(int number)
	{
		return number & LOWORD_MASK;
	}

	/** Get High Byte */
	public static int getHiByte(int number)
	{
		return (number & HIBYTE_MASK) >> 8;
	}

	/** Get Low Byte */
	public static int getLoByte(int number)
	{
		return number & LOBYTE_MASK;
	}
}
