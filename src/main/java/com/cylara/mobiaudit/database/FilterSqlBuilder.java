/*
 * Turns a filter expression, serialized as a JSON syntax tree with ESTree-style node types, into a
 * SQL condition string. toSql parses the JSON with Gson into nested Maps, and translateExpression
 * dispatches on each node's "type", recursing through logical and binary nodes down to column and
 * literal leaves. A non-empty allowedColumns set restricts column names, and the parameterized
 * flag turns literals into "?" placeholders collected in params, so both should be set before
 * toSql. Every unsupported construct ends in ColumnNotFoundException.
 */
package com.cylara.mobiaudit.database;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class FilterSqlBuilder {

    /**
     * Keys are JavaScript operator spellings and values their SQL equivalents; loose and strict
     * forms map alike, so "==" and "===" both give "=".
     */
    private static HashMap<String, String> logicalOperators = new HashMap<String,String>();
    private static HashMap<String, String> comparisonOperators = new HashMap<String,String>();

    /**
     * While empty, escapeColumn applies no restriction; checks start once at least one column has
     * been added.
     */
    private HashSet<String> allowedColumns = new HashSet<String>();
    /**
     * Bound values in placeholder order. Each parameterized toSql call appends here and nothing in
     * this class removes entries, so one instance reused across calls keeps earlier values.
     */
    List<Object> params = new ArrayList<Object>();

    boolean parameterized;

    static {
        logicalOperators.put("&&", "AND");
        logicalOperators.put("||", "OR");

        comparisonOperators.put("==", "=");
        comparisonOperators.put("===", "=");
        comparisonOperators.put("!=", "<>");
        comparisonOperators.put("!==", "<>");
        comparisonOperators.put(">", ">");
        comparisonOperators.put(">=", ">=");
        comparisonOperators.put("<", "<");
        comparisonOperators.put("<=", "<=");
    }

    /**
     * Uses Double's string form, so a JSON 5, which Gson delivers as 5.0, is written as "5.0".
     */
    private String formatNumber(Double num) {
        return num + "";
    }

    /**
     * Gson parses JSON numbers as Double, so only string and numeric literals pass and booleans
     * throw. Inline strings get doubled single quotes, e.g. O'Neil becomes 'O''Neil'.
     */
    private String formatLiteral(Object literal) {
        if (parameterized) {
            if (literal instanceof String || literal instanceof Double) {
                params.add(literal);
                return "?";
            } else {
                throw new ColumnNotFoundException("TOSQL: Literal not supported");
            }
        } else {
            if (literal instanceof String) {
                return "'" + escapeString((String) literal) + "'";
            } else if (literal instanceof Double) {
                return formatNumber((Double) literal);
            } else {
              throw new ColumnNotFoundException("TOSQL: Literal not supported");
            }
        }
    }

    private String translateExpression(Map expressionData) {
        if (expressionData == null || expressionData.get("type") == null) {
            throw new ColumnNotFoundException("TOSQL: Expression expected");
        }

        if ("ExpressionStatement".equals(expressionData.get("type"))) {
            return translateStatement(expressionData);
        } else if ("LogicalExpression".equals(expressionData.get("type"))) {
            return translateLogical(expressionData);
        } else if ("BinaryExpression".equals(expressionData.get("type"))) {
            return translateBinary(expressionData);
        }

        throw new ColumnNotFoundException("TOSQL: Expression expected");
    }

    private String escapeColumn(String columnName) {
      if (allowedColumns.size() > 0 && !allowedColumns.contains(columnName)) {
        throw new ColumnNotFoundException("TOSQL: incorrect column name");
      }

      return columnName.replace("\"", "\"\"");
    }

    private String translateStatement(Map statementData) {
        return translateExpression((Map) statementData.get("expression"));
    }

    private String escapeString(String literal) {
        return literal.replace("'", "''");
    }

    /**
     * Parenthesizing every pair keeps the tree's grouping when AND and OR are mixed, e.g. a == 1
     * && (b == 2 || c == 3) becomes ("a" = 1.0 AND ("b" = 2.0 OR "c" = 3.0)).
     */
    private String translateLogical(Map expressionData) {
        if (!logicalOperators.containsKey((String) expressionData.get("operator"))) {
            throw new ColumnNotFoundException("TOSQL: Unexpected logic operator");
        }

        return "(" +
            translateExpression((Map) expressionData.get("left")) + " " +
            logicalOperators.get((String) expressionData.get("operator")) + " " +
            translateExpression((Map) expressionData.get("right")) + ")";
    }

    private String translateBinary(Map expressionData) {
        if (!comparisonOperators.containsKey((String) expressionData.get("operator"))) {
            throw new ColumnNotFoundException("TOSQL: Unexpected operator");
        }

        // A null literal cannot be compared with = or <>, so these forms become IS NULL or IS NOT
        // NULL; age == null yields "age" is null with a trailing space.
        if (comparisonOperators.get((String) expressionData.get("operator")).equals("=") &&
           "Literal".equals(((Map) expressionData.get("right")).get("type")) &&
           ((Map) expressionData.get("right")).get("value") == null) {
            return translateColumn((Map) expressionData.get("left")) + " is null ";
        }
        else if (comparisonOperators.get((String) expressionData.get("operator")).equals("<>") &&
           "Literal".equals(((Map) expressionData.get("right")).get("type")) &&
           ((Map) expressionData.get("right")).get("value") == null) {
            return translateColumn((Map) expressionData.get("left")) + " is not null ";
        }

        // Column always on the left, value on the right; with parameterization on, age >= 18 gives
        // "age" >= ? and appends 18.0 to params.
        return
            translateColumn((Map) expressionData.get("left")) + " " +
            comparisonOperators.get((String) expressionData.get("operator")) + " " +
            translateValue((Map) expressionData.get("right"));
    }

    /**
     * Accepts an Identifier's name or a string Literal's value as the column, double-quoting it
     * after the allow-list check.
     */
    private String translateColumn(Map expressionData) {
        if ("Literal".equals(expressionData.get("type"))) {
            return "\"" + escapeColumn((String) expressionData.get("value")) + "\"";
        }

        if ("Identifier".equals(expressionData.get("type"))) {
            return "\"" + escapeColumn((String) expressionData.get("name")) + "\"";
        }
        throw new ColumnNotFoundException("TOSQL: Unexpected token for column name");
    }

    private String translateValue(Map expressionData) {
        if ("Literal".equals(expressionData.get("type"))) {
            return formatLiteral(expressionData.get("value"));
        }
        throw new ColumnNotFoundException("TOSQL: Unexpected token for a value");
    }

    public String toSql(String serialized) {
        return translateExpression( new Gson().fromJson(serialized, Map.class));
    }

    public List<Object> getParams() {
        return params;
    }

    public void addAllowedColumns(Collection<DatasetColumn> mobileColumns) {
        for (DatasetColumn entry : mobileColumns) {
          allowedColumns.add(entry.getName());
        }
    }

    public void setParameterized(boolean newValue) {
        parameterized = newValue;
    }

}
