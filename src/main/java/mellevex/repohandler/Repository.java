/*
 * Repository kinds; the DICOM location comes from the DICOM_REPOSITORY environment variable.
 */
package mellevex.repohandler;

public enum Repository
    {
    DICOM;

    public String getLocation()
        {
        return mellevex.imsession.IMEnvBase.getEnv("DICOM_REPOSITORY");
        }
    }
