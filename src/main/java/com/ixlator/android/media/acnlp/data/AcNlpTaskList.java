package com.ixlator.android.media.acnlp.data;

import java.util.List;

/**
 * Deserialized from an object holding a "copy" array of tasks.
 */
public class AcNlpTaskList
{

    /**
     * {
     *   "copy": [{
     *       "dst": "somePath",
     *       "src": "someOtherPath"
     *   }]
     * }
     */

    public List<AcNlpTask> copy;

}
