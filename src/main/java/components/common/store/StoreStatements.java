package components.common.store;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The StoreStatements class holds the SQL statements from the configured statements sql file that we loaded. When the system needs one
 * of these statements it can obtain it ready to issue to the database by use of a simple lookup string and the
 * method<code>getStatement</code>.
 */
public class StoreStatements
{
  private DataStoreConfig storeConfig;    // the engine type and ddl path

  /**
   * The statement group is greedy up to the final ';', so "a=x;y;" gives the label "a" and the
   * statement "x;y". The label stops at the first '=', so labels cannot contain '='.
   */
  protected static final String SQL_ENTRY = "^(.*?)=(.*);";
  protected static final Pattern entryPattern = Pattern.compile(SQL_ENTRY);

  /**
   * Constructor taking the configuration including the ddl path. It has default access so can only be
   * instantiated by objects in the same package.
   * @param storeConfig The configuration for this store including the DDL path
   */
  StoreStatements(DataStoreConfig storeConfig)
  {
    this.storeConfig = storeConfig;
  }

  /**
   * A map of sql statements keyed by their registered labels
   */
  private Map<String, String> statements = new HashMap<String, String>();

  /**
   * Return the sql statement from the registered statements labelled as the passed to us defined label
   * @param key The label for the statement we want
   * @return The sql statement as defined in the sql file with the passed key string as a label, or an empty string
   */
  public String getStatement(String key)
  {
    // Labels are stored in lower case, so lookup is case insensitive; an unknown label gives an
    // empty string, never null.
    if (statements.containsKey(key.toLowerCase()))
      return statements.get(key.toLowerCase());
    return "";
  }

  /**
   * Load a specific set of sql statements depending on the engine type in the store configuration.
   */
  public void loadStatements()
  {
    // Compile the file name from the engine type and the naming 'convention'
    String filename = "statements." + DbEngineTypes.get(storeConfig.dbEngineType).name().toLowerCase();

    // If this is the embedded engine, remove the 'embedded' suffix from the file name
    if (DbEngineTypes.get(storeConfig.dbEngineType).isEmbedded())
      filename = filename.replace("embedded", "");

    // Add the extension to the file name
    filename += ".sql";
    List<String> retval = new ArrayList<String>();
    try
    {

      InputStream fis = new FileInputStream(storeConfig.ddlPath + "/" + filename);
      BufferedReader br = new BufferedReader(new InputStreamReader(fis));

      String s = br.readLine();
      while (s != null)
      {
        // Each statement must fit on one line, since every line is matched against the pattern on
        // its own.
        if (!s.trim().isEmpty())  // keep every non-blank line as a candidate statement entry
          retval.add(s);
        s = br.readLine();
      }
      br.close();
      fis.close();

      for (String line : retval)
      {
        Matcher m = entryPattern.matcher(line);
        if (m.matches())
        {
          // group 1 is the label before '=', group 2 the statement up to the trailing ';'
          statements.put(m.group(1).toLowerCase(), m.group(2));
        }
      }
    }
    catch (IOException e)
    {
      // A missing file leaves the map empty, so every later getStatement call returns an empty
      // string.
      e.printStackTrace();
    }
  }
}
