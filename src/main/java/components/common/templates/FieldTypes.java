/*
 * Lists the field types, each pairing the type name that buildFieldsFromBean reads off a bean
 * field with a default format pattern.
 */
package components.common.templates;

public enum FieldTypes {
  Integer("int","###,###,##0"),
  Long("long","###,###,##0"),
  Double("double","###,###,##0.00"),
  String("String",""),
  Date("Date","yyyy-MM-dd"),
  Timestamp("Timestamp","yyyy-MM-dd HH:mm:ss"),
  Boolean("boolean",""),
  List("ArrayList",""),
  Dummy("",""),
  Placeholder("","");   
      
  private String sysType;
  private String format;
  
  private FieldTypes(String sysType, String format) {
    this.sysType = sysType;
    this.format = format;
  }
  
  public String getFormat() {
    return format;
  }
  
  /**
   * Searches in declaration order; unmatched names fall back to String.
   */
  public static FieldTypes get(String sysType) {
    for (FieldTypes type : values())
      if (type.sysType.equals(sysType))
        return type;

    return String;
  }
}
