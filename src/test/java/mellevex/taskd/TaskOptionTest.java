/*
 * Tests the static TaskOption helpers with a two-constant enum: STUDY is "s" and takes a value,
 * and LEGACY is the flag "L".
 */
package mellevex.taskd;

import org.junit.Test;

import java.util.EnumSet;
import java.util.Properties;

import static org.junit.Assert.*;

public class TaskOptionTest
    {
    enum Option implements TaskOption
        {
        STUDY("s", true), LEGACY("L", false);

        private final String opt;
        private final boolean hasArg;

        Option(String opt, boolean hasArg)
            {
            this.opt = opt;
            this.hasArg = hasArg;
            }

        public String getOpt()
            {
            return opt;
            }

        public boolean hasArg()
            {
            return hasArg;
            }
        }

    @Test
    public void optionStrings()
        {
        // A colon follows each letter that takes a value, and the letters appear in declaration
        // order.
        assertEquals("s:L", TaskOption.getOptionsString(Option.class));
        assertEquals("L", TaskOption.getOptionsString(EnumSet.of(Option.LEGACY)));
        assertEquals(Option.STUDY, TaskOption.getFor(Option.class, "s"));
        assertNull(TaskOption.getFor(Option.class, "x"));
        StringBuilder sb = new StringBuilder("cases.X");
        // appendTo adds a space, the dashed letter and the value in double quotes, so "1.2 3"
        // stays one argument.
        TaskOption.appendTo(sb, Option.STUDY, "1.2 3");
        assertEquals("cases.X -s \"1.2 3\"", sb.toString());
        }

    @Test
    public void parseArguments()
        {
        Properties args = new Properties();
        // Parsed values are stored under the constant's name, and a flag is stored as "true".
        assertTrue(TaskOption.parseArguments(Option.class, "s:L", new String[]{"-s", "1.2", "-L"}, args));
        assertEquals("1.2", args.getProperty("STUDY"));
        assertEquals("true", args.getProperty("LEGACY"));
        // An unknown option, or a value option with no value after it, makes parsing return false.
        assertFalse(TaskOption.parseArguments(Option.class, "s:L", new String[]{"-x", "-L"}, new Properties()));
        assertFalse(TaskOption.parseArguments(Option.class, "s:L", new String[]{"-s"}, new Properties()));
        }
    }
