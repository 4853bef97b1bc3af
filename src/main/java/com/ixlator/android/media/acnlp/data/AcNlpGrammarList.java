/*
 * Holds a list of grammars that starts out empty, so entries can be added straight away.
 */
package com.ixlator.android.media.acnlp.data;

import java.util.ArrayList;
import java.util.List;

public class AcNlpGrammarList
{
	private static final String TAG = "AcNlpGrammarList";

    public List<AcNlpGrammar> grammars = new ArrayList<AcNlpGrammar>();

}
