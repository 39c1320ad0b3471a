/*
 * Copies public fields of classes marked Entity to and from JDBC result set columns, and builds
 * INSERT statements from them. Every method walks the result set metadata column by column and,
 * for each column, searches the object's public fields for the first one not marked ColumnIgnore
 * whose Column name or, without a name, whose own name equals the column, ignoring case. Writers
 * and INSERT builders skip auto-increment columns so the database keeps generating them. Errors
 * are printed and swallowed, so callers get an empty string, null, an empty or partial map, or a
 * partly filled object rather than an exception.
 */
package components.common.mapper;

import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods and keeps no state; the object passed in and the result set's cursor
 * position are the only state the methods touch.
 */
public class StoreMapper {

    /**
     * Methods that take an entity object ignore it unless its class carries this; because it is
     * Inherited, subclasses of a marked class also qualify.
     */
    @Inherited
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Entity{}

    @Inherited
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Column {
        /**
         * Compared to column labels without regard to case; left empty, the field's own name is
         * used instead.
         */
        String name() default "";
        /**
         * Read only when filling an object from a row.
         */
        String cast() default "";
        /**
         * Has no default, so every use of Column must set it; true keeps the field out of both
         * object-based INSERT builders even when the driver does not report its column as
         * auto-increment.
         */
        boolean autoId();
    }

    /**
     * A field marked this way is never read or written by any method here.
     */
    @Inherited
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ColumnIgnore{}

    /**
     * Fills the object from the row the cursor currently sits on, so the caller must position the
     * result set first, for example with next(). A null result set or a class without Entity
     * leaves the object unchanged.
     */
    public static void mapFromResultSet(ResultSet rs, Object objectMap){
        try {
            Class clazz = objectMap.getClass();
            if(rs != null && clazz.isAnnotationPresent(Entity.class)) {
                ResultSetMetaData metaData = rs.getMetaData();
                // getFields returns only public fields, inherited ones included, so private fields
                // are never mapped.
                Field[] fields = clazz.getFields();

                // JDBC numbers columns from 1, hence every i + 1.
                for (int i=0; i < metaData.getColumnCount(); i++) {
                    // The label reflects SQL aliases, so a column selected as user_id AS id fills
                    // a field named id.
                    String fieldName = metaData.getColumnLabel(i + 1);
                    Object fieldVal = rs.getObject(i + 1);
                    for (Field field : fields) {

                        if (!field.isAnnotationPresent(ColumnIgnore.class)) {
                            if (field.isAnnotationPresent(Column.class)) {
                                Column colAnnotation = field.getAnnotation(Column.class);
                                // match on the annotated name if given, otherwise on the field name
                                if((!StringUtils.isNullOrEmpty(colAnnotation.name()) && colAnnotation.name().equalsIgnoreCase(fieldName))
                                        || (StringUtils.isNullOrEmpty(colAnnotation.name()) && field.getName().equalsIgnoreCase(fieldName))){
                                    // Only "int" is handled as a cast; any other cast value leaves
                                    // the value unchanged. A null value stays null, so an int
                                    // field is left untouched.
                                    if(!StringUtils.isNullOrEmpty(colAnnotation.cast()) && fieldVal != null){
                                        switch (colAnnotation.cast()){
                                            case "int":
                                                fieldVal = Integer.parseInt(fieldVal.toString());
                                                break;
                                        }
                                    }
                                } else {
                                    // A Column field whose name does not match moves on to the
                                    // next field.
                                    continue;
                                }
                            } else if (!field.getName().equalsIgnoreCase(fieldName)) {
                                // A field without Column matches only by its own name, ignoring
                                // case.
                                continue;
                            }

                            try {
                                // A Long read for an int or Integer field is narrowed through its
                                // text; 42L becomes 42, while 3000000000L makes Integer.valueOf
                                // throw, which is printed and leaves the field unchanged.
                                if(field.getType() == Integer.class || field.getType() == int.class){
                                    // A null value is not set, so an int or Integer field keeps
                                    // its current value instead of receiving null.
                                    if(fieldVal != null) {
                                        if(fieldVal.getClass()== Long.class) {
                                            BeanUtils.setProperty(objectMap, field, Integer.valueOf(fieldVal.toString()));
                                        } else {
                                            BeanUtils.setProperty(objectMap, field, fieldVal);
                                        }
                                    }
                                }
                                else if(field.getType() == Long.class || field.getType() == long.class){
                                    if(fieldVal != null) {
                                        BeanUtils.setProperty(objectMap, field, fieldVal);
                                    }
                                }
                                else {
                                    // Other field types take the value as the driver returned it,
                                    // null included.
                                    BeanUtils.setProperty(objectMap, field, fieldVal);
                                }

                            } catch (Exception ex) {
                                // A failed set is printed, and the following break still ends the
                                // search, so that column gives no value to any later field.
                                ex.printStackTrace();
                            }
                            // Only the first matching field takes a column; a later field with the
                            // same name is not filled from it.
                            break;

                        }
                    }
                }
            }
        } catch(Exception ex){
            // Metadata or read failures stop the mapping; fields set before the failure keep their
            // new values.
            ex.printStackTrace();
        }
    }

