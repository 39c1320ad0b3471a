/*
 * Keeps an ordered list of RenderField entries and the default format strings, and maps them to
 * and from XML through XMLMapper. The list is built by loadDefinition, addField or
 * buildFieldsFromBean. fillFieldValues then copies bean data into the entries whose source class
 * and prefix match, and getFieldValues writes entry values back into a bean. Lookups scan the list
 * and return the first match, while the value setters update every match and look inside inline
 * entries. saveDefinition renumbers ordinals before writing.
 */
package components.common.templates;

import components.base.mapper.XMLMapper;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.stream.XMLStreamException;

@XmlRootElement
@XmlType(propOrder = { "tplVersion", "dateFormat", "timeFormat",
                      "integerFormat", "decimalFormat", "fieldList" })
public class FieldRenderer {
  // Set by loadDefinition after parsing, because the XML never carries it.
  protected String tplPath = "";

  // Defaults that addField fills in when no format is given, and that buildFieldsFromBean uses by
  // type.
  protected String dateFormat = "";
  protected String timeFormat = "";
  protected String integerFormat = "";
  protected String decimalFormat = "";
  protected String reportName = "";
  protected String tplVersion = "";

  // Order matters: the index methods, addField(index, ...) and the ordinals written on save all
  // follow list position.
  protected List<RenderField> fieldList = new ArrayList<RenderField>();

  public FieldRenderer() {
    super();
  }
 
  // The accessors lock on this renderer, but the lookup and update methods below do not, so this
  // lock alone does not guard fieldList.
  synchronized public String getDateFormat() {
    return dateFormat;
  }

  synchronized public void setDateFormat(String dateFormat) {
    this.dateFormat = dateFormat;
  }

  synchronized public String getIntegerFormat() {
    return integerFormat;
  }

  synchronized public void setIntegerFormat(String integerFormat) {
    this.integerFormat = integerFormat;
  }

  synchronized public String getDecimalFormat() {
    return decimalFormat;
  }

  synchronized public void setDecimalFormat(String decimalFormat) {
    this.decimalFormat = decimalFormat;
  }

  synchronized public String getTimeFormat() {
    return timeFormat;
  }

  synchronized public void setTimeFormat(String timeFormat) {
    this.timeFormat = timeFormat;
  }

  @XmlTransient
  synchronized public String getReportName() {
    return reportName;
  }

  synchronized public void setReportName(String reportName) {
    this.reportName = reportName;
  }

  synchronized public String getTplVersion() {
    return tplVersion;
  }

  synchronized public void setTplVersion(String tplVersion) {
    this.tplVersion = tplVersion;
  }

  @XmlTransient
  synchronized public String getTplPath() {
    return tplPath;
  }

  synchronized public void setTplPath(String tplPath) {
    this.tplPath = tplPath;
  }
  
  // The wrapper gives the XML shape <fieldList><field>…</field></fieldList>.
  @XmlElementWrapper(name = "fieldList")
  @XmlElement(name = "field")
  synchronized public List<RenderField> getFieldList() {
    // Returns the list object itself, so changes made by the caller change this renderer.
    return fieldList;
  }

  synchronized public void setFieldList(List<RenderField> fieldList) {
    this.fieldList = fieldList;
  }
  
  // Only top-level entries are compared, and inline children are never found here; returns null
  // when nothing matches.
  public RenderField getFieldByName(String fieldName) {
    for (RenderField field : fieldList)
      if (field.getName().equals(fieldName))
        return field;
    
    return null;  
  }

  public RenderField getFieldByName(String prefix, String fieldName) {
    for (RenderField field : fieldList)
      if (field.getName().equals(fieldName) &&
          field.getPrefix().equals(prefix)) 
        return field;
    
    return null;  
  }

  public RenderField getFieldBySourceName(String prefix, String fieldName) {
    for (RenderField field : fieldList)
      if (field.getSourceField().equals(fieldName) &&
          field.getPrefix().equals(prefix)) 
        return field;
    
    return null;  
  }

