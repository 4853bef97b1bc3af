/*
 * Field holder for start-up settings: log level, dialect and three directory paths.
 */
package com.ixlator.android.media.acnlp.data;

public class AcNlpInitParams
{
    public String log_level;
    public String ext_dir;
    public String ro_dir;
    public String rw_dir;
    public String dialect;

}
