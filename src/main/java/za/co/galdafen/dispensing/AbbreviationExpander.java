package za.co.galdafen.dispensing;

import java.io.IOException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import za.co.galdafen.utils.LangUtils;
import za.co.galdafen.utils.Utils;
import za.co.galdafen.utils.logging.LogUtils;
import za.co.galdafen.utils.validation.ValidationUtils;

public final class AbbreviationExpander
{
	/**
	 * Splits leading digits from the rest; both groups may be empty, so this pattern matches every
	 * string.
	 */
	private static Pattern pattern = Pattern.compile("^(\\d*)(.*)");
	
	private String inputDocument;
	
	private String language;
	
	private Terminology[] terms;

	/**
	 * Constructs an AbbreviationExpander.
	 * 
	 * @param inputDocument The document to expand abbreviations from.
	 * @param language The language to fetch the Terminology from.
	 */
	public AbbreviationExpander(String inputDocument, String language)
	{
		this.inputDocument = inputDocument;
		this.language = language;
		terms = Terminology.getAll(language);
	}
	
	/**
	 * Expands the numbers and abbreviations in the document.
	 * <P>
	 * Each token is checked together with the token following it; if the pair matches it is
	 * consumed as a whole, otherwise the single token is expanded.
	 * 
	 * @param mode The mode used when converting numbers to words.
	 * 
	 * @return Returns the document with the numbers and abbreviations expanded.
	 */
	public String decode(int mode)
	{
		StringBuilder builder = new StringBuilder();
		String first = "";
		String second = "";
		String third = "";
		
		// Tokens are split on whitespace, so the output rejoins them with single spaces and a
		// trailing space.
		StringTokenizer tokensOfOne = new StringTokenizer(inputDocument);
		boolean needsMoreTokens = true;
		// Runs one extra pass after the input is used up so the last token is handled as the first
		// of a pair with an empty partner.
		int nullCount = -1;
		while (tokensOfOne.hasMoreTokens() || nullCount < 1)
		{
			if (needsMoreTokens)
			{
				if (tokensOfOne.hasMoreTokens())
				{
					first = tokensOfOne.nextToken();
					needsMoreTokens = false;
				}
				else
					first = "";
			}
			else
				first = second;
			
			if (tokensOfOne.hasMoreTokens())
				second = tokensOfOne.nextToken();
			else
			{
				second = "";
				nullCount++;
			}

			// For example, "2" and "tds" become "2 tds" and are checked as one unit before falling
			// back to "2" alone.
			third = Utils.join(new String[] { first, second }, " ").trim();
			
			if (third.length() > 0)
			{
				String result = matchCheck(mode, builder, third);
                // An unchanged result means the pair did not expand as a whole, so only the first
                // token is expanded and the second is kept for the next pass.
                if (result.equals(third))
    			{
        			first = matchCheck(mode, builder, first);
    			}
    			else
    			{
    				first = result;
    				needsMoreTokens = true;
    			}
			}
			if (!ValidationUtils.isBlank(first))
			{
				builder.append(first);
				
				// join tokens
				builder.append(' ');
			}
		}
		
		return builder.toString();
	}
	
	/**
	 * Looks for numbers and numbers followed by suffixes in the form "2a/d" and decodes them
	 * to words accordingly. Will expand and append any occurences of abbreviations that are
	 * matched to output.
	 * 
	 * @param mode The mode used when converting numbers to words.
	 * @param builder The output the expanded numbers are appended to.
	 * @param third The text to check.
	 * @return The remaining text with any abbreviation expanded, or the text unchanged if it
	 * did not match.
	 */
	private String matchCheck(int mode, StringBuilder builder, String third)
	{
		String rtn = third;
		String firstNum = "";
		String rem = "";
		
		Matcher m = pattern.matcher(third);
		if (m.matches())
		{
			firstNum = m.group(1);
			rem = m.group(2);
			if (firstNum != null && firstNum.length() > 0)
			{
				// A number followed by a non-dot suffix, such as "2a/d", is spelled out and the
				// suffix after its first character is expanded.
				if (rem != null && rem.length() > 0 && !rem.startsWith(".") && !rem.matches("^\\.\\d"))
				{
					builder.append(LangUtils.numberToWords(firstNum, mode));
					builder.append(' ');
					
					rem = handleRemainder(builder, rem);
					
				}
				else if (rem != null && rem.length() > 0 && rem.startsWith("."))
				{
					builder.append(firstNum + ".");
					rem = handleRemainder(builder, rem);
				}
				else
				{
					builder.append(LangUtils.numberToWords(firstNum, mode));
				}
			}
			rtn = applyAbbreviation(rem);
		}
		return rtn;
	}

	private String handleRemainder(StringBuilder builder, String num)
	{
		// Drops the first character of the remainder, such as the separator in "a/d" or the dot in
		// ".5".
		String remainder = num.substring(1);
		String rem = remainder;
		Matcher m2;
		
		Pattern pattern2 = pattern;
		m2 = pattern2.matcher(rem);
		if (m2.matches())
		{
			String digit = m2.group(1);
			if (ValidationUtils.isNotBlank(digit))
			{
				builder.append(digit);
				builder.append(' ');
			}
			
			String abbrev = applyAbbreviation(m2.group(2).trim());
			if (ValidationUtils.isNotBlank(abbrev))
			{
				builder.append(abbrev);
				builder.append(' ');
			}
			
			// Whatever was matched has been appended already, so nothing is left for the caller to
			// append.
			rem = "";
		}
		return rem;
	}
	
	/**
	 * Loops through terms and replaces {@code input} with the description from terms if input exists within terms.
	 * 
	 * @param input The string to modify.
	 * 
	 * @return Returns the input with common abbreviations replaced.
	 */
	private String applyAbbreviation(String input)
	{
		for (int i = 0; i < terms.length; i++)
		{
			// Matching is exact and case sensitive; the first term that matches wins.
			if (input.equals(terms[i].abbreviation))
			{
				input = terms[i].description;
				break;
			}
		}
		return input;
	}

	/**
	 * Returns the description in the term table for {@code term}.
	 * 
	 * @param term The term to get the description for.
	 * 
	 * @return Returns the description or an empty string if the term could not be read.
	 */
	public String getDescription(String term)
	{
		try
		{
			return Terminology.getTerminology(term, language).getDescription();
		}
		catch (IOException e)
		{
			LogUtils.logException(e);
			return "";
		}
	}
}