  public RenderField getFieldBySourceName(String fieldName) {
    for (RenderField field : fieldList)
      if (field.getSourceField().equals(fieldName))
        return field;
    
    return null;  
  }

  // A miss returns 0, the same value as a match at the first position.
  public int getFieldIndexBySourceName(String fieldName) {
    RenderField field = getFieldBySourceName(fieldName);
    if (field != null)
      return fieldList.indexOf(field);
    
    return 0;  
  }
  
  // indexOf yields -1 for a field that is not in the list, while a null field yields 0.
  public int getFieldIndex(RenderField field) {
    if (field != null)
      return fieldList.indexOf(field);
    
    return 0;  
  }

  public Object getFieldValueByName(String fieldName) {
    for (RenderField field : fieldList) 
      if (field.getName().equals(fieldName))
        return field.getValue();

    return null;  
  }

  public Object getFieldValueBySourceName(String fieldName) {
    for (RenderField field : fieldList) 
      if (field.getSourceField().equals(fieldName))
        return field.getValue();
    
    return null;  
  }

  public Object getFieldValueBySourceName(String prefix, String fieldName) {
    for (RenderField field : fieldList) 
      if (field.getSourceField().equals(fieldName) &&
          field.getPrefix().equals(prefix))
        return field.getValue();
    
    return null;  
  }

  // An entry with inline fields is never matched itself; only its children are compared. Every
  // match gets the value, not just the first. The empty else closes the inner if, so the outer
  // else pairs with hasInlineFields.
  public void setFieldValueByName(String fieldName, Object fieldValue) throws ParseException {
    for (RenderField field : fieldList) 
      if (field.hasInlineFields())
        for (RenderField ifield : field.getInlineFieldList()) 
          if (ifield.getName().equals(fieldName))
            ifield.setValue(fieldValue);
          else;
      else if (field.getName().equals(fieldName))
          field.setValue(fieldValue);
  }

  // Entries are collected first and removed in a second pass, because removing while iterating the
  // for-each would throw ConcurrentModificationException.
  public void removePlaceHolders() {
    List<RenderField> toRemove = new ArrayList<RenderField>();

    for (RenderField field : fieldList) 
      if (field.isPlaceholder())
        toRemove.add(field);

    for (RenderField field : toRemove) 
      fieldList.remove(field);
  }

  // Matching works as in setFieldValueByName, but compares source names.
  public void setFieldValueBySourceName(String fieldName, Object fieldValue) throws ParseException {
    for (RenderField field : fieldList) 
      if (field.hasInlineFields())
        for (RenderField ifield : field.getInlineFieldList()) 
          if (ifield.getSourceField().equals(fieldName))
            ifield.setValue(fieldValue);
          else;
      else if (field.getSourceField().equals(fieldName))
        field.setValue(fieldValue);
  }

  // Both the source name and the prefix must match, on inline children and on plain entries alike.
  public void setFieldValueBySourceName(String prefix, String fieldName, Object fieldValue) throws ParseException {
    for (RenderField field : fieldList) 
      if (field.hasInlineFields())
        for (RenderField ifield : field.getInlineFieldList()) 
          if (ifield.getSourceField().equals(fieldName) &&
              ifield.getPrefix().equals(prefix))
            ifield.setValue(fieldValue);
          else;
      else if (field.getSourceField().equals(fieldName) &&
               field.getPrefix().equals(prefix))
        field.setValue(fieldValue);
  }

  public void clearFields() {
    fieldList.clear();
  }

  // The container's own value is cleared too, after its inline children.
  public void clearFieldValues() throws ParseException {
    for (RenderField field : fieldList) {
      if (field.hasInlineFields())
        for (RenderField ifield : field.getInlineFieldList()) 
          ifield.setValue(null);
      
      field.setValue(null);
    }
  }

