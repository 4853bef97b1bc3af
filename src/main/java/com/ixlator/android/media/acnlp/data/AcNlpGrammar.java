/*
 * Grammar descriptor that keeps its type as a numeric string and exposes it as an enum. getType
 * maps exact strings "1", "2", "4", "8" and "16" to HOTWORD, PRIVATE, ENTERPRISE, COMB and
 * DYNAMIC. Null or any other text, such as "01", yields UNKNOWN. setGrammarType writes the reverse
 * mapping.
 */
package com.ixlator.android.media.acnlp.data;

public class AcNlpGrammar
{
	private String type;

	public String path;

	public enum GrammarType
	{
        HOTWORD, PRIVATE, ENTERPRISE, COMB, DYNAMIC, UNKNOWN
	};

	public GrammarType getType()
	{
		if( type == null )
		{
			return GrammarType.UNKNOWN;
		}

		if( type.equals( "1" ) )
		{
			return GrammarType.HOTWORD;
		}
		else if( type.equals( "4" ) )
		{
			return GrammarType.ENTERPRISE;
		}
		else if( type.equals( "2" ) )
		{
			return GrammarType.PRIVATE;
		}
		else if( type.equals( "8" ) )
		{
			return GrammarType.COMB;
		}
		else if( type.equals( "16" ) )
		{
			return GrammarType.DYNAMIC;
		}

		return GrammarType.UNKNOWN;
	}

	public void setGrammarType(GrammarType type)
	{
		switch( type )
		{
			case PRIVATE:
				this.type = "2";
				break;
			case HOTWORD:
				this.type = "1";
				break;
			case COMB:
				this.type = "8";
				break;
			case DYNAMIC:
				this.type = "16";
				break;
			case ENTERPRISE:
				this.type = "4";
				break;
			default:
				// UNKNOWN is stored as "-1", which getType maps back to UNKNOWN. A null argument
				// throws NullPointerException at the switch.
				this.type = "-1";
				break;
		}

	}

}
