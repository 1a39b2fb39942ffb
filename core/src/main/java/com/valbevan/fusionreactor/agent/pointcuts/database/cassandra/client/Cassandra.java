/*
 * Traces DataStax Java driver session calls as "Cassandra" transactions. classMatches accepts only
 * AbstractSession or SessionManager that implement Session, and matches picks their public execute
 * and executeAsync methods. In start, the advice builds the query text, keyspace and cluster name
 * from the session and the first argument, then parses the query for its command and table. These
 * become the transaction's description, sub-flavour and internal data-source properties. In
 * finish, it records hosts, warnings and row count from the returned result. Throughout, the $fr$
 * mixin accessors are preferred, and reflective reads along private field paths serve as the
 * fallback.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.cassandra.client;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.IAdvice;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.pointcuts.AbstractPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.MongoDBConfig;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.Reflection;
import com.valbevan.fusionreactor.ext.asm.ClassReader;
import com.valbevan.fusionreactor.ext.asm.Opcodes;
import com.valbevan.fusionreactor.toolkit.db.sql.SQLParseResult;
import com.valbevan.fusionreactor.toolkit.db.sql.SQLParser;

import java.mixins.fusionreactor.api.cassandra.client.BoundStatement;
import java.mixins.fusionreactor.api.cassandra.client.DefaultPreparedStatement;
import java.mixins.fusionreactor.api.cassandra.client.ResultSet;
import java.mixins.fusionreactor.api.cassandra.client.SessionManager;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Point cut to match the execute/executeAsync methods on the Session object.
 */
public class Cassandra extends AbstractPointCut {

  public Cassandra() {
  }

  @Override public boolean classMatches(String className, ClassReader classReader, Class<?> classBeingRedefined,
      ClassLoader loader) {
    // The cheap prefix test rejects almost every class before the exact name comparisons and the
    // interface lookup.
    if (!className.startsWith("com/datastax")) {
      return false;
    }
    if (!className.equals("com/datastax/driver/core/AbstractSession") && !className
        .equals("com/datastax/driver/core/SessionManager")) {
      return false;
    }
    return PointCutUtil.implementsInterface(classReader, "com/datastax/driver/core/Session", loader);
  }

  @Override public boolean matches(ClassLoader classLoader, ClassReader classReader, Class<?> clazz,
      String className, int access, String name, String desc, String signature, String[] exceptions) {
    // Public only: the package-private execute(RequestHandler.Callback, Statement) that prepare and paging use is no CQL call.
    return (access & Opcodes.ACC_PUBLIC) != 0 && ("execute".equals(name) || "executeAsync".equals(name));
  }

