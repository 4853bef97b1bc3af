/*
 * Declares no members, so an instance carries no data and serializes to an empty object.
 */
package com.ixlator.android.media.acnlp.data;

public class AcNlpRecParamList
{

}
