/*
 * Derives authentication values from a random challenge rand and a value opc, using the supplied
 * Rijndael32Bit for every block encryption. None of these methods sets a key, so the cipher must
 * be ready before the first call. Each f-method encrypts rand XOR opc and XORs that result with
 * opc (f1 and f1star first mix in sqn and amf). It then moves the bytes by a per-method rotation
 * and, in all but f1 and f1star, flips one bit of the last byte. Finally it encrypts again, XORs
 * opc back in and returns a slice of the result. The methods share no state, and computeOpC
 * derives the kind of value passed in as opc.
 */
package com.oblezo.sip.stack.message.auth;

import java.security.InvalidKeyException;

public class Milenage
{
    public static byte[] f1(Rijndael32Bit rijndael, byte[] rand, byte[] opc, byte[] sqn, byte[] amf) throws InvalidKeyException,
            ArrayIndexOutOfBoundsException
    {
        byte[] in1 = new byte[16];
        byte[] temp = new byte[16];
        byte[] macA = new byte[8];
        for (int i = 0; i < rand.length && i < opc.length; i++)
        {
            temp[i] = (byte) (rand[i] ^ opc[i]);
        }
        byte[] temp2 = rijndael.encrypt(temp);
        // sqn is copied to offsets 0 and 8, then amf to offsets 6 and 14 overwrites whatever sits
        // there. With a 6-byte sqn and a 2-byte amf, in1 is sqn, amf, sqn, amf. An sqn longer than
        // 8 or an amf longer than 2 bytes runs past index 15 and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < sqn.length; i++)
        {
            in1[i] = sqn[i];
            in1[i + 8] = sqn[i];
        }
        for (int i = 0; i < amf.length; i++)
        {
            in1[i + 6] = amf[i];
            in1[i + 14] = amf[i];
        }
        // Writes in1 XOR opc rotated by 8 bytes: byte 0 lands at 8 and byte 8 at 0. All 16
        // positions are overwritten, and this is harmless because the earlier rand XOR opc has
        // already been encrypted into temp2. opc needs at least 16 bytes here.
        for (int i = 0; i < in1.length; i++)
        {
            temp[(i + 8) % 16] = (byte) (in1[i] ^ opc[i]);
        }
        for (int i = 0; i < temp2.length; i++)
        {
            temp[i] ^= temp2[i];
        }
        byte[] out1 = rijndael.encrypt(temp);
        for (int i = 0; i < out1.length && i < opc.length; i++)
        {
            out1[i] ^= opc[i];
        }
        // Keeps the first 8 bytes; f1star runs the same computation and keeps the last 8.
        for (int i = 0; i < 8; i++)
        {
            macA[i] = out1[i];
        }
        return macA;
    }

    public static byte[] f2(Rijndael32Bit rijndael, byte[] rand, byte[] opc) throws InvalidKeyException, ArrayIndexOutOfBoundsException
    {
        byte[] temp = new byte[16];
        byte[] res = new byte[8];
        for (int i = 0; i < rand.length && i < opc.length; i++)
        {
            temp[i] = (byte) (rand[i] ^ opc[i]);
        }
        byte[] temp2 = rijndael.encrypt(temp);
        for (int i = 0; i < temp2.length && i < opc.length; i++)
        {
            temp[i] = (byte) (temp2[i] ^ opc[i]);
        }
        // Flips the low bit of the last byte. f3, f4 and f5star use 0x02, 0x04 and 0x08, so each
        // function encrypts a different block.
        temp[15] ^= 0x01;
        byte[] out2 = rijndael.encrypt(temp);
        for (int i = 0; i < out2.length && i < opc.length; i++)
        {
            out2[i] ^= opc[i];
        }
        // Takes bytes 8 to 15; f5 repeats the same two encryptions and takes bytes 0 to 5 of the
        // same block.
        for (int i = 0; i < res.length; i++)
        {
            res[i] = out2[i + 8];
        }
        return res;
    }

    public static byte[] f3(Rijndael32Bit rijndael, byte[] rand, byte[] opc) throws InvalidKeyException, ArrayIndexOutOfBoundsException
    {
        byte[] temp = new byte[16];
        byte[] ck = new byte[16];
        // These loops run to a fixed 16, so rand, opc and the cipher output must each have at
        // least 16 bytes, or ArrayIndexOutOfBoundsException is thrown.
        for (int i = 0; i < 16; i++)
        {
            temp[i] = (byte) (rand[i] ^ opc[i]);
        }
        byte[] temp2 = rijndael.encrypt(temp);
        for (int i = 0; i < 16; i++)
        {
            // Each byte moves 12 places forward, which is a 4-byte left rotation: byte 4 lands at
            // 0.
            temp[(i + 12) % 16] = (byte) (temp2[i] ^ opc[i]);
        }
        temp[15] ^= 0x02;
        byte[] out3 = rijndael.encrypt(temp);
        for (int i = 0; i < 16; i++)
        {
            out3[i] ^= opc[i];
        }
        for (int i = 0; i < 16; i++)
        {
            ck[i] = out3[i];
        }
        return ck;
    }

