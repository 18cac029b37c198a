/*
 * Holds the parts of a column definition and renders them in toSql for BaseStore.open, which uses
 * the result both to create tables and to add missing columns.
 */
package app.store;

/**
 * One column of a store table, as passed to BaseStore.open. sinceVersion is the table version
 * that added the column: an older table gains it through ALTER TABLE ADD COLUMN.
 */
public class Column {

	public enum ColumnType {
		PRIMARY_KEY, INT, LONG, TEXT, BLOB, REAL
	}

	public enum Nullability {
		TRUE, FALSE
	}

	public final int sinceVersion;
	public final String name;
	public final ColumnType type;
	public final Nullability nullable;
	/** null when the column has no DEFAULT; otherwise a Number or a String. */
	public final Object defaultValue;

	public Column(int sinceVersion, String name, ColumnType type, Nullability nullable) {
		this(sinceVersion, name, type, nullable, null);
	}

	public Column(int sinceVersion, String name, ColumnType type, Nullability nullable, Object defaultValue) {
		this.sinceVersion = sinceVersion;
		this.name = name;
		this.type = type;
		this.nullable = nullable;
		this.defaultValue = defaultValue;
	}

	/**
	 * The column's definition as used in CREATE TABLE and ALTER TABLE ADD COLUMN.
	 */
	public String toSql() {
		StringBuffer sb = new StringBuffer(name);
		switch (type) {
		case PRIMARY_KEY:
			sb.append(" INTEGER PRIMARY KEY");
			break;
		// Both become INTEGER, SQLite's one integer column type.
		case INT:
		case LONG:
			sb.append(" INTEGER");
			break;
		case TEXT:
			sb.append(" TEXT");
			break;
		case BLOB:
			sb.append(" BLOB");
			break;
		case REAL:
			sb.append(" REAL");
			break;
		}
		if (nullable == Nullability.FALSE)
			sb.append(" NOT NULL");
		// A String default is quoted by sqlEscapeString, which doubles inner quotes: it's gives
		// DEFAULT 'it''s'. A Number is written bare: 0 gives DEFAULT 0. E.g. Column(1, "name",
		// TEXT, FALSE, "x") gives name TEXT NOT NULL DEFAULT 'x'.
		if (defaultValue instanceof String)
			sb.append(" DEFAULT ").append(android.database.DatabaseUtils.sqlEscapeString((String) defaultValue));
		else if (defaultValue != null)
			sb.append(" DEFAULT ").append(defaultValue.toString());
		return sb.toString();
	}
}
