package cdata.jdbc.smartsheet;

import TordeRex.JdbcConnection;
import TordeRex.JdbcStatement;

import java.sql.SQLException;
import java.sql.Statement;

public class SmartsheetStatement extends JdbcStatement implements Statement {
  public SmartsheetStatement(JdbcConnection connection, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    // Result set type, concurrency and holdability pass through unchanged; the second argument is
    // fixed at NO_GENERATED_KEYS.
    super(connection, Statement.NO_GENERATED_KEYS, resultSetType, resultSetConcurrency, resultSetHoldability);
  }
}