  // A null or empty prefix or source class acts as a wildcard. For example, prefix "" and
  // sourceClass "Order" clears every entry whose source class is Order, whatever its prefix.
  public void clearFieldValues(String prefix, String sourceClass) throws ParseException {
    for (RenderField field : fieldList) {
      if (field.hasInlineFields()){
        for (RenderField ifield : field.getInlineFieldList()) {
          boolean clear = true;
          
          if (!StringUtils.isNullOrEmpty(prefix) && !ifield.getPrefix().equals(prefix))
            clear = false;
          
          if (!StringUtils.isNullOrEmpty(sourceClass) && !ifield.getSourceClass().equals(sourceClass))
            clear = false;
          
          if (clear)
            ifield.setValue(null);
        }
        // The container itself is skipped, so unlike clearFieldValues() its own value is left as
        // it was.
        continue;
      }

      boolean clear = true;
      
      if (!StringUtils.isNullOrEmpty(prefix) && !field.getPrefix().equals(prefix))
        clear = false;
      
      if (!StringUtils.isNullOrEmpty(sourceClass) && !field.getSourceClass().equals(sourceClass))
        clear = false;
      
      if (clear)
        field.setValue(null);
    }
  }

  // This version checks the container's own source class as well as its inline children.
  public void clearFieldValues(String class_name) throws ParseException {
    for (RenderField field : fieldList) {
      if (field.hasInlineFields())
        for (RenderField ifield : field.getInlineFieldList()) 
          if (ifield.getSourceClass().equals(class_name))
            ifield.setValue(null);
      
      if (field.getSourceClass().equals(class_name))
        field.setValue(null);
    }
  }

  // Removes, rather than clears, every top-level entry with exactly this prefix, in two passes as
  // in removePlaceHolders.
  public void clearFields(String prefix) {
    List<RenderField> toRemove = new ArrayList<RenderField>();
   
    for (RenderField m : fieldList) 
      if (m.getPrefix().equals(prefix))
        toRemove.add(m);
      
    for (RenderField m : toRemove) 
      fieldList.remove(m);
  }

  public RenderField addField(String name, String sourceName, String sourceClassName, String prefix, FieldTypes type, String format) {
    // An empty format takes the renderer default for the type. For example, Double with
    // decimalFormat "#,##0.00" gets that pattern. String, Boolean and the other types keep the
    // empty or null format.
    if (StringUtils.isNullOrEmpty(format)) {
      switch (type) 
      {
        case Date:
          format = dateFormat;
          break;
        case Timestamp:
          format = timeFormat;
          break;
        case Double:
          format = decimalFormat;
          break;
        case Integer:
        case Long:
          format = integerFormat;
          break;
      }
    }
    
    // An empty source name falls back to the display name, so the entry reads the bean property of
    // the same name.
    if (StringUtils.isNullOrEmpty(sourceName)) {
      sourceName = name;
    }
    
    RenderField field = new RenderField();
    field.setName(name);
    field.setSourceField(sourceName);
    field.setType(type);
    field.setFormat(format);
    field.setSourceClass(sourceClassName);
    field.setPrefix(prefix);
    
    fieldList.add(field);
    return field;
  }

  public RenderField addField(String name, String sourceName, String prefix, FieldTypes type, String format) {
    // Passes an empty source class name.
    return addField(name, sourceName, "", prefix, type, format);
  }

  public RenderField addField(int index, String name, String sourceName, String prefix, FieldTypes type, String format) {
    return addField(index, name, sourceName, "", prefix, type, format);
  }
  
