/*
 * A task read from storage. Its content is a Properties set whose COMMAND holds the script class
 * name followed by its arguments, alongside RETRY, JOBID and other keys. run splits the command
 * into words, creates the script class by reflection, runs it, and raises RETRY when the script
 * asks to be retried. generateTaskSpecificData uses the same parsing to fill the display name,
 * resource list and 1PST value, which stay null until it is called. getContent serializes the
 * properties back, so storage can save the raised retry count.
 */
package mellevex.taskd;

import mellevex.util.Helper;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaskObject implements IMScriptContext
    {
    /**
     * Either a double-quoted run, captured without its quotes in group 1, or a run of non-space
     * characters in group 2.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    private final String name;
    private final Properties content = new Properties();
    private String displayName;
    private List<String> resources;
    private String firstPST;

    public TaskObject(String name)
        {
        this.name = name;
        }

    public String getActFileName()
        {
        return name;
        }

    public String getJobId()
        {
        return content.getProperty("JOBID");
        }

    public void loadFromTaskContent(String text)
        {
        try
            {
            // Loads keys into the existing set, so repeated calls merge and overwrite; a read
            // error is only logged.
            content.load(new StringReader(text));
            }
        catch (IOException ex)
            {
            Helper.defaultCatch(ex);
            }
        }

    public String getContent()
        {
        StringWriter text = new StringWriter();
        try
            {
            // Properties.store also writes a timestamp comment line, and its key order is not
            // fixed.
            content.store(text, null);
            }
        catch (IOException ex)
            {
            Helper.defaultCatch(ex);
            }
        return text.toString();
        }

    // the command's words: the script's class name, then its arguments
    private List<String> getWords()
        {
        List<String> words = new ArrayList<>();
        // Example: COMMAND=a.B -x "two words" gives the words [a.B, -x, two words]; a missing
        // COMMAND gives no words.
        Matcher matcher = WORD.matcher(content.getProperty("COMMAND", ""));
        while (matcher.find())
            words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        return words;
        }

    private static IMScript createScript(List<String> words) throws ReflectiveOperationException
        {
        // The class must extend IMScript and have an accessible no-argument constructor; otherwise
        // this throws, and an empty word list throws an index error.
        return (IMScript) Class.forName(words.get(0)).getDeclaredConstructor().newInstance();
        }

    private static String[] getArguments(List<String> words)
        {
        // Everything after the class name; a one-word command gives an empty array.
        return words.subList(1, words.size()).toArray(new String[0]);
        }

    public int run()
        {
        try
            {
            List<String> words = getWords();
            // RETRY counts earlier retry requests; a missing key starts at 0, and a non-numeric
            // value lands in the catch below.
            int retry = Integer.parseInt(content.getProperty("RETRY", "0"));
            int result = createScript(words).run(getArguments(words), retry, this);
            if (result == 1)
                content.setProperty("RETRY", Integer.toString(retry + 1));
            return result;
            }
        catch (Exception ex)
            {
            // Any exception, including an unknown class or a bad RETRY, is logged and reported as
            // failed.
            Helper.defaultCatch(ex);
            return -1;
            }
        }

    public void generateTaskSpecificData() throws ReflectiveOperationException
        {
        List<String> words = getWords();
        IMScript script = createScript(words);
        Properties args = new Properties();
        // The boolean result is not checked; the hooks below see whatever arguments were parsed.
        script.parseArguments(getArguments(words), args);
        displayName = script.getDisplayName(args);
        resources = script.getResources(args);
        firstPST = script.getProperty("1PST", args);
        }

    public String getDisplayName()
        {
        return displayName;
        }

    public List<String> getResources()
        {
        return resources;
        }

    public String get1PST()
        {
        return firstPST;
        }
    }
