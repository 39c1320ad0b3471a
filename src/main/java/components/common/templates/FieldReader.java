package components.common.templates;

import components.base.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class FieldReader extends FieldRenderer
{

  public Map<String, String> fieldMap;

  /**
   * An empty fieldList always matches.
   */
  public boolean matchesDefinition()   // true when fieldMap contains the name of every field in fieldList
  {
    boolean retval = true;
    for (RenderField f : fieldList)
      retval &= fieldMap.containsKey(f.getName());
    return retval;
  }

  public String get(String key)
  {
    if (fieldMap.containsKey(key))
      return fieldMap.get(key);
    return null;
  }

  public String get(int i)
  {
    String retval = null;
    // The index refers to the map's iteration order, which for a HashMap is not the insertion
    // order; an index past the end returns null.
    if (!(fieldMap.size() < i + 1))
      retval = new ArrayList<String>(fieldMap.values()).get(i);
    return retval;
  }

  public int getInt(String key)
  {
    String val = get(key);
    // The -99999 flag cannot be told apart from a real stored value of -99999.
    int retval = -99999;
    if (!StringUtils.isNullOrEmpty(val))
    {
      try
      {
        retval = Integer.parseInt(val);
      }
      catch (NumberFormatException nfe)
      {
        // cannot convert to int so we return the -99999 flag
      }
    }
    return retval;
  }

  public long getLong(String key)
  {
    String val = get(key);
    long retval = -99999;
    if (!StringUtils.isNullOrEmpty(val))
    {
      try
      {
        retval = Long.parseLong(val);
      }
      catch (NumberFormatException nfe)
      {
        // cannot convert to long so we return the -99999 flag
      }
    }
    return retval;
  }

  public Date getDate(String key)
  {
    String val = get(key);
    Date retval = null;
    if (!StringUtils.isNullOrEmpty(val))
    {
      // A new formatter is created on each call, so calls do not share SimpleDateFormat state.
      SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

      try
      {
        retval = sdf.parse(val);
      }
      catch (ParseException e)
      {
        // cannot convert to Date object so we return null
      }
    }
    return retval;
  }

}
