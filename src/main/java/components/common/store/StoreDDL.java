package components.common.store;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class StoreDDL
{
  private DataStoreConfig storeConfig;   // engine and ddl path

  /**
   * Constructor including configuration containing engine type and location of DDL and SQL files
   * @param storeConfig The configuration holding the engine type and the DDL path
   */
  StoreDDL(DataStoreConfig storeConfig)
  {
    this.storeConfig = storeConfig;
  }

  /**
   * Parse the DDL script for the engine type and split them into an array
   * @return An array of DDL statements
   */
  public String[] getSchemaDDL()
  {
    // The file name is built from the engine type name in lower case, with "embedded" removed for
    // embedded engines.
    String filename = "createdb." + DbEngineTypes.get(storeConfig.dbEngineType).name().toLowerCase();

    // If this is the embedded engine, remove the 'embedded' suffix from the file name
    if (DbEngineTypes.get(storeConfig.dbEngineType).isEmbedded())
      filename = filename.replace("embedded", "");

    // Add the extension and get the file
    filename += ".sql";
    // A missing or unreadable file yields this single empty statement rather than null or an empty
    // array.
    String[] retval = {""};
    try (FileInputStream fis = new FileInputStream(storeConfig.ddlPath + "/" + filename))
    {
      BufferedReader br;
      StringBuilder sb = new StringBuilder();
      String s;
      br = new BufferedReader(new InputStreamReader(fis));
      s = br.readLine();
      while (s != null)
      {
        sb.append(s.trim());
        s = br.readLine();
      }
      br.close();
      // Lines are trimmed and joined with no separator, so each statement must end in ';' to be
      // split off; a statement split across lines has its pieces run together with no space
      // between them.
      retval = sb.toString().split("\\;");
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return retval;
  }

  /**
   * Parse the update DDL script for the engine type and if we have a corresponding version return the
   * related scripts in an array
   * @param ver   The current version of the database schema that we want to check for 'updates' greater than this
   * @return An array of DDL statements
   */
  public String[] getUpdateDDL(int ver)
  {
    int    i;
    String filename = "updatedb." + DbEngineTypes.get(storeConfig.dbEngineType).name().toLowerCase();

    // If this is the embedded engine, remove the 'embedded' suffix from the file name
    if (DbEngineTypes.get(storeConfig.dbEngineType).isEmbedded())
      filename = filename.replace("embedded", "");

    // Add the extension and get the file
    filename += ".sql";
    String[] retval = {""};
    try
    {
      File dbFile = new File(storeConfig.ddlPath + "/" + filename);
      // No update file for this engine is not an error; the single empty statement is returned.
      if (!dbFile.exists())
        return retval;

      try (FileInputStream fis = new FileInputStream(dbFile)) {
      BufferedReader br;
      StringBuilder sb = new StringBuilder();
      String s;
      br = new BufferedReader(new InputStreamReader(fis));
      s = br.readLine();
      i = 0;
      while (s != null)
      {
        // A "Version: n" line starts a block whose lines are kept only when n is greater than ver,
        // so with ver 3, blocks 4 and 5 are kept and blocks 1 to 3 are skipped.
        if (s.matches("^Version: [0-9]*"))
        {
          i = Integer.parseInt(s.replace("Version: ", ""));
          s = br.readLine();
        }
        else
        {
          if (s.matches("^EndVersion: [0-9]*"))
          {
            // Lines after "EndVersion" and before the next "Version" line count as version 0 and
            // are always dropped.
            i = 0;
            s = br.readLine();
          }
          else
          {
            if (i > ver)
            {
              // Lines starting with "//" inside a kept block are skipped as comments; other lines
              // are trimmed and joined, as in getSchemaDDL.
              if (!s.trim().startsWith("//"))
                sb.append(s.trim());
            }
            s = br.readLine();
          }
        }
      }
      br.close();
      retval = sb.toString().split("\\;");
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return retval;
  }
}
