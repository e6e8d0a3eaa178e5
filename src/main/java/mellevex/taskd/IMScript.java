/*
 * Base class for task scripts. run parses the arguments into Properties, executes the command, and
 * calls cleanup unless a retry is requested. Subclasses supply parsing and execution. The other
 * hooks have defaults and are used by TaskObject to describe a task.
 */
package mellevex.taskd;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public abstract class IMScript
    {
    protected abstract boolean parseArguments(String[] argv, Properties prpArgs);

    protected abstract int runCommand(Properties prpArgs, int retry, IMScriptContext context);

    protected void cleanup(Properties args)
        {
        }

    protected List<String> getResources(Properties args)
        {
        return new ArrayList<>();
        }

    protected String getDisplayName(Properties args)
        {
        return getClass().getName();
        }

    protected String getProperty(String property, Properties args)
        {
        return args.getProperty(property);
        }

    // 0: done, 1: retry later, -1: failed
    public int run(String[] argv, int retry, IMScriptContext context)
        {
        Properties args = new Properties();
        // A parse failure counts as failed and skips both runCommand and cleanup.
        if (!parseArguments(argv, args))
            return -1;
        int result = runCommand(args, retry, context);
        // Any result except 1, the retry-later value, triggers cleanup; a retried task keeps its
        // state for the next attempt.
        if (result != 1)
            cleanup(args);
        return result;
        }
    }
