// Fixed-point (16.16) arithmetic helpers and packed 2D vectors.

public final class FixedMath
{
    /**
     * Scratch storage shared by every caller of approxLength, which leaves the smaller absolute
     * component in high and the larger in low after each nonzero call.
     */
    public static int high;
    public static int low;
    // 65536 * sqrt(1 + (k / 64)^2) for k = 0..64
    public static final int sqrtTable[] = {
        65536, 65543, 65567, 65607, 65663, 65735, 65823, 65926, 66046, 66180,
        66331, 66496, 66678, 66874, 67085, 67311, 67552, 67808, 68078, 68363,
        68661, 68973, 69299, 69639, 69992, 70358, 70737, 71129, 71533, 71950,
        72378, 72819, 73271, 73735, 74209, 74695, 75192, 75699, 76217, 76745,
        77283, 77830, 78387, 78954, 79529, 80114, 80707, 81309, 81920, 82538,
        83164, 83799, 84441, 85090, 85747, 86411, 87082, 87759, 88444, 89135,
        89832, 90535, 91245, 91960, 92681
    };

    /**
     * Converts an integer to 16.16 form by shifting it into the upper half, e.g. 3 becomes 196608.
     */
    public static final int fromInt(int i)
    {
        return i * 0x10000;
    }

    /**
     * Multiplies magnitudes as a 64-bit product and drops 16 fraction bits, then reapplies the
     * sign, so rounding is toward zero for both signs; e.g. 1.5 * -2.0 is 98304 * 131072 =
     * 12884901888, shifted to 196608, negated to -196608 (-3.0).
     */
    public static final int mul(int a, int b)
    {
        int sign = 1;
        if(a < 0)
        {
            a = -a;
            sign = -1;
        }
        if(b < 0)
        {
            b = -b;
            sign *= -1;
        }
        return sign * (int)(((long)a * b) >> 16);
    }

    /**
     * Shifts the numerator up 16 bits in a long before dividing so the quotient keeps its
     * fraction, e.g. 1.0 / 4.0 is (65536 << 16) / 262144 = 16384 (0.25); a zero divisor throws
     * ArithmeticException.
     */
    public static final int div(int a, int b)
    {
        int sign = 1;
        if(a < 0)
        {
            a = -a;
            sign = -1;
        }
        if(b < 0)
        {
            b = -b;
            sign *= -1;
        }
        return sign * (int)((((long)a << 16) / b));
    }

    /**
     * Returns a plain integer, rounding half away from zero: 98304 (1.5) gives (98304 + 32768) >>
     * 16 = 2, and -98304 gives -2.
     */
    public static final int round(int value)
    {
        int sign = 1;
        if(value < 0)
        {
            value = -value;
            sign = -sign;
        }
        return sign * (value + 32768 >> 16);
    }

    /**
     * The mask stops a negative y from sign-extending over x, so pack(1, -1) is
     * 0x00000001FFFFFFFFL.
     */
    public static final long pack(int x, int y)
    {
        return ((long)x << 32) | (0xffffffffL & y);
    }

    public static final int upperWord(long l)
    {
        return (int)(l >> 32);
    }

    public static final int lowerWord(long l)
    {
        return (int)l;
    }

    /**
     * A zero vector returns zero instead of dividing by a zero length.
     */
    public static final long normalize(long l)
    {
        int length;
        if((length = approxLength(l)) == 0)
        {
            return 0L;
        } else
        {
            return divScalar(l, length);
        }
    }

    /**
     * Components are unpacked first, so a carry out of the y sum never spills into x.
     */
    public static final long add(long l, long l1)
    {
        return pack(upperWord(l) + upperWord(l1), lowerWord(l) + lowerWord(l1));
    }

    public static final long mulScalar(long l, int factor)
    {
        return pack(mul(factor, upperWord(l)), mul(factor, lowerWord(l)));
    }

    public static final long divScalar(long l, int divisor)
    {
        return pack(div(upperWord(l), divisor), div(lowerWord(l), divisor));
    }

    /**
     * Vectors at or over maxLength are rescaled to about maxLength; shorter ones come back
     * unchanged.
     */
    public static final long clampLength(long l, int maxLength)
    {
        if(approxLength(l) < maxLength)
        {
            return l;
        } else
        {
            return mulScalar(normalize(l), maxLength);
        }
    }

    // length estimated as longer component * sqrt(1 + (shorter / longer)^2) from the table
    public static final int approxLength(long l)
    {
        if(l == 0L)
        {
            return 0;
        }
        high = (int)(l >> 32);
        low = (int)l;
        if(high < 0)
        {
            high = -high;
        }
        if(low < 0)
        {
            low = -low;
        }
        // Puts the larger magnitude in low so the ratio below stays between 0 and 1.0.
        if(high > low)
        {
            int swap = high;
            high = low;
            low = swap;
        }
        int index;
        // The 16.16 ratio divided by 1024 gives an index from 0 to 64; for (3.0, 4.0) the ratio is
        // 49152, index 48, sqrtTable[48] is 81920, and 81920 times 4.0 gives 327680, which is 5.0.
        if((index = div(high, low) / 1024) >= 65)
        {
            index = 64;
        } else
        if(index < 0)
        {
            index = 0;
        }
        return mul(sqrtTable[index], low);
    }

}
