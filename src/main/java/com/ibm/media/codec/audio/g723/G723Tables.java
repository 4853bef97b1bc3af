/*
 * Builds the codec's constant lookup tables once, when the class loads. Character pairs of s are
 * unpacked into 16-bit values, and the cursor i4 hands them out in a fixed order to the LSP, band,
 * adaptive-gain and fixed-gain tables, so reordering any loop shifts every later table. The cosine
 * and combinatorial tables are computed from formulas instead.
 */
package com.ibm.media.codec.audio.g723;

public class G723Tables {
    public final static String a_copyright_notice = "(c) Copyright Acme Media 1997, 1998.";

    public static String s = "";

    public final static float fLspDcTable[] = new float[10];

    public final static float fBand0Tb8[] = new float[768];

    public final static float fBand1Tb8[] = new float[768];

    public final static float fBand2Tb8[] = new float[1024];

    public final static float fAcbkGainTable085[] = new float[1700];

    public final static float fAcbkGainTable170[] = new float[3400];

    public final static float FcbkGainTable[] = new float[24];

    public final static float CosFunction[] = new float[512];

    public final static int CombinatorialTable[][] = new int[6][30];

    static {
	byte special[] = new byte[7738];
	int shorts[] = new int[3869];
	int i;
	int i2 = 0;
	int i3 = 0;

	s.getBytes(0, 7738, special, 0);

	for (i = 0; i < 3869; i++) {
	    // Subtracting 64 and masking to 8 bits turns each character into one byte of the value.
	    i2 = (special[(i * 2)] - 64) & 0xff; // Emulate unsigned
	    i3 = (special[(i * 2) + 1] - 64) & 0xff; // Emulate unsigned

	    // Only the high byte is cast to short, so it carries the sign. For example, bytes 0x80 and
	    // 0x01 give -32768 + 1 = -32767.
	    shorts[i] = (short) (i2 << 8) + i3;
	}

	float fLsp[] = new float[6];
	int k;
	int i4 = 0;

	// i4 is shared by all the unpacking loops below.
	for (i = 0; i < 10; i++) {
	    fLspDcTable[i] = shorts[i4] * (float) 0.0078125;// 1.0/128.0 =
							    // 0.0078125
	    i4++;
	}

	for (i = 0; i < 768; i++) {
	    fBand0Tb8[i] = shorts[i4] * (float) 0.0078125;// 1.0/128.0 =
							  // 0.0078125
	    i4++;
	}

	for (i = 0; i < 768; i++) {
	    fBand1Tb8[i] = shorts[i4] * (float) 0.0078125;// 1.0/128.0 =
							  // 0.0078125
	    i4++;
	}

	for (i = 0; i < 1024; i++) {
	    fBand2Tb8[i] = shorts[i4] * (float) 0.0078125;// 1.0/128.0 =
							  // 0.0078125
	    i4++;
	}

	for (int j = 0; j < 2; j++) {
	    float fAcbkGainTable[] = null;

	    if (j == 0) {
		fAcbkGainTable = fAcbkGainTable085;
	    } else {
		fAcbkGainTable = fAcbkGainTable170;
	    }

	    // Each 20-float entry holds five gains scaled by 1/16384, then the negated square of each,
	    // then ten negated pairwise products. That gives 85 entries in the first table and 170 in
	    // the second.
	    for (i = 0; i < (fAcbkGainTable.length / 20); i++) {
		k = 1;
		int start = i * 20;
		for (int m = 0; m < 5; m++) {
		    fAcbkGainTable[start + m] = fLsp[k] = shorts[i4]
			    * (float) 0.00006103515625;// 1.0/16384.0 =
						       // 0.00006103515625
		    fAcbkGainTable[start + m + 5] = -fLsp[k] * fLsp[k];
		    i4++;
		    k++;
		}
		// store negated pairwise products of the gains
		fAcbkGainTable[start + 10] = -fLsp[1] * fLsp[2];
		fAcbkGainTable[start + 11] = -fLsp[1] * fLsp[3];
		fAcbkGainTable[start + 12] = -fLsp[2] * fLsp[3];
		fAcbkGainTable[start + 13] = -fLsp[1] * fLsp[4];
		fAcbkGainTable[start + 14] = -fLsp[2] * fLsp[4];
		fAcbkGainTable[start + 15] = -fLsp[3] * fLsp[4];
		fAcbkGainTable[start + 16] = -fLsp[1] * fLsp[5];
		fAcbkGainTable[start + 17] = -fLsp[2] * fLsp[5];
		fAcbkGainTable[start + 18] = -fLsp[3] * fLsp[5];
		fAcbkGainTable[start + 19] = -fLsp[4] * fLsp[5];
	    }
	}
	for (i = 0; i < 24; i++) {
	    // These values are stored without scaling.
	    FcbkGainTable[i] = shorts[i4++];
	}

	for (i = 0; i < 512; i++) {
	    CosFunction[i] = (float) Math.cos(2.0 * Math.PI * (i / 512.0));
	}

	// The table spans one period, so 128 and 384 are the quarter points. They are forced to
	// exactly zero.
	CosFunction[128] = 0.0F;
	CosFunction[384] = 0.0F;

	for (int j = 0; j < CombinatorialTable[5].length; j++) {
	    CombinatorialTable[5][j] = 1;
	}

	// Each cell is the sum of the row below over the later columns. So row 4, column l holds 29 -
	// l, and row 3, column 27 holds 1 + 0 = 1.
	for (i = 4; i >= 0; i--) {
	    for (int l = 0; l < CombinatorialTable[i].length; l++) {
		int sum = 0;
		for (i2 = l + 1; i2 < CombinatorialTable[i].length; i2++) {
		    sum += CombinatorialTable[i + 1][i2];
		}
		CombinatorialTable[i][l] = sum;
	    }
	}
    }
}
