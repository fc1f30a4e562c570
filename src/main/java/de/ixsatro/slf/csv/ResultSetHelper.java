package de.ixsatro.slf.csv;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Helps convert database data into CSV data
 */
public interface ResultSetHelper
{
	/**
	 * Get the column names for the ResultSet.
	 */
	String[] getColumnNames(ResultSet rs) throws SQLException;
	
	/**
	 * Get the column values for one row in the ResultSet.
	 */
	String[] getColumnValues(ResultSet rs) throws SQLException, IOException;
}