  // Applies the same defaults as the appending version, but inserts at index. List.add throws
  // IndexOutOfBoundsException outside 0..size.
  public RenderField addField(int index, String name, String sourceName, String sourceClassName, String prefix, FieldTypes type, String format) {
    if (StringUtils.isNullOrEmpty(format)) {
      switch (type) 
      {
        case Date:
          format = dateFormat;
          break;
        case Timestamp:
          format = timeFormat;
          break;
        case Double:
          format = decimalFormat;
          break;
        case Integer:
        case Long:
          format = integerFormat;
          break;
      }
    }
    
    if (StringUtils.isNullOrEmpty(sourceName)) {
      sourceName = name;
    }
    
    RenderField field = new RenderField();
    field.setName(name);
    field.setSourceField(sourceName);
    field.setType(type);
    field.setFormat(format);
    field.setSourceClass(sourceClassName);
    field.setPrefix(prefix);
    
    fieldList.add(index, field);
    return field;
  }
  
  
  // Adds the entry as given, with no format or source defaults applied.
  public RenderField addField(RenderField field) {
    fieldList.add(field);
    return field;
  }
  
  public void removeField(RenderField field) {
    fieldList.remove(field);
  }

  // Writes values in the reverse direction, from top-level entries into the bean; inline and
  // nested entries are not visited. An entry qualifies when its source class equals the simple
  // name of the bean's class or of its direct superclass and its prefix matches. A null prefix
  // counts as "".
  public void getFieldValues(Object template_bean, String prefix) throws IllegalAccessException, NoSuchFieldException {
    if (template_bean == null)
      return;
    
    String missed = "";
    
    if (prefix == null)
      prefix = "";
    
   for (RenderField field : getFieldList()) 
      if (field.getSourceClass().equals(template_bean.getClass().getSimpleName()) ||
          field.getSourceClass().equals(template_bean.getClass().getSuperclass().getSimpleName()))
        if (field.getPrefix().equals(prefix)) {
          try {
            Field mf = BeanUtils.getField(template_bean, field.getSourceField());
            if (mf != null) {
              BeanUtils.setProperty(template_bean, mf, field.getValue());
            }
          } 
          catch (NoSuchFieldException e) {
            // Missing bean fields are collected so that every other entry is still written before
            // a single exception lists them all, for example "Fields: total;tax;".
            missed += field.getSourceField() + ";";
          }
        }
        
    if (!StringUtils.isNullOrEmpty(missed)) 
      throw new NoSuchFieldException("Fields: " + missed);  
  }

