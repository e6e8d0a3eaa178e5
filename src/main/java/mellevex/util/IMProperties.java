/*
 * Properties that can load themselves from a file path, reporting success instead of throwing.
 */
package mellevex.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class IMProperties extends Properties
    {
    public boolean recRead(String path)
        {
        // Reads the file as UTF-8; a missing or unreadable file returns false and leaves the
        // existing entries.
        try (Reader reader = Files.newBufferedReader(Paths.get(path)))
            {
            load(reader);
            return true;
            }
        catch (IOException ex)
            {
            return false;
            }
        }
    }
