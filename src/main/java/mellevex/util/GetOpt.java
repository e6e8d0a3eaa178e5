/*
 * A small getopt-style parser. Each getNextOption call consumes one option word. A letter followed
 * by ':' in optString also consumes an argument, taken from the rest of the word or from the next
 * word.
 */
package mellevex.util;

public class GetOpt
    {
    private final String[] argv;
    private final String optString;
    private int index = 0;
    private int error = 0;
    private String argument;

    public GetOpt(String[] argv, String optString)
        {
        this.argv = argv;
        this.optString = optString;
        }

    public String getNextOption()
        {
        argument = null;
        // Parsing stops at the first word that is not an option, at a bare "-", and at "--", which
        // is left unconsumed.
        if (index >= argv.length || argv[index].length() < 2 || !argv[index].startsWith("-") || argv[index].equals("--"))
            return null;
        String arg = argv[index++];
        // Only the first letter after '-' counts; "-ab" is option a, with "b" as its argument if a
        // takes one, and "b" is dropped otherwise.
        String opt = arg.substring(1, 2);
        int pos = optString.indexOf(opt);
        // An unknown letter is still returned, but raises the error count.
        if (pos < 0)
            error++;
        else if (optString.startsWith(":", pos + 1))
            {
            if (arg.length() > 2)
                argument = arg.substring(2);
            else if (index < argv.length)
                argument = argv[index++];
            else
                error++;
            }
        return opt;
        }

    public String getArgument()
        {
        return argument;
        }

    public int getError()
        {
        return error;
        }
    }