  // An entry with inline fields fills only its children, an entry with nested fields fills only
  // those, and a plain entry fills itself. Each read tries the bean property first and then falls
  // back to a method of that name. Every entry's source list is processed after that. Failures are
  // gathered and thrown together at the end, after all reachable values have been set.
  public void fillFieldValues(Object template_bean, String prefix) throws IllegalAccessException, NoSuchFieldException, ParseException {
    if (template_bean == null)
      return;
    
    String missed = "";
    if (prefix == null) 
      prefix = "";
    
    for (RenderField field : getFieldList()) {
      if (field.hasInlineFields()) {
        for (RenderField ifield : field.getInlineFieldList()) 
          if (ifield.getSourceClass().equals(template_bean.getClass().getSimpleName()) ||
              ifield.getSourceClass().equals(template_bean.getClass().getSuperclass().getSimpleName()))
            if (ifield.getPrefix().equals(prefix)) {
              try {
                ifield.setValue(BeanUtils.getProperty(template_bean, ifield.getSourceField()));
              } 
              catch (NoSuchFieldException e1) {
                try {
                  ifield.setValue(BeanUtils.getMethodValue(template_bean, ifield.getSourceField()));
                } 
                catch (Exception e2) {
                  missed += ifield.getSourceField() + ";";
                }
              }
            }
      }
      else if (field.hasFields()) {
        for (RenderField nfield : field.getFieldList()) 
          if (nfield.getSourceClass().equals(template_bean.getClass().getSimpleName()) ||
              nfield.getSourceClass().equals(template_bean.getClass().getSuperclass().getSimpleName()))
            if (nfield.getPrefix().equals(prefix)) {
              try {
                nfield.setValue(BeanUtils.getProperty(template_bean, nfield.getSourceField()));
              } 
              catch (NoSuchFieldException e) {
                try {
                  nfield.setValue(BeanUtils.getMethodValue(template_bean, nfield.getSourceField()));
                } 
                catch (Exception e2) {
                  missed += nfield.getSourceField() + ";";
                }
              }
            }
      }
      else if (field.getSourceClass().equals(template_bean.getClass().getSimpleName()) ||
               field.getSourceClass().equals(template_bean.getClass().getSuperclass().getSimpleName()))
        if (field.getPrefix().equals(prefix)) {
          try {
            field.setValue(BeanUtils.getProperty(template_bean, field.getSourceField()));
          } 
          catch (NoSuchFieldException e) {
            try {
              field.setValue(BeanUtils.getMethodValue(template_bean, field.getSourceField()));
            } 
            catch (Exception e2) {
              missed += field.getSourceField() + ";";
            }
          }
        }
      
      // Source entries are matched against the containing entry's prefix, not the prefix argument.
      for (RenderField source : field.getSourceList())
        if (source.getSourceClass().equals(template_bean.getClass().getSimpleName()) ||
            source.getSourceClass().equals(template_bean.getClass().getSuperclass().getSimpleName()))
          if (source.getPrefix().equals(field.getPrefix())) {
            try {
              if (!StringUtils.isNullOrEmpty(source.getFunction())) {
                // Params is a comma list whose pieces are typed by convertParam; for example
                // "2,true,abc" calls function(int 2, boolean true, String "abc") on the property
                // value. An empty params text yields one empty String argument, not zero.
                String[] params = source.getParams().split(",");
                Object[] values = new Object[params.length];
                Class[] types = new Class[params.length];
                int index = 0;
                
                for (String param : params) {
                  values[index] = convertParam(param, types, index);
                  index++;
                }
                
                // The function runs on the value of the source property, not on the bean itself.
                source.setValue(BeanUtils.getMethodValue(BeanUtils.getProperty(template_bean, source.getSourceField()), 
                                source.getFunction(), 
                                types, 
                                values));
              } else
              source.setValue(BeanUtils.getProperty(template_bean, source.getSourceField()));
            }
            catch(Exception e2) {
              // Any failure in the property read or the function call is recorded as missing, not
              // only a missing field.
              missed += source.getSourceField() + ";";
            }
          }
    }
    
    if (!StringUtils.isNullOrEmpty(missed)) 
      throw new NoSuchFieldException("Fields: " + missed);  
  }
  
  // Fills types[index] in step with the returned value, so the method lookup can use primitive
  // parameter types. "42" gives Integer 42 with int, while "3.5" or " 42" fail parseInt and stay
  // Strings.
  private Object convertParam(String string, Class[] types, int index) {
    Object result = null;
    boolean parsed = false;
    try {
    result = Integer.parseInt(string);
    types[index] = Integer.TYPE; 
    parsed = true; }
    catch(Exception e) {};

    // only true or false is a boolean; any other text stays a String
    if (!parsed && (string.equalsIgnoreCase("true") || string.equalsIgnoreCase("false")))
    try {
      result = Boolean.parseBoolean(string);
      types[index] = Boolean.TYPE;
      parsed = true;
    }
    catch(Exception e) {};
      
    if (!parsed) {
      result = string;
      types[index] = String.class;
    }

    return result;
  }

