/*
 * Wraps a string-to-string map in a package-private field that starts null.
 */
package com.ixlator.android.media.acnlp.data;

import java.util.HashMap;

public class AcNlpParameterList
{

    HashMap<String, String> parameterList;

}
