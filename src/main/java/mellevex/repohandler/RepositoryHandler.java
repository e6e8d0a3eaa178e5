/*
 * Finds a study's directory by checking each entry under the repository location for a
 * subdirectory named by the study UID.
 */
package mellevex.repohandler;

import java.io.File;

public class RepositoryHandler
    {
    public static String getLocation(Repository repo, String studyUid)
        {
        File[] mounts = new File(repo.getLocation()).listFiles();
        // listFiles returns null when the location is not a readable directory; the method then
        // returns null.
        if (mounts != null)
            {
            for (File mount : mounts)
                {
                File studyDir = new File(mount, studyUid);
                // The first matching mount wins, in listFiles order.
                if (studyDir.isDirectory())
                    return studyDir.getPath();
                }
            }
        return null;
        }
    }
