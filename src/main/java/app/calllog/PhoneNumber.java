package app.calllog;

/**
 * Phone number compared by its normalized digits.
 */
public class PhoneNumber implements Comparable<PhoneNumber>
{
	private String original, normalized;
	public static final PhoneNumber EMPTY = new PhoneNumber(null);
	
	public PhoneNumber(String original)
	{
		this.original = original;
		// If the original has no digits at all, such as "abc", the original text is kept as the
		// normalized form.
		this.normalized = extractDigits(original);
		if(this.normalized != null && this.normalized.contentEquals("") &&
				original != null && !original.contentEquals(""))
		{
			this.normalized = original;
		}
	}

	/**
	 * Keeps only digits and drops leading zeros. Example: "+00 (44) 102" gives "44102". Returns
	 * null for null, and "" when there are no non-zero digits.
	 */
	public static String extractDigits(String line)
	{
		if(line == null)
		{
			return null;
		}
        StringBuffer digitToken = new StringBuffer();
        boolean discardZeros = true;
        char c;
        for(int i = 0; i < line.length(); ++i)
        {
        	c = line.charAt(i);
            if(Character.isDigit(c))
            {
                if(!discardZeros || c != '0')
                {
                	discardZeros = false;
                    digitToken.append(c);
                }
            }
        }

        return digitToken.toString();
	}

	public String getNormalized()
	{
		return this.normalized;
	}

	public String getOriginal()
	{
		return this.original;
	}

	/**
	 * @return true if number is null or empty
	 */
	public boolean isEmpty()
	{
		if(this.normalized == null || this.normalized.contentEquals(""))
		{
			return true;
		}
		return false;
	}

	public int compareNormalized(String other)
	{
		if(other == null && this.normalized == null)
		{
			return 0;
		}
		if(other != null && this.normalized == null)
		{
			return -1;
		}
		if(other == null && this. normalized != null)
		{
			return 1;
		}
		return this.normalized.compareTo(other);
	}

	@Override
	public int compareTo(PhoneNumber other)
	{
		if(other == null)
		{
			// Null sorts after any number.
			return -1;
		}
		return this.compareNormalized(other.getNormalized());
	}

	/**
	 * Returns whether the numbers match so that we don't have
	 * to worry about differences in prefix like +1,DD,etc...
	 */
	public boolean matchesNumber(PhoneNumber other)
	{
		if(this.compareTo(other) == 0 )
		{
			// It's definitely a match
			return true;
		}
		if(other == null || other.normalized == null)
		{
			return this.normalized == null;
		}
		if(this.normalized == null)
		{
			return false;
		}
		// Suffix match, so "4412345" matches "12345" and ignores differing prefixes. An empty
		// normalized number only matches another empty one, which is handled above.
		if(this.isEmpty() || other.isEmpty())
		{
			return false;
		}
		return this.normalized.endsWith(other.normalized) ||
				other.normalized.endsWith(this.normalized);
	}
}