    public static byte[] f4(Rijndael32Bit rijndael, byte[] rand, byte[] opc) throws InvalidKeyException, ArrayIndexOutOfBoundsException
    {
        byte[] temp = new byte[16];
        byte[] ik = new byte[16];
        for (int i = 0; i < 16; i++)
        {
            temp[i] = (byte) (rand[i] ^ opc[i]);
        }
        byte[] temp2 = rijndael.encrypt(temp);
        for (int i = 0; i < 16; i++)
        {
            // Rotates by 8 bytes, swapping the two halves.
            temp[(i + 8) % 16] = (byte) (temp2[i] ^ opc[i]);
        }
        temp[15] ^= 0x04;
        byte[] out4 = rijndael.encrypt(temp);
        for (int i = 0; i < 16; i++)
        {
            out4[i] ^= opc[i];
        }
        for (int i = 0; i < 16; i++)
        {
            ik[i] = out4[i];
        }
        return ik;
    }

    public static byte[] f5(Rijndael32Bit rijndael, byte[] rand, byte[] opc) throws InvalidKeyException, ArrayIndexOutOfBoundsException
    {
        byte[] temp = new byte[16];
        byte[] ak = new byte[6];
        for (int i = 0; i < 16; i++)
        {
            temp[i] = (byte) (rand[i] ^ opc[i]);
        }
        byte[] temp2 = rijndael.encrypt(temp);
        // No rotation and the constant 0x01, the same as f2, so the two functions differ only in
        // which bytes they return.
        for (int i = 0; i < 16; i++)
        {
            temp[i] = (byte) (temp2[i] ^ opc[i]);
        }
        temp[15] ^= 0x01;
        byte[] out2 = rijndael.encrypt(temp);
        for (int i = 0; i < 16; i++)
        {
            out2[i] ^= opc[i];
        }
        for (int i = 0; i < 6; i++)
        {
            ak[i] = out2[i];
        }
        return ak;
    }

    public static byte[] f1star(Rijndael32Bit rijndael, byte[] rand, byte[] opc, byte[] sqn, byte[] amf) throws InvalidKeyException,
            ArrayIndexOutOfBoundsException
    {
        byte[] in1 = new byte[16];
        byte[] temp = new byte[16];
        byte[] macS = new byte[8];
        for (int i = 0; i < 16; i++)
        {
            temp[i] = (byte) (rand[i] ^ opc[i]);
        }
        byte[] temp2 = rijndael.encrypt(temp);
        // With fixed bounds, sqn must supply 6 bytes and amf 2, which fills in1 exactly.
        for (int i = 0; i < 6; i++)
        {
            in1[i] = sqn[i];
            in1[i + 8] = sqn[i];
        }
        for (int i = 0; i < 2; i++)
        {
            in1[i + 6] = amf[i];
            in1[i + 14] = amf[i];
        }
        for (int i = 0; i < 16; i++)
        {
            temp[(i + 8) % 16] = (byte) (in1[i] ^ opc[i]);
        }
        for (int i = 0; i < 16; i++)
        {
            temp[i] ^= temp2[i];
        }
        byte[] out1 = rijndael.encrypt(temp);
        for (int i = 0; i < 16; i++)
        {
            out1[i] ^= opc[i];
        }
        for (int i = 0; i < 8; i++)
        {
            macS[i] = out1[i + 8];
        }
        return macS;
    }

    public static byte[] f5star(Rijndael32Bit rijndael, byte[] rand, byte[] opc) throws InvalidKeyException, ArrayIndexOutOfBoundsException
    {
        byte[] temp = new byte[16];
        byte[] ak = new byte[6];
        for (int i = 0; i < 16; i++)
        {
            temp[i] = (byte) (rand[i] ^ opc[i]);
        }
        byte[] temp2 = rijndael.encrypt(temp);
        for (int i = 0; i < 16; i++)
        {
            // Each byte moves 4 places forward, a 12-byte left rotation: byte 12 lands at 0.
            temp[(i + 4) % 16] = (byte) (temp2[i] ^ opc[i]);
        }
        temp[15] ^= 0x08;
        byte[] out5 = rijndael.encrypt(temp);
        for (int i = 0; i < 16; i++)
        {
            out5[i] ^= opc[i];
        }
        for (int i = 0; i < 6; i++)
        {
            ak[i] = out5[i];
        }
        return ak;
    }

    public static byte[] computeOpC(Rijndael32Bit rijndael, byte[] key) throws InvalidKeyException, ArrayIndexOutOfBoundsException
    {
        // Encrypts key and XORs the result with key itself. res starts zeroed, so ^= acts as plain
        // assignment. key must be at least as long as the cipher output.
        byte[] tmp = rijndael.encrypt(key);
        byte[] res = new byte[tmp.length];
        for (int i = 0; i < tmp.length; i++)
        {
            res[i] ^= tmp[i] ^ key[i];
        }
        return res;
    }
}
