/*
 * Lets an enum describe getopt-style command-line options, where each constant gives its option
 * string and whether it takes an argument. getOptionsString joins the constants into a GetOpt
 * spec. parseArguments runs GetOpt with such a spec and maps each option found back to its
 * constant through getFor. It stores each result in a Properties object keyed by the constant's
 * name(). appendTo does the reverse and renders an option and its value for a command line.
 */
package mellevex.taskd;

import mellevex.util.GetOpt;

import java.util.EnumSet;
import java.util.Properties;

public interface TaskOption
    {
    public String getOpt();
    public boolean hasArg();

    /**
     * Adds a ':' after each option that takes an argument; for example, constants with opts "a"
     * (takes an argument) and "v" give "a:v".
     */
    public static <E extends Enum<E> & TaskOption> String getOptionsString(Class<E> clazz)
        {
        StringBuilder sb = new StringBuilder();
        for (E opt : clazz.getEnumConstants())
            {
            sb.append(opt.getOpt());
            if (opt.hasArg())
                sb.append(':');
            }
        return sb.toString();
        }

    /**
     * Builds the same kind of spec but from the given set only, in the set's iteration order,
     * which for an EnumSet is declaration order.
     */
    public static <E extends Enum<E> & TaskOption> String getOptionsString( EnumSet<E> options)
        {
        StringBuilder sb = new StringBuilder();
        for (E opt : options )
            {
            sb.append(opt.getOpt());
            if (opt.hasArg())
                sb.append(':');
            }
        return sb.toString();
        }

    /**
     * Uses a linear scan by exact string match and returns null when no constant matches; optStr
     * must not be null.
     */
    public static <E extends Enum<E> & TaskOption> E getFor(Class<E> clazz, String optStr)
        {
        for (E opt : clazz.getEnumConstants())
            {
            if (optStr.equals(opt.getOpt()))
                return opt;
            }
        return null;
        }

    public static <E extends Enum<E> & TaskOption> void appendTo( StringBuilder sb, E option, String value)
        {
        // The value is inserted between quotes as it is; for example, option "a" with value x
        // appends  -a "x" with a leading space.
        sb.append(" -").append(option.getOpt()).append(" \"").append(value).append("\"");
        }

    /**
     * Returns false for a null argv, an unknown option, a GetOpt error or any Throwable; options
     * parsed before a failure stay in prpArgs.
     */
    public static <E extends Enum<E> & TaskOption> boolean parseArguments(Class<E> clazz, String optionsString,
            String[] argv, Properties prpArgs)
        {
        if(argv==null)
            return false;
        boolean bReturn = true;
        try
            {
            GetOpt go = new GetOpt(argv, optionsString);
            String opt = null;
            while (null != (opt=go.getNextOption()))
                {
                E option = getFor(clazz, opt);
                if (option == null)
                    {
                    bReturn = false;
                    // Skips the unknown option but keeps parsing, so the remaining options are
                    // still recorded.
                    continue;
                    }

                if ( option.hasArg() )
                    {
                    prpArgs.setProperty( option.name(), go.getArgument() );
                    }
                else
                    {
                    // A flag without an argument is stored as the string "true".
                    prpArgs.setProperty( option.name(), Boolean.toString(true) );
                    }
                }
            if (0 != go.getError())
                {
                bReturn = false;
                }
            }
        catch (Throwable th)
            {
            bReturn = false;
            }
        return bReturn;
        }


    }
