/*
 * Formats a message pattern from the resource bundle named in the code, optionally overriding the
 * format of chosen arguments.
 */
package mellevex.util;

import java.text.Format;
import java.text.MessageFormat;
import java.util.ResourceBundle;

public class LocalizedMessage
    {
    public static String getCompoundMessage(String key, Format[] formats, Object[] args, boolean html)
        {
        MessageFormat message = new MessageFormat(ResourceBundle.getBundle("mellevex.util.messages").getString(key));
        for (int i = 0; i < formats.length; i++)
            {
            // A null entry keeps the pattern's own format; an index the pattern does not use is
            // ignored by MessageFormat.
            if (formats[i] != null)
                message.setFormatByArgumentIndex(i, formats[i]);
            }
        return message.format(args);
        }
    }