  @Override public IAdvice getAdvice(Object[] args) {
    return new TransactionAdvice(args) {
      @Override public String getFlavor(Object[] args) {
        return "Cassandra";
      }

      @SuppressWarnings("rawtypes")
      @Override public void start(Object[] args) {
        try {
          // super.start has to run first because it creates the transaction; a null transaction
          // means this call is not tracked, so nothing is recorded.
          super.start(args);
          BaseTransaction transaction = this.getTransaction();

          if (transaction == null) {
            return;
          }

          if (MongoDBConfig.isStackTraceActive()) {
            StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            // The first 9 frames are dropped, so a 30-frame stack keeps 21 frames starting at
            // index 9; a stack shorter than 9 frames makes the array size negative, and that
            // exception is caught below.
            transaction.setStackTrace(removeFirst(9, stackTrace));
          }

          String clusterName, sql, tableName, keyspace;
          final Object target = PointCutUtil.getTarget(args);
          // The cluster name comes from the mixin when the session has one, otherwise from the
          // reflective path cluster, manager, metadata, clusterName.
          if (target instanceof SessionManager.ISessionManager) {
            clusterName = ((SessionManager.ISessionManager) target).$fr$getClusterName();
          } else {
            clusterName =
                (String) Reflection.castGetDeclaredFieldRecursiveByPath("cluster/manager/metadata/clusterName", target);
          }

          // The first argument decides where the query comes from. A String or a BoundStatement
          // gives only the query, and the keyspace is then taken from the session. A
          // DefaultPreparedStatement supplies both query and keyspace. Any other object is
          // rendered with toString.
          Object sqlObj = PointCutUtil.getMethodArgument(args, 0);
          if (sqlObj instanceof String) {
            sql = (String) sqlObj;
            keyspace = getFromTarget(target);
          } else if (sqlObj instanceof DefaultPreparedStatement) {
            sql = ((DefaultPreparedStatement) sqlObj).$fr$getQueryString();
            keyspace = ((DefaultPreparedStatement) sqlObj).$fr$getQueryKeyspace();
          } else if (sqlObj instanceof BoundStatement.IBoundStatement) {
            sql = ((BoundStatement.IBoundStatement) sqlObj).$fr$getQueryString();
            keyspace = getFromTarget(target);
          } else {
            String className = sqlObj.getClass().getName();
            // This covers BoundStatement classes without the mixin, matched by simple name suffix,
            // whose query is read through the statement and query fields.
            if (className.endsWith("BoundStatement")) {
              sql = (String) Reflection.castGetDeclaredFieldRecursiveByPath("statement/query", sqlObj);
              keyspace = getFromTarget(target);
            } else {
              sql = sqlObj.toString();
              keyspace = getFromTarget(target);
            }
          }

          SQLParseResult sqlParseResult = SQLParser.parseSql(sql, null);
          tableName = sqlParseResult.getTableName();

          transaction.setDescription(sql);

          // The command is lowercased for the sub-flavour, so the case-insensitive test below
          // compares against "use".
          final String subFlavor = sqlParseResult.getCommand().toLowerCase();
          transaction.setSubFlavour(subFlavor);
          if (subFlavor.equalsIgnoreCase("use")) {
            transaction.setInternalProperty("__txn_data_source", clusterName + "://" + tableName);
            transaction.setInternalProperty("__txn_pivot", "keyspace");
            transaction.setInternalProperty("__txn_keyspace", keyspace);
          } else {
            transaction.setInternalProperty("__txn_data_source", clusterName + "://" + keyspace);
            transaction.setInternalProperty("__txn_pivot", tableName);
            transaction.setInternalProperty("__txn_keyspace", keyspace);
          }
          transaction.setInternalProperty("__txn_ds_type", "database");
        } catch (Exception e) {
          // if something went wrong with this, do NOT keep rethrowing
          e.printStackTrace();
        }
      }

      @Override public void finish(Object[] args) {
        try {
          BaseTransaction transaction = this.getTransaction();

          if (transaction == null) {
            return;
          }

          final Object returnedValue = PointCutUtil.getReturnedValue(args);

          // An executeAsync result is a Future whose rows are not yet available, so nothing is
          // recorded; the finally block still runs super.finish.
          if (returnedValue instanceof Future) {
            return;
          }

          if (returnedValue instanceof ResultSet.IResultSet) {
            // Each queried-host entry becomes its own transaction property, keyed as the mixin
            // returns it.
            final Map<String, String> queriedHosts = ((ResultSet.IResultSet) returnedValue).$fr$getQueriedHost();
            for (Map.Entry<String, String> entry : queriedHosts.entrySet()) {
              transaction.setProperty(entry.getKey(), entry.getValue());
            }

            final List<String> warnings = ((ResultSet.IResultSet) returnedValue).$fr$getWarnings();

            transaction.setProperty("warnings", listToString(warnings));
          } else {
            // Without the mixin, rows come from the result's rows field, and warnings and tried
            // hosts come from its info field. The row count is set only when rows is present,
            // while absent warnings or hosts are written as "[]".
            Collection rows =
                (Collection) Reflection.castGetDeclaredFieldRecursiveByPath("rows", returnedValue);
            Object info = Reflection.castGetDeclaredFieldRecursiveByPath("info", returnedValue);

            Collection warnings =
                (Collection) Reflection.castGetDeclaredFieldRecursive("warnings", info);
            Collection hosts =
                (Collection) Reflection.castGetDeclaredFieldRecursive("triedHosts", info);
            if (rows != null) transaction.setProperty("rows", rows.size());
            transaction.setProperty("warnings", listToString(warnings));
            transaction.setProperty("hosts", listToString(hosts));
          }
        } catch (Exception e) {
          // if something went wrong with this, do NOT keep rethrowing
          e.printStackTrace();
        } finally {
          // This runs after the early returns above as well, so the transaction started by
          // super.start is always finished.
          super.finish(args);
        }
      }

      @Override public boolean canBeARecursiveSubTransaction() {
        return false;
      }

      @Override public boolean isTrackedTransaction(Object[] args) {
        return true;
      }
    };
  }

  /**
   * Reads the session's current keyspace, through the mixin if available or through the poolsState
   * and keyspace fields otherwise.
   */
  private String getFromTarget(Object target) {
    if (target instanceof SessionManager.ISessionManager) {
      return ((SessionManager.ISessionManager) target).$fr$getLoggedKeyspace();
    } else {
      return (String) Reflection.castGetDeclaredFieldRecursiveByPath("poolsState/keyspace", target);
    }
  }

  /**
   * Joins values in list form, so null or empty gives "[]" and values a and b give "[a, b]"; null
   * elements print as "null" through String.valueOf.
   */
  private String listToString(Collection values) {
    StringBuilder result = new StringBuilder("[");

    if (values == null || values.isEmpty()) {
      return result.append("]").toString();
    }

    int i = 0;

    for (final Object value : values) {
      if (i > 0) {
        result.append(", ");
      }

      result.append(String.valueOf(value));
      i++;
    }

    result.append("]");

    return result.toString();
  }

  /**
   * Returns a new array without the first length elements; length must not exceed the array
   * length.
   */
  private StackTraceElement[] removeFirst(int length, StackTraceElement[] stackTrace) {
    StackTraceElement[] temp = new StackTraceElement[stackTrace.length - length];
    System.arraycopy(stackTrace, length, temp, 0, temp.length);
    return temp;
  }
}