    /**
     * Writes the object's fields into the current row of an updatable result set; the caller still
     * has to call updateRow or insertRow for the change to reach the database. Columns without a
     * matching field are left as they are.
     */
    public static void mapToResultSet(ResultSet rs, Object objectMap) {
        try {
            Class clazz = objectMap.getClass();
            if(rs != null && clazz.isAnnotationPresent(Entity.class)) {
                ResultSetMetaData metaData = rs.getMetaData();
                Field[] fields = clazz.getFields();

                for (int i = 0; i < metaData.getColumnCount(); i++) {
                    // Auto-increment columns are never written, so the database keeps assigning
                    // them.
                    if(!metaData.isAutoIncrement(i + 1)) {
                        String fieldName = metaData.getColumnLabel(i + 1);
                        for (Field field : fields) {

                            if (!field.isAnnotationPresent(StoreMapper.ColumnIgnore.class)) {
                                if (field.isAnnotationPresent(StoreMapper.Column.class)) {
                                    StoreMapper.Column col = field.getAnnotation(StoreMapper.Column.class);

                                    // A field whose Column name is non-empty and different from
                                    // the label is skipped; one whose Column name is the label
                                    // takes the column whatever the field is called.
                                    if (!col.name().equalsIgnoreCase(fieldName) && !col.name().equals("")) {
                                        continue;
                                    }
                                }


                                // After the name filter above, a field with a non-empty Column
                                // name reaches here only when that name equals the label, and a
                                // field with an empty name matches only by its own name.
                                if (isColumnOf(field, fieldName)) {
                                    Object val = BeanUtils.getProperty(objectMap, field);

                                    //Check length for STRING type
                                    if (field.getType() == String.class && val != null) {
                                        // Strings longer than the column precision are cut: with
                                        // precision 5, abcdefgh becomes abcde, and the shortened
                                        // text is also written back into the object so both hold
                                        // the same value.
                                        int strLen = metaData.getPrecision(i + 1);
                                        if (val.toString().length() > strLen) {
                                            val = val.toString().substring(0, strLen);
                                            BeanUtils.setProperty(objectMap, field, val);
                                        }
                                    }

                                    // Null times and dates go through the typed update methods; a
                                    // non-null Timestamp falls through to updateObject.
                                    if (field.getType() == Timestamp.class && val == null) {
                                        rs.updateTime(i + 1, null);
                                    } else if (field.getType() == Date.class && val == null)
                                        rs.updateDate(i + 1, null);

                                    else if (field.getType() == Date.class) //casting is required
                                        rs.updateDate(i + 1, new java.sql.Date(((Date) val).getTime()));
                                    else
                                        rs.updateObject(i + 1, val);
                                    //update column and exit loop
                                    break;
                                }
                            }
                        }

                    }
                }
            }
        } catch (Exception ex) {
            // A failure ends the pass; columns updated before it keep their new values in the row.
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same field matching and string shortening as the result set writer, but collects
     * the values into a new map keyed by column label and touches no row. A null result set or a
     * class without Entity gives an empty map; a failure gives the entries gathered so far.
     */
    public static Map<String, Object> mapToResultMap(ResultSet rs, Object objectMap) {
        Map<String, Object> resultMap = new HashMap<>();
        try {
            Class clazz = objectMap.getClass();
            if(rs != null && clazz.isAnnotationPresent(Entity.class)) {
                ResultSetMetaData metaData = rs.getMetaData();
                Field[] fields = clazz.getFields();

                for (int i = 0; i < metaData.getColumnCount(); i++) {
                    if(!metaData.isAutoIncrement(i + 1)) {
                        String colName = metaData.getColumnLabel(i + 1);

                        for (Field field : fields) {
                            if (!field.isAnnotationPresent(ColumnIgnore.class)) {
                                if (field.isAnnotationPresent(Column.class)) {
                                    Column col = field.getAnnotation(Column.class);

                                    if (!col.name().equalsIgnoreCase(colName) && !col.name().equals(""))
                                        continue;
                                }


                                if (isColumnOf(field, colName)) {
                                    Object val = BeanUtils.getProperty(objectMap, field);

                                    if (field.getType() == String.class && val != null) {
                                        int strLen = metaData.getPrecision(i + 1);
                                        if (val.toString().length() > strLen) {
                                            val = val.toString().substring(0, strLen);
                                            BeanUtils.setProperty(objectMap, field, val);
                                        }
                                    }

                                    // Keys are labels exactly as the driver reports them, not
                                    // field names; a null field value is stored as a null entry.
                                    resultMap.put(colName, val);
                                    //update column and exit loop
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // The map is still returned, holding whatever was added before the failure.
            ex.printStackTrace();
        }
        return resultMap;
    }

    /**
     * Fills the caller's map rather than a new one; entries under labels that match a field are
     * replaced, and entries under any other key are kept.
     */
    public static void mapToResultMap(Map<String, Object> resultMap, ResultSet rs, Object objectMap) {
        try {
            Class clazz = objectMap.getClass();
            if(rs != null && clazz.isAnnotationPresent(Entity.class)) {
                ResultSetMetaData metaData = rs.getMetaData();
                Field[] fields = clazz.getFields();

                for (int i = 0; i < metaData.getColumnCount(); i++) {
                    if(!metaData.isAutoIncrement(i + 1)) {
                        String colName = metaData.getColumnLabel(i + 1);
                        for (Field field : fields) {
                            if (!field.isAnnotationPresent(ColumnIgnore.class)) {
                                if (field.isAnnotationPresent(Column.class)) {
                                    Column col = field.getAnnotation(Column.class);

                                    if (!col.name().equalsIgnoreCase(colName) && !col.name().equals("")) {
                                        continue;
                                    }
                                }


                                if (isColumnOf(field, colName)) {
                                    Object val = BeanUtils.getProperty(objectMap, field);

                                    if (field.getType() == String.class && val != null) {
                                        int strLen = metaData.getPrecision(i + 1);
                                        if (val.toString().length() > strLen) {
                                            val = val.toString().substring(0, strLen);
                                            BeanUtils.setProperty(objectMap, field, val);
                                        }
                                    }

                                    // Two columns with the same label share one key, so the later
                                    // column's value wins.
                                    resultMap.put(colName, val);
                                    //update column and exit loop
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a literal INSERT whose values are written into the SQL text by quoteValue. With table
     * users, columns id (auto-increment), name (VARCHAR) and age (INTEGER), and fields name =
     * O'Neil and age = 5, the result is INSERT INTO users (name,age) VALUES ('O''Neil',5) with a
     * trailing space. A null result set or any failure gives an empty string.
     */
    public static String getInsertStatement(ResultSet rs, Object objectMap){
        try {
            StringBuffer insertQuery = new StringBuffer("INSERT INTO ");
            StringBuffer valueStr = new StringBuffer("VALUES (");
            boolean commaRequried = false;

            Class clazz = objectMap.getClass();
            if(rs == null)
                return "";

            if(clazz.isAnnotationPresent(Entity.class)) {
                ResultSetMetaData metaData = rs.getMetaData();
                // MySQL reads a backslash in a literal as an escape, so there it is doubled too
                boolean backslashEscapes = rs.getStatement() != null && rs.getStatement().getConnection()
                        .getMetaData().getDatabaseProductName().toLowerCase().matches("mysql|mariadb");
                // The table is whatever the driver reports for the first column.
                insertQuery.append(metaData.getTableName(1));
                insertQuery.append(" (");

                Field[] fields = clazz.getFields();

                for (int i = 0; i < metaData.getColumnCount(); i++) {
                    boolean isAutoIncr = metaData.isAutoIncrement(i + 1);
                    if (!isAutoIncr) {
                        // The column name, not the label, is used here because it is written into
                        // the SQL column list.
                        String fieldName = metaData.getColumnName(i + 1);
                        for (Field field : fields) {
                            if (!field.isAnnotationPresent(ColumnIgnore.class)) {

                                if (field.isAnnotationPresent(Column.class)) {
                                    Column col = field.getAnnotation(Column.class);

                                    // An autoId field is left out even when its column is not
                                    // auto-increment, so the database supplies that value.
                                    if ((!col.name().equalsIgnoreCase(fieldName) && !col.name().equals(""))
                                            || col.autoId())
                                        continue;
                                }


                                if (isColumnOf(field, fieldName)) {
                                    // The flag puts a comma before every column and value except
                                    // the first.
                                    if (commaRequried) {
                                        insertQuery.append(",");
                                        valueStr.append(",");
                                    }
                                    Object val = BeanUtils.getProperty(objectMap, field);

                                    insertQuery.append(fieldName);

                                    // The column's type name as the driver reports it decides
                                    // between a bare number and a quoted literal.
                                    valueStr.append(quoteValue(val, metaData.getColumnTypeName(i + 1), backslashEscapes));
                                    commaRequried = true;
                                    //update column and exit loop
                                    break;
                                }
                            }
                        }

                    }
                }
            }
            // These close both lists even when no column was added.
            insertQuery.append(") ");
            valueStr.append(") ");
            insertQuery.append(valueStr.toString());

            return insertQuery.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Chooses columns in the same way as the string builder but puts a ? for each value and binds
     * the values in the same order with setObject. The statement asks for generated keys, so after
     * executeUpdate the caller can read a new auto-increment id through getGeneratedKeys; the
     * caller owns the statement and must close it. A null result set or any failure gives null.
     */
    public static PreparedStatement getInsertStatement(ResultSet rs, Object objectMap, Connection conn){
        try {
            StringBuffer insertQuery = new StringBuffer("INSERT INTO ");
            StringBuffer valueStr = new StringBuffer("VALUES (");
            // Kept in the same order as the placeholders, since binding below goes by position.
            List paramList = new ArrayList();
            boolean commaRequried = false;

            Class clazz = objectMap.getClass();
            if(rs == null)
                return null;

            if(clazz.isAnnotationPresent(Entity.class)) {
                ResultSetMetaData metaData = rs.getMetaData();
                insertQuery.append(metaData.getTableName(1));
                insertQuery.append(" (");

                Field[] fields = clazz.getFields();

                for (int i = 0; i < metaData.getColumnCount(); i++) {
                    boolean isAutoIncr = metaData.isAutoIncrement(i + 1);
                    if (!isAutoIncr) {
                        String fieldName = metaData.getColumnName(i + 1);
                        for (Field field : fields) {
                            if (!field.isAnnotationPresent(ColumnIgnore.class)) {

                                if (field.isAnnotationPresent(Column.class)) {
                                    Column col = field.getAnnotation(Column.class);

                                    if ((!col.name().equalsIgnoreCase(fieldName) && !col.name().equals(""))
                                            || col.autoId())
                                        continue;
                                }


                                if (isColumnOf(field, fieldName)) {
                                    if (commaRequried) {
                                        insertQuery.append(",");
                                        valueStr.append(",");
                                    }
                                    Object val = BeanUtils.getProperty(objectMap, field);

                                    insertQuery.append(fieldName);

                                    valueStr.append("?");
                                    paramList.add(val);

                                    commaRequried = true;
                                    //update column and exit loop
                                    break;
                                }
                            }
                        }

                    }
                }
            }
            insertQuery.append(") ");
            valueStr.append(") ");
            insertQuery.append(valueStr.toString());

            // RETURN_GENERATED_KEYS makes the driver report keys created by the insert.
            PreparedStatement pStmt = conn.prepareStatement(insertQuery.toString(), Statement.RETURN_GENERATED_KEYS);

            // Parameters are numbered from 1 in placeholder order.
            int paramNo = 1;
            for(Object param : paramList){
                pStmt.setObject(paramNo, param);
                paramNo++;
            }
            return pStmt;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Takes values from a map instead of an entity, so there is no Entity check and no field
     * matching: every non-auto-increment column is listed. With columns id (auto-increment), name
     * and age and the map {name=Ann}, the SQL is INSERT INTO t (name,age) VALUES (?,?) with Ann
     * and null bound.
     */
    public static PreparedStatement getInsertStatement(ResultSet rs, Map<String, Object> objectMap, Connection conn){
        try {
            StringBuffer insertQuery = new StringBuffer("INSERT INTO ");
            StringBuffer valueStr = new StringBuffer("VALUES (");
            List paramList = new ArrayList();
            boolean commaRequried = false;

            if(rs != null) {
                ResultSetMetaData metaData = rs.getMetaData();
                insertQuery.append(metaData.getTableName(1));
                insertQuery.append(" (");

                for (int i = 0; i < metaData.getColumnCount(); i++) {
                    boolean isAutoIncr = metaData.isAutoIncrement(i + 1);
                    if (!isAutoIncr) {
                        String fieldName = metaData.getColumnName(i + 1);
                        if (commaRequried) {
                            insertQuery.append(",");
                            valueStr.append(",");
                        }

                        // Looked up by the exact column name, so a key differing only in case is
                        // not found and null is bound.
                        Object val = objectMap.get(fieldName);

                        insertQuery.append(fieldName);

                        valueStr.append("?");
                        paramList.add(val);

                        commaRequried = true;
                    }
                }
            }
            insertQuery.append(") ");
            valueStr.append(") ");
            insertQuery.append(valueStr.toString());

            PreparedStatement pStmt = conn.prepareStatement(insertQuery.toString(), Statement.RETURN_GENERATED_KEYS);

            int paramNo = 1;
            for(Object param : paramList){
                pStmt.setObject(paramNo, param);
                paramNo++;
            }
            return pStmt;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Builds an insert of the row the cursor currently sits on, taking every non-auto-increment
     * column's value straight from that row, into the table named by its metadata. The statement
     * is prepared on conn, which need not be the connection that produced the result set.
     */
    public static PreparedStatement getInsertStatement(ResultSet rs, Connection conn){
        try {
            StringBuffer insertQuery = new StringBuffer("INSERT INTO ");
            StringBuffer valueStr = new StringBuffer("VALUES (");
            List paramList = new ArrayList();
            boolean commaRequried = false;

            if(rs != null) {
                ResultSetMetaData metaData = rs.getMetaData();
                insertQuery.append(metaData.getTableName(1));
                insertQuery.append(" (");

                for (int i = 0; i < metaData.getColumnCount(); i++) {
                    boolean isAutoIncr = metaData.isAutoIncrement(i + 1);
                    if (!isAutoIncr) {
                        String fieldName = metaData.getColumnName(i + 1);
                        if (commaRequried) {
                            insertQuery.append(",");
                            valueStr.append(",");
                        }

                        // The value comes from the current row, so the cursor must be on a valid
                        // row when this is called.
                        Object val = rs.getObject(fieldName);

                        insertQuery.append(fieldName);

                        valueStr.append("?");
                        paramList.add(val);

                        commaRequried = true;
                    }
                }
            }
            insertQuery.append(") ");
            valueStr.append(") ");
            insertQuery.append(valueStr.toString());

            PreparedStatement pStmt = conn.prepareStatement(insertQuery.toString(), Statement.RETURN_GENERATED_KEYS);

            int paramNo = 1;
            for(Object param : paramList){
                pStmt.setObject(paramNo, param);
                paramNo++;
            }
            return pStmt;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // A field takes the column of its Column name, or else of its own name.
    private static boolean isColumnOf(Field field, String column) {
        // Both comparisons ignore case; an empty Column name matches only an empty label.
        return field.getName().equalsIgnoreCase(column)
                || (field.isAnnotationPresent(Column.class) && field.getAnnotation(Column.class).name().equalsIgnoreCase(column));
    }

    /**
     * Turns a value into a SQL literal. For example, 5 in an INTEGER column gives 5, and O'Neil
     * gives 'O''Neil'. A Date is written in the JDBC timestamp form, yyyy-mm-dd hh:mm:ss.fff.
     */
    private static String quoteValue(Object val, String dbColType, boolean backslashEscapes){
        // Every branch of the switch below overwrites this.
        String quotedValue = "";
        // Only a plain java.util.Date is converted; java.sql.Date and Timestamp, being subclasses,
        // keep their own toString.
        if (val != null && val.getClass() == Date.class)
            val = new Timestamp(((Date) val).getTime());
        switch (dbColType)
        {
            // A non-numeric value in an INTEGER column falls through to the quoting below, so the
            // string 5 becomes '5'; a null becomes the bare word null.
            case "INTEGER":
                if(val == null || val instanceof Number) {
                    quotedValue = val == null ? "null" : val.toString();
                    break;
                }
            // Any other column type is quoted; where backslashes escape, a\b is written as 'a\\b'.
            default:
                if(val == null)
                    quotedValue = "null";
                else
                    // single quotes (and backslashes where they escape) are doubled so the value
                    // cannot end the SQL literal
                    quotedValue = "'" + (backslashEscapes ? val.toString().replace("\\", "\\\\") : val.toString())
                            .replace("'", "''") + "'";
        }
        return quotedValue;
    }


}
