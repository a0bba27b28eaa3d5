// Stand-in for the host platform's algo DataType: the value type of a DataSet field.
package kd.bos.algo;

public final class DataType {
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", java.math.BigDecimal.class);
    public static final DataType DoubleType = new DataType("Double", Double.class);
    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", java.util.Date.class);
    public static final DataType TimestampType = new DataType("Timestamp", java.sql.Timestamp.class);
    /** A field whose type is not known (for instance a field holding only nulls). */
    public static final DataType UnknownType = new DataType("Unknown", Object.class);

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    @Override
    public String toString() {
        return name + "Type";
    }
}
