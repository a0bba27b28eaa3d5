// Stand-in for the host platform's algo DataSet: a table of rows that derives new sets by select, filter, group, join, union and sql.
package kd.bos.algo;

import java.util.Iterator;

/**
 * Expressions are the host's: field names, literals such as 9L, '...', true/false, null tests
 * written "= null" / "!= null", case when, concat, in (...), and the usual operators. Deriving a
 * set leaves this set readable; iterating reads its rows.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    /** Comma-separated expressions, each optionally followed by [as] alias. */
    DataSet select(String fields);

    DataSet select(String[] fields);

    DataSet filter(String expr);

    GroupbyDataSet groupBy(String[] fields);

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    /** Rows of this set followed by those of the others, matched by field position. */
    DataSet union(DataSet... others);

    /** Each entry is a field, optionally followed by asc or desc. */
    DataSet orderBy(String[] fields);

    DataSet distinct();

    DataSet copy();

    /** A "select ... [where ...] [group by ...] [order by ...]" over this set, written without FROM. */
    DataSet executeSql(String sql);

    DataSet addField(String expr, String alias);

    /** Sets a field of this set to the expression, row by row; changes this set and returns it. */
    DataSet updateField(String field, String expr);

    /** The number of rows, or of distinct non-null values of the field when distinct is true. */
    int count(String field, boolean distinct);

    boolean isEmpty();

    @Override
    boolean hasNext();

    @Override
    Row next();

    /** A fresh pass over all rows of the set. */
    @Override
    Iterator<Row> iterator();

    @Override
    void close();
}