  // Stores the bean object itself, not one of its properties, as the value of every source entry
  // with this name, class and prefix.
  public void fillSourceValues(String name, Object template_bean, String prefix) throws IllegalAccessException, NoSuchFieldException, ParseException {
    if (template_bean == null)
      return;
    
    String missed = "";
    if (prefix == null) 
      prefix = "";
    
    for (RenderField field : getFieldList()) 
      for (RenderField source : field.getSourceList())
        if (source.getSourceClass().equals(template_bean.getClass().getSimpleName()) ||
            source.getSourceClass().equals(template_bean.getClass().getSuperclass().getSimpleName()))
          if (source.getPrefix().equals(prefix))
            if (source.getName().equals(name)) 
          try {
            source.setValue(template_bean);
          } 
          catch (Exception e1) {
            // The report names the containing entry's source field, not the source entry's.
            missed += field.getSourceField() + ";";
          }

    if (!StringUtils.isNullOrEmpty(missed)) 
      throw new NoSuchFieldException("Fields: " + missed);  
  }

  // Only public fields are bound, because getFields includes inherited public fields but no
  // others. Each bound field becomes an entry that already holds the bean's current value. The
  // prefix is set only when non-empty; otherwise the RenderField default stays.
  public void buildFieldsFromBean(Object bean, String prefix) throws 
         IllegalAccessException, NoSuchFieldException, ParseException {
    for (Field bean_field : bean.getClass().getFields()) {
      // The type name is the last dot segment of the generic type text: java.util.Date gives
      // "Date" and int gives "int". java.util.List<java.lang.String> gives "String>", which
      // matches no case and is skipped.
      String[] parts = bean_field.getGenericType().toString().split("\\.");
      String field_type_name = parts[parts.length - 1];
      String format = null;
      boolean toBind = false;

      // Primitives missing from the switch, such as boolean, still bind; FieldTypes.get maps
      // "boolean" to Boolean and unknown names like "float" to String.
      if (bean_field.getType().isPrimitive())
        toBind = true;
      
      switch (field_type_name) {
      case "int":
      case "long":
        toBind = true;
        format = integerFormat;
        break;
      case "double":
        format = decimalFormat;
        toBind = true;
        break;
      case "String":
        toBind = true;
        break;
      case "Date":
        toBind = true;
        format = dateFormat;
        break;
      case "Timestamp":
        toBind = true;
        format = timeFormat;
        break;
      }

      if (toBind) {
        RenderField field = new RenderField();
        
        if (!StringUtils.isNullOrEmpty(prefix))
          field.setPrefix(prefix);
        
        field.setName(bean_field.getName());
        field.setSourceField(bean_field.getName());
        field.setType(FieldTypes.get(field_type_name));
        field.setValue(BeanUtils.getProperty(bean, bean_field));
        field.setSourceClass(bean.getClass().getSimpleName());
        field.setFormat(format);
        fieldList.add(field);
      }
    }
  }

  // Numbers entries from 1 in list order, so the saved file records the current positions.
  private void setOrdinals() {
    int ordinal = 0;
    
    for (RenderField field : fieldList) {
      ordinal++;
      field.setOrdinal(ordinal);
    }
  }

  public static <T> T loadDefinition(String tplPath, Class<T> cls) throws XMLStreamException, IOException {
    // The cast below throws ClassCastException unless cls is FieldRenderer or a subclass.
    T template = XMLMapper.fromXMLFile(tplPath, cls);
    ((FieldRenderer)template).tplPath = tplPath;
    return template;
  }

  public void saveDefinition(String tplPath) throws XMLStreamException, IOException {
    // Renumbering changes the entries themselves, not only the saved file.
    setOrdinals();
    XMLMapper.toXMLFile(this, tplPath);
  }

  @Override
  public String toString() {
    // Null formats are left out, and tplPath, reportName and tplVersion are never shown.
    return "FieldRenderer [" + (dateFormat != null ? "dateFormat=" + dateFormat + ", " : "") +
           (timeFormat != null ? "timeFormat=" + timeFormat + ", " : "") +
           (integerFormat != null ? "integerFormat=" + integerFormat + ", " : "") +
           (decimalFormat != null ? "decimalFormat=" + decimalFormat + ", " : "") +
           (fieldList != null ? "fieldList=" + fieldList : "") + "]";
  }
}
