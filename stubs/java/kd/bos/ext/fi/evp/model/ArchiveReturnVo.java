/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.ext.fi.evp.model;

import java.io.Serializable;

public class ArchiveReturnVo implements Serializable {

    private static final long serialVersionUID = 1L;
}
