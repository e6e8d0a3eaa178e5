/*
 * Writes messages as INFO log lines tagged with the ident and a numeric priority, for example
 * "INFO d[3]: msg".
 */
package mellevex.util;

public class Syslog
    {
    private final String ident;

    public Syslog(String ident, int option, String facility)
        {
        this.ident = ident;
        }

    public void syslog(int priority, String msg)
        {
        Helper.INFOLOG(ident + "[" + priority + "]: " + msg);
        }
    }
